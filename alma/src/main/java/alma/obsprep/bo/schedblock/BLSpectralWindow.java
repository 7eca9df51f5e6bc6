package alma.obsprep.bo.schedblock;

/** A spectral window of the baseline (12 m array) correlator. */
@SuppressWarnings("serial")
public class BLSpectralWindow extends AbstractSpectralWindow {

    /** Two-bit sampling correlated at two bits by two bits. */
    public static final String CORRELATIONBITS_BITS_2X2 = "BITS_2x2";

    /**
     * Null until set, for example to CORRELATIONBITS_BITS_2X2.
     */
    private String correlationBits;

    public void setCorrelationBits(String correlationBits) {
        this.correlationBits = correlationBits;
    }
}
