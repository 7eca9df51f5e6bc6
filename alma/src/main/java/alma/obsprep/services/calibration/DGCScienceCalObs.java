/*
 * A calibration observation of the DGCScience kind with the base timings.
 */
package alma.obsprep.services.calibration;

public class DGCScienceCalObs extends CalObs {
    public DGCScienceCalObs() {
        super(CalType.DGCScience);
    }
}
