package alma.obsprep.services.generator.refactored;

import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.SchedBlockControl;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.Time;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import lombok.NonNull;

/**
 * Operations on generated SBs.
 */
public final class SchedBlockWorker {

    /**
     * Sets how many times the SB of the control is executed: its science time (the SB's science
     * targets holding the time of all executions) times the nominal ratio of execution to
     * on-source time for its schemas, over the nominal length of an execution, rounded up.
     */
    public static void setupSchedBlockControl(@NonNull SchedBlockExpert schedBlockExpert, @NonNull SchedBlockControl control,
                                              @NonNull RequestedArray array, @NonNull EnumSet<SBGeneratorTemplate.SBGenerationSchema> schemas) {
        SchedBlock sb = (SchedBlock) control.getParent();
        double executions = SchedBlockExpert.getTotalExecutionTimeForSB(sb, schemas).getSecs()
                / schedBlockExpert.getNominalSBLengthPolicy(array).getSecs();
        // A tolerance keeps an exact multiple of the nominal length from rounding up one more.
        control.setExecutionCount(Math.max(1, (int) Math.ceil(executions - 1e-9)));
    }

    /** Divides the science time of the SB's targets evenly over its executions. */
    public static void spreadScienceTimeOverExecutions(@NonNull SchedBlock sb) {
        int executions = sb.getSchedBlockControl().getExecutionCount();
        for (Target target : sb.getScienceTargets()) {
            for (ScienceParameters parameters : target.getScienceParametersList()) {
                parameters.setIntegrationTime(IntTimeSource.createIntTimeSource(parameters.getIntegrationTime().getSecs() / executions, Time.UNIT_S));
            }
        }
    }

    /**
     * @return the SBs of the goal's observing programme that were generated from the goal
     * @throws SchedBlock.UnableToFindParentScienceGoalException when an SB of the programme has
     * no generating goal above it
     */
    public static List<SchedBlock> findSBsInSG(@NonNull ScienceGoal goal) throws SchedBlock.UnableToFindParentScienceGoalException {
        List<SchedBlock> found = new ArrayList<>();
        if (!(goal.getParent() instanceof ObsProgram program) || program.getObsUnitSet() == null) {
            return found;
        }
        List<SchedBlock> schedBlocks;
        try {
            schedBlocks = program.getObsUnitSet().findSchedBlocks();
        } catch (UnknownEntityException e) {
            throw new SchedBlock.UnableToFindParentScienceGoalException(e.getMessage());
        }
        for (SchedBlock sb : schedBlocks) {
            ObsUnitSet ous = sb.getContainingObsUnitSet();
            while (ous != null && ous.getGeneratingScienceGoal() == null) {
                ous = ous.getContainingObsUnitSet();
            }
            if (ous == null) {
                throw new SchedBlock.UnableToFindParentScienceGoalException("SB " + sb.getName() + " has no generating science goal");
            }
            if (ous.getGeneratingScienceGoal() == goal) {
                found.add(sb);
            }
        }
        return found;
    }

    private SchedBlockWorker() {
    }
}
