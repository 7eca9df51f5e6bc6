/*
 * Binds a list of VLBI tunings, each shaped like a non-standard continuum entry with band, LO1 and
 * window frequencies.
 */
package alma.observatorycharacteristics.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class VLBIFrequencyBands {
    private List<VLBIBands> vlbiBands = new ArrayList<>();

    public List<VLBIBands> getVLBIBands() {
        return vlbiBands;
    }

    /**
     * Inherits the JAXB-bound fields and accessors of FrequencyBands unchanged.
     */
    public static class VLBIBands extends NonStandardSingleContinuumFrequencyBand.FrequencyBands {
    }
}
