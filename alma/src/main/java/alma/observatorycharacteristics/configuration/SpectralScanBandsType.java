/*
 * Binds the receiver bands listed for spectral scans, each with a flag for whether total-power
 * spectral scans are allowed in it.
 */
package alma.observatorycharacteristics.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class SpectralScanBandsType {
    private List<SpectralScanBand> spectralScanBand = new ArrayList<>();

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SpectralScanBand {
        @Getter
        @XmlAttribute
        private int band;
        /**
         * Reads false when the attribute is absent.
         */
        @XmlAttribute
        private boolean tpSpectralScanAllowed;

        /**
         * Hand-written accessor with a doubled Is prefix, while Lombok provides the getter for
         * band only.
         */
        public boolean isIsTPSpectralScanAllowed() {
            return tpSpectralScanAllowed;
        }
    }
}
