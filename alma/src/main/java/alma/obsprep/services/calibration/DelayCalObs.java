/*
 * A calibration observation of the Delay kind with the base timings.
 */
package alma.obsprep.services.calibration;

public class DelayCalObs extends CalObs {
    public DelayCalObs() {
        super(CalType.Delay);
    }
}
