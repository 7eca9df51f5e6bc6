/*
 * A calibration observation of the Phase kind with the base timings.
 */
package alma.obsprep.services.calibration;

public class PhaseCalObs extends CalObs {
    public PhaseCalObs() {
        super(CalType.Phase);
    }
}
