/*
 * A calibration observation of the Polarization kind with the base timings.
 */
package alma.obsprep.services.calibration;

public class PolarizationCalObs extends CalObs {
    public PolarizationCalObs() {
        super(CalType.Polarization);
    }
}
