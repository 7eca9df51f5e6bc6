/*
 * A calibration observation of the Amplitude kind with the base timings.
 */
package alma.obsprep.services.calibration;

public class AmplitudeCalObs extends CalObs {
    public AmplitudeCalObs() {
        super(CalType.Amplitude);
    }
}
