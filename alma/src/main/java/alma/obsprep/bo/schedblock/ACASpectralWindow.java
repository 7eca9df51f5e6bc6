package alma.obsprep.bo.schedblock;

/** A spectral window of the ACA (7 m and total-power) correlator. */
@SuppressWarnings("serial")
public class ACASpectralWindow extends AbstractSpectralWindow {
}
