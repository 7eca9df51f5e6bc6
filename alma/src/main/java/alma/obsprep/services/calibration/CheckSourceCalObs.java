/*
 * A calibration observation of the CheckSource kind with the base timings.
 */
package alma.obsprep.services.calibration;

public class CheckSourceCalObs extends CalObs {
    public CheckSourceCalObs() {
        super(CalType.CheckSource);
    }
}
