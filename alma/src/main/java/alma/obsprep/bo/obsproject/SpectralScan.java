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
    public class SpectralScanTunings {
        private final int numberOfTunings;

        public static class SpectralScanTuningException extends Exception {
            public SpectralScanTuningException(String message) {
                super(message);
            }
        }

        SpectralScanTunings(int numberOfTunings) {
            this.numberOfTunings = numberOfTunings;
        }

        public Integer getNumberOfTunings() {
            return numberOfTunings;
        }

        /** @return the rest frequency where the tuning's windows start */
        public Frequency getTuning(int index) throws SpectralScanTuningException {
            // Valid indexes run from 0 to numberOfTunings - 1.
            if (index < 0 || index >= numberOfTunings) {
                throw new SpectralScanTuningException("No tuning " + index + " of " + numberOfTunings);
            }
            // Reads the scan's current start and bandwidth, so editing the scan later moves
            // tunings already obtained. Example: start 84 GHz, bandwidth 1.875 GHz, index 2 gives
            // 84 + 1.875 * 8 = 99 GHz.
            return startFrequency.plus(bandWidth.multiply(index * WINDOWS_PER_TUNING));
        }
    }

    /**
     * @return a set-up of the scan's polarisation with the windows of one tuning: WINDOWS_PER_TUNING
     * windows of the scan's bandwidth side by side from the tuning's start, at the 0.488 MHz
     * resolution of the widest window's finest mode (Technical Handbook)
     * @throws UnableToFindSolutionException when the set-up has no spectral scan
     */
    public static SpectralSetupParameters createSPWBasedSSPFromSpectralScanTuning(SpectralSetupParameters ssp, Frequency tuningStart) throws UnableToFindSolutionException {
        SpectralScan scan = ssp.getSpectralScan();
        // Only the polarisation is taken from ssp; its own windows are not carried into the
        // result.
        if (scan == null) {
            throw new UnableToFindSolutionException("The spectral setup has no spectral scan");
        }
        SpectralSetupParameters tuning = new SpectralSetupParameters();
        tuning.setPolarisation(ssp.getPolarisation());
        for (int i = 0; i < WINDOWS_PER_TUNING; i++) {
            ScienceSpectralWindow window = new ScienceSpectralWindow();
            // Window i is centred (i + 0.5) bandwidths past the start, so the windows abut with no
            // gap or overlap. Example: from 84 GHz at 1.875 GHz the centres are 84.9375, 86.8125,
            // 88.6875 and 90.5625 GHz.
            window.setCenterFrequency(tuningStart.plus(scan.bandWidth.multiply(i + 0.5)));
            // Each window gets its own bandwidth object rather than sharing the scan's.
            window.setBandWidth(scan.bandWidth.deepCopy());
            window.setSpectralResolution(Frequency.createFrequencyMHZ(0.488));
            tuning.addScienceSpectralWindow(window);
        }
        return tuning;
    }

    /**
     * @throws UnableToFindSolutionException when the range is empty or no receiver band holds it
     */
    public SpectralScanTunings getTunings() throws UnableToFindSolutionException {
        // A span of zero or less, including a start above the end, is rejected.
        double span = endFrequency.getContentInGHz() - startFrequency.getContentInGHz();
        if (span <= 0) {
            throw new UnableToFindSolutionException("Spectral scan range " + startFrequency + " - " + endFrequency + " is empty");
        }
        try {
            // Called only to check that one receiver band holds the whole range; the band it
            // returns is not used.
            ReceiverBand.getReceiverBand(FrequencyRange.fastCentredOn(startFrequency.plus(endFrequency).divide(2),
                    endFrequency.minus(startFrequency)));
        } catch (ReceiverBand.ReceiverNotFoundException e) {
            throw new UnableToFindSolutionException(e.getMessage());
        }
        // Rounds up, so the last tuning may run past the end. Example: 84 to 116 GHz is 32 GHz; 32
        // / (4 * 1.875) = 4.27, which gives 5 tunings.
        return new SpectralScanTunings((int) Math.ceil(span / (WINDOWS_PER_TUNING * bandWidth.getContentInGHz())));
    }
}
