package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.etc.ObservingTimeCalculator;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.valuetypes.Sensitivity;
import alma.valuetypes.UserSensitivity;

import lombok.NonNull;

/**
 * Gives the science parameters of an SB the sensitivity the user asked of the SB's array.
 */
class ScienceParametersSensitivityCalculator {

    /**
     * @param piDefinedScienceGoal the goal as the user defined it, whose sensitivities are taken
     * @throws ScienceGoalSchedBlockGenerator.UnableToDetermineSensitivityException when no positive
     * sensitivity is asked of the array
     */
    void setScienceParametersSensitivity(@NonNull SchedBlock sb, @NonNull RequestedArray array, ObservingTimeCalculator observingTimeCalculator,
                                         @NonNull ScienceGoal clusteredScienceGoal, @NonNull ScienceGoal piDefinedScienceGoal)
            throws ScienceGoalSchedBlockGenerator.UnableToDetermineSensitivityException {
        UserSensitivity asked;
        try {
            asked = array.getAskedSensitivity(piDefinedScienceGoal.getPerformanceParameters());
        } catch (InvalidObsProgramParametersException e) {
            // Only the cause's message is kept.
            throw new ScienceGoalSchedBlockGenerator.UnableToDetermineSensitivityException(e.getMessage());
        }
        // A null, zero or negative sensitivity is rejected before any target is touched, so a
        // failure leaves the SB unchanged.
        if (asked == null || asked.getContent() <= 0) {
            throw new ScienceGoalSchedBlockGenerator.UnableToDetermineSensitivityException("No positive sensitivity is asked of the " + array + " array of " + clusteredScienceGoal.getName());
        }
        for (Target target : sb.getScienceTargets()) {
            for (ScienceParameters parameters : target.getScienceParametersList()) {
                // The value is converted to mJy. Every parameter set of every science target gets
                // the same sensitivity, whatever its target.
                parameters.setSensitivityGoal(Sensitivity.createSensitivity(asked.getContentInUnits(Sensitivity.UNIT_MJY), Sensitivity.UNIT_MJY));
            }
        }
    }
}
