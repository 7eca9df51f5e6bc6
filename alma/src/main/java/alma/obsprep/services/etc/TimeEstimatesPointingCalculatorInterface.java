package alma.obsprep.services.etc;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.services.calibration.SBTimeEstimateHelper;

/**
 * How many pointing calibrations an observing group of an SB needs.
 */
public interface TimeEstimatesPointingCalculatorInterface {

    int getNoOfPointingCalibrations(SBTimeEstimateHelper sbTimeEstimateHelper, ScienceGoal scienceGoal,
                                    SBTimeEstimateHelper.GroupType groupType, int noOfTunings, int observingGroupIndex);

    /** @return the pointings a user-defined calibration strategy adds to the groups of the type */
    int getNoOfPointingCalibrationsForUserDefinedStrategy(SBTimeEstimateHelper sbTimeEstimateHelper,
                                                          SBTimeEstimateHelper.GroupType groupType);
}
