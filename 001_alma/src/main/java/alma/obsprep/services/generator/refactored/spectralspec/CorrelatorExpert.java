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
        return CORRELATOR_CYCLE_MS * CYCLES_PER_DUMP;
    }
}
