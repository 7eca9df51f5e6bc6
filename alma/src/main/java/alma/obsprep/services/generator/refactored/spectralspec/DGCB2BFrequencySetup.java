/*
 * Holds the inputs of one frequency setup: LO1 range, spectral window centres, switching mode,
 * science and reference receiver bands, continuum frequency, array and several integration and
 * subscan times. Lombok generates the accessors, equals, hashCode, toString and a builder for it.
 */
package alma.obsprep.services.generator.refactored.spectralspec;

import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Frequency;
import alma.valuetypes.Time;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DGCB2BFrequencySetup {
    private FrequencyRange lo1Range;
    private List<Frequency> spwCentres;
    private HarmonicEnum frequencySwitchingMode;
    private ReceiverBand scienceReceiverBand;
    private ReceiverBand referenceReceiverBand;
    private Frequency singleContinuumFrequency;
    @Builder.Default
    private RequestedArray array = RequestedArray.TWELVE_M; // by default always 12 m
    @Builder.Default
    private Time checkSourceIntTime = null;
    @Builder.Default
    private Time dgcScienceCalIntegrationTime = null;
    @Builder.Default
    private Time dgcRefCalIntegrationTime = null;
    /**
     * Being a primitive, the count is 0 unless the builder sets it.
     */
    private int internalCycleCount;
    @Builder.Default
    private Time dgcSubscanTime = null;

    public enum HarmonicEnum {
        HARMONIC,
        NONHARMONIC
    }
}
