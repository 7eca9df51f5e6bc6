package alma.obsprep.services.generator.refactored.spectralspec;

/**
 * Correlator timing of generated spectral specs.
 */
public class CorrelatorExpert {

    /**
     * The baseline correlator works in 16 ms cycles (observatory Technical Handbook); its data
     * are written about once a second, every 63 cycles.
     */
    private static final int CORRELATOR_CYCLE_MS = 16;
    private static final int CYCLES_PER_DUMP = 63;

    public double calcDumpDurationInmsecs() {
        // 16 × 63 = 1008 ms; the int product is widened to double on return.
        return CORRELATOR_CYCLE_MS * CYCLES_PER_DUMP;
    }

    /**
     * @return the requested subscan length rounded to a whole number of integrations, at least one,
     * and no longer than the maximum when one is given; in seconds
     */
    public double calcSubscanDuration(double requestedSecs, double integrationSecs, Double maximumSecs) {
        // For example, 5 s at 1.008 s integrations rounds to 5 integrations, 5.04 s. A request
        // under half an integration still gives one integration.
        double subscan = Math.max(1, Math.round(requestedSecs / integrationSecs)) * integrationSecs;
        // The cap is applied after rounding.
        return maximumSecs == null ? subscan : Math.min(subscan, maximumSecs);
    }
}
