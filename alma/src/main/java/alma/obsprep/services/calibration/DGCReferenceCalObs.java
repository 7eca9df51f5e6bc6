/*
 * A calibration observation of the DGCReference kind with the base timings.
 */
package alma.obsprep.services.calibration;

public class DGCReferenceCalObs extends CalObs {
    public DGCReferenceCalObs() {
        super(CalType.DGCReference);
    }
}
