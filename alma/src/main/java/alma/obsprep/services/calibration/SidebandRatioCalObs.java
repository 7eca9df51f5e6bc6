/*
 * A calibration observation of the sideband-ratio type, which passes that type to CalObs.
 */
package alma.obsprep.services.calibration;

import alma.obsprep.bo.obsproject.ScienceGoal;

import lombok.NonNull;

public class SidebandRatioCalObs extends CalObs {
    public SidebandRatioCalObs(@NonNull ScienceGoal scienceGoal) {
        super(CalType.SidebandRatio);
    }
}
