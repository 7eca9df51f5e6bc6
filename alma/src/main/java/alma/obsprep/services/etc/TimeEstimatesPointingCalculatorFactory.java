package alma.obsprep.services.etc;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.ObservingGroup;
import alma.obsprep.bo.schedblock.OrderedTarget;
import alma.obsprep.services.calibration.SBTimeEstimateHelper;

import lombok.NonNull;

/**
 * Gives the pointing calculator of a goal. The antennas point once per execution, on the first
 * calibrator of group one; a spectral scan points again in each tuning's science group, since
 * each tuning changes the frequency. A user-defined strategy points on each further calibrator
 * the user put in a group.
 */
public final class TimeEstimatesPointingCalculatorFactory {

    private TimeEstimatesPointingCalculatorFactory() {
    }

    /**
     * This calculator holds no state, so one instance serves every goal and caller.
     */
    private static final TimeEstimatesPointingCalculatorInterface STANDARD = new TimeEstimatesPointingCalculatorInterface() {
        @Override
        public int getNoOfPointingCalibrations(@NonNull SBTimeEstimateHelper sbTimeEstimateHelper, @NonNull ScienceGoal scienceGoal,
                                               @NonNull SBTimeEstimateHelper.GroupType groupType, int noOfTunings, int observingGroupIndex) {
            // A calibrators group points once per execution, on its first calibrator.
            if (groupType == SBTimeEstimateHelper.GroupType.CALIBRATORS) {
                return 1;
            }
            // With several tunings, each science group points again. A single tuning reuses the
            // pointing already made.
            return noOfTunings > 1 ? 1 : 0;
        }

        @Override
        public int getNoOfPointingCalibrationsForUserDefinedStrategy(@NonNull SBTimeEstimateHelper sbTimeEstimateHelper,
                                                                     @NonNull SBTimeEstimateHelper.GroupType groupType) {
            int calibrators = 0;
            for (ObservingGroup observingGroup : sbTimeEstimateHelper.getSchedBlock().getObservingGroup()) {
                try {
                    if (SBTimeEstimateHelper.GroupType.getGroupType(observingGroup.getName()) != groupType) {
                        continue;
                    }
                } catch (SBTimeEstimateHelper.UnknownObservingGroupTypeException e) {
                    // Groups whose name maps to no type are not counted.
                    continue;
                }
                for (OrderedTarget orderedTarget : observingGroup.getOrderedTarget()) {
                    // A target without science parameters counts as a calibrator.
                    if (orderedTarget.getTarget().getFirstScienceParameters().isEmpty()) {
                        calibrators++;
                    }
                }
            }
            // The first calibrator is covered by the standard pointing. Three calibrators give two
            // extra pointings, and none gives zero rather than minus one.
            return Math.max(0, calibrators - 1);
        }
    };

    /**
     * The goal is not consulted, so every goal gets the same calculator.
     */
    public static TimeEstimatesPointingCalculatorInterface getPointingCalculator(@NonNull ScienceGoal scienceGoal) {
        return STANDARD;
    }
}
