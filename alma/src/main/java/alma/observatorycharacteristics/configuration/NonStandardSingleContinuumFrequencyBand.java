/*
 * Binds the non-standard single-continuum tunings of the OT configuration, with one entry per
 * receiver band giving its first local oscillator and a list of window frequencies.
 */
package alma.observatorycharacteristics.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class NonStandardSingleContinuumFrequencyBand {
    private List<FrequencyBands> frequencyBands = new ArrayList<>();

    /**
     * A receiver band tuning: its first local oscillator and the spectral window centres, in GHz.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FrequencyBands {
        @Getter
        @XmlAttribute
        private int band;
        /**
         * The getter is written out by hand because its name spells LO1 in capitals, unlike the
         * field.
         */
        @XmlAttribute
        private double lo1Frequency;
        /**
         * As an XmlList, one element's whitespace-separated text becomes the list, so "90.5 92.5"
         * gives 90.5 and 92.5.
         */
        @XmlList
        private List<Double> spwFrequency = new ArrayList<>();

        public double getLO1Frequency() {
            return lo1Frequency;
        }

        public List<Double> getSPWFrequency() {
            return spwFrequency;
        }
    }
}
