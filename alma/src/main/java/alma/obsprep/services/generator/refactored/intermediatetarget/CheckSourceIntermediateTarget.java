package alma.obsprep.services.generator.refactored.intermediatetarget;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.CheckSourceCalParameters;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.obsprep.services.generator.refactored.obsparams.CalibrationParametersFactory;
import alma.valuetypes.Time;

import lombok.NonNull;

/**
 * The check source of an SB: a second, nearby point source observed like a science target to
 * verify the phase transfer from the phase calibrator.
 */
public final class CheckSourceIntermediateTarget {

    /**
     * A check source is observed at least twice per execution: its cycle time becomes its configured
     * cycle, at most half the SB's science time per execution. It is worked out from the configured
     * cycle each time, as the time estimates run it on SBs whose times are not final yet.
     *
     * @throws SchedBlock.UnableToFindParentScienceGoalException when the SB names no goal
     */
    public static void postProcessCheckSourceObservingParameters(@NonNull SchedBlock schedBlock) throws SchedBlock.UnableToFindParentScienceGoalException {
        // An SB without a generation context and one whose context has no goal both end in the
        // exception.
        ScienceGoal goal = schedBlock.getSbGenerationContext() == null ? null : schedBlock.getSbGenerationContext().getGoal();
        if (goal == null) {
            throw new SchedBlock.UnableToFindParentScienceGoalException("No science goal for SB " + schedBlock.getName());
        }
        // Example: 40 min of science per execution caps the cycle at 20 min. A configured 10 min
        // cycle is kept, while a configured 30 min cycle becomes 20 min.
        Time halfScienceTime = SchedBlockExpert.getTotalTOSForSB(schedBlock).getTime().divide(2);
        for (Target target : schedBlock.getAllTargets(Target::hasCheckSourceCalParameters)) {
            // Fresh parameters give the configured cycle for the band, not the target's current
            // one, which an earlier run may already have cut.
            Time configured = CalibrationParametersFactory.create(new CheckSourceCalParameters(), target.getSpectralSpec().getReceiverBand()).getCycleTime();
            // When the two times are equal, the configured cycle is kept.
            target.getFirstCheckSourceCalParameters().get().setCycleTime(halfScienceTime.isLessThan(configured) ? halfScienceTime : configured);
        }
    }

    private CheckSourceIntermediateTarget() {
    }
}
