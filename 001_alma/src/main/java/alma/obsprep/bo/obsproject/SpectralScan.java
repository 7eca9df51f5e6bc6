package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Frequency;

import lombok.Getter;
import lombok.Setter;

/**
 * A spectral scan: a rest-frequency range covered by successive tunings of the receivers.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class SpectralScan extends BusinessObject {
    /**
     * Spectral windows per tuning: two base bands in each side band of a 2SB receiver (Proposer's
     * Guide, spectral scans).
     */
    static final int WINDOWS_PER_TUNING = 4;

    private Frequency startFrequency;
    private Frequency endFrequency;
    /** 1.875 GHz, the widest window of the correlator, as scans use by default. */
    private Frequency bandWidth = Frequency.createFrequencyGHZ(1.875);

    /** The tunings that cover the scan range, each adding WINDOWS_PER_TUNING windows of bandWidth. */
    public static class SpectralScanTunings {
        private final int numberOfTunings;

        SpectralScanTunings(int numberOfTunings) {
            this.numberOfTunings = numberOfTunings;
        }

        public Integer getNumberOfTunings() {
            return numberOfTunings;
        }
    }

    /**
     * @throws UnableToFindSolutionException when the range is empty or no receiver band holds it
     */
    public SpectralScanTunings getTunings() throws UnableToFindSolutionException {
        double span = endFrequency.getContentInGHz() - startFrequency.getContentInGHz();
        if (span <= 0) {
            throw new UnableToFindSolutionException("Spectral scan range " + startFrequency + " - " + endFrequency + " is empty");
        }
        try {
            ReceiverBand.getReceiverBand(FrequencyRange.fastCentredOn(startFrequency.plus(endFrequency).divide(2),
                    endFrequency.minus(startFrequency)));
        } catch (ReceiverBand.ReceiverNotFoundException e) {
            throw new UnableToFindSolutionException(e.getMessage());
        }
        return new SpectralScanTunings((int) Math.ceil(span / (WINDOWS_PER_TUNING * bandWidth.getContentInGHz())));
    }
}
