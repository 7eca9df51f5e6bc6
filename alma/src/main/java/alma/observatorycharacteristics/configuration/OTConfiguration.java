/*
 * Gives the JAXB-bound tree of the observatory configuration, a root holding one
 * TelescopeCapabilities element whose fields map child elements by name under field access. Lists
 * default to empty, and those marked XmlList are filled from one element of whitespace-separated
 * values. Nested types group band names, correlator modes and solar bands.
 * OTXMLConfigurationReader builds the tree, and callers read it through getters, a few of them
 * written by hand where the accessor name differs from the field.
 */
package alma.observatorycharacteristics.configuration;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;

/**
 * The observatory configuration file, &lt;Telescope&gt;OTConfiguration.xml. Frequencies are in GHz,
 * elevations in degrees.
 */
@Getter
@XmlRootElement(name = "OTConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class OTConfiguration {
    /**
     * Null when the element is missing, and the reader rejects such a file.
     */
    private TelescopeCapabilities telescopeCapabilities;

    @Getter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TelescopeCapabilities {
        private Bands availableReceiverBands;
        private BigInteger noOf12MAntennas;
        private BigInteger noOf7MAntennas;
        private BigInteger noOfTPAntennas;
        private AntennaAssignment antennaBandAssignment;
        private AntennaAssignment antennaBandAssignmentForDataRates;
        /**
         * These four are primitives, so a missing element leaves them at 0 rather than null.
         */
        private double elevationLimit;
        private double minElevationWarningThreshold;
        private double minElevationWarning;
        private double maxElevationWarning;
        /** Class-path (or otData.dir) path of the observing mode list */
        private String standardObservingModeList;
        /**
         * Each of these lists comes from a single element of whitespace-separated GHz values.
         */
        @XmlList
        private List<Double> standardHolographyFrequencies = new ArrayList<>();
        @XmlList
        private List<Double> standardContinuumLO1Frequencies = new ArrayList<>();
        @XmlList
        private List<Double> standardContinuumLO1PolarisationFrequencies = new ArrayList<>();
        private VLBIFrequencyBands standardVLBIFrequencies;
        /**
         * The Lombok getter is suppressed so that getVLBIPhaserFrequencies keeps its capitals, and
         * dgcB2BReceiverBands is handled the same way.
         */
        @Getter(lombok.AccessLevel.NONE)
        private VLBIFrequencyBands vlbiPhaserFrequencies;
        private NonStandardSingleContinuumFrequencyBand nonStandardSingleContinuumFrequencies;
        private SpectralScanBandsType spectralScanReceiverBands;
        @Getter(lombok.AccessLevel.NONE)
        private Bands dgcB2BReceiverBands;
        private Modes availableCorrelatorModes;
        private BigInteger maxNumberSPWs;
        /**
         * Both flags read false when their element is absent.
         */
        private boolean fullPolarisationAllowed;
        private boolean fullPolarisationRestricted;
        private SolarBands solarBands;
        private InterferometricReferenceOffsetsType interferometricReferenceOffsets;

        public VLBIFrequencyBands getVLBIPhaserFrequencies() {
            return vlbiPhaserFrequencies;
        }

        public Bands getDGCB2BReceiverBands() {
            return dgcB2BReceiverBands;
        }

        /** Receiver band names such as ALMA_RB_03 */
        @Getter
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Bands {
            @XmlList
            private List<String> band = new ArrayList<>();
        }

        @Getter
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Modes {
            @XmlList
            private List<BigInteger> mode = new ArrayList<>();
        }

        @Getter
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class SolarBands {
            private List<SolarBand> solarBand = new ArrayList<>();

            @XmlAccessorType(XmlAccessType.FIELD)
            public static class SolarBand {
                @XmlAttribute
                private int band;
                @XmlAttribute
                private boolean fullPolarizationEnabled;

                /**
                 * This hand-written accessor, with its doubled Is prefix, is the only accessor
                 * SolarBand declares.
                 */
                public boolean isIsFullPolarizationEnabled() {
                    return fullPolarizationEnabled;
                }
            }
        }
    }
}
