package alma.obsprep.bo.schedblock;

/** A spectral window of the baseline (12 m array) correlator. */
@SuppressWarnings("serial")
public class BLSpectralWindow extends AbstractSpectralWindow {
}
