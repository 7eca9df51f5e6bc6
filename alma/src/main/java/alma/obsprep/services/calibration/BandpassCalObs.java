/*
 * A calibration observation of the Bandpass kind with the base timings.
 */
package alma.obsprep.services.calibration;

public class BandpassCalObs extends CalObs {
    public BandpassCalObs() {
        super(CalType.Bandpass);
    }
}
