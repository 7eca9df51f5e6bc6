/*
 * A calibration observation of the Pointing kind, built for a science goal that must not be null.
 */
package alma.obsprep.services.calibration;

import alma.obsprep.bo.obsproject.ScienceGoal;

import lombok.NonNull;

public class PointingCalObs extends CalObs {
    public PointingCalObs(@NonNull ScienceGoal scienceGoal) {
        super(CalType.Pointing);
    }
}
