package alma.obsprep.services.generator.refactored;

import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.obsproject.UnableToFindSolutionException;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.SchedBlockControl;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.etc.SourceNeverVisibleException;
import alma.obsprep.services.experts.InvalidFrequencyException;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.Time;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

/**
 * Operations on generated SBs.
 */
public final class SchedBlockWorker {

    public static class UnableToQuantizeIntegrationTimeException extends Exception {
        public UnableToQuantizeIntegrationTimeException(String message) {
            super(message);
        }
    }

    /** Adds the SBs of the OUS and of its nested OUSes to the list. */
    public static void findSBsUnderOUS(@NonNull List<SchedBlock> found, @NonNull ObsUnitSet ous) {
        // List.of rejects null elements, so an SB array holding a null throws
        // NullPointerException.
        found.addAll(List.of(ous.getSchedBlock()));
        // Depth first: an OUS's own SBs come before those of its children.
        for (ObsUnitSet child : ous.getObsUnitSet()) {
            findSBsUnderOUS(found, child);
        }
    }

    public static void findSBsUnderOUS(@NonNull List<SchedBlock> found, @NonNull List<ObsUnitSet> ouses) {
        ouses.forEach(ous -> findSBsUnderOUS(found, ous));
    }

    /** @return each target of the SB's goal, with the SB when one of its science targets observes it */
    public static Map<TargetParameters, SchedBlock> createTargetParametersSBMap(@NonNull SchedBlock sb) {
        Map<TargetParameters, SchedBlock> map = new LinkedHashMap<>();
        for (TargetParameters targetParameters : sb.getSbGenerationContext().getGoal().getTargetParameters()) {
            // Targets are matched by source name only. Goal targets that no science target
            // observes are left out, and the LinkedHashMap keeps the goal's order.
            if (sb.getScienceTargets().stream().anyMatch(t -> Objects.equals(t.getFieldSource().getSourceName(), targetParameters.getSourceName()))) {
                map.put(targetParameters, sb);
            }
        }
        return map;
    }

    /**
     * Spreads the science time the SB's targets hold over its executions, then rounds each
     * execution's time to whole subscans.
     *
     * @throws UnableToFindSolutionException when a science target has no subscan duration
     */
    public static void quantizeScienceIntegrationTimes(@NonNull SchedBlock sb, EnumSet<SBGeneratorTemplate.SBGenerationSchema> schemas)
            throws InvalidFrequencyException, SourceNeverVisibleException, UnableToFindSolutionException {
        // Spreading must come first so that rounding applies to each execution's share. Rounding
        // the totals first would leave fractions of a subscan after the division.
        spreadScienceTimeOverExecutions(sb);
        try {
            quantizeIntegrationTimesOnSourceBySubscanDuration(sb, schemas);
        } catch (UnableToQuantizeIntegrationTimeException e) {
            // Callers see only the solver exception, which carries the same message.
            throw new UnableToFindSolutionException(e.getMessage());
        }
    }

    /**
     * Rounds the time of each science target per execution up to whole subscans, at least one:
     * 130 s in 60 s subscans becomes 180 s.
     *
     * @throws UnableToQuantizeIntegrationTimeException when a science target has no positive
     * subscan duration
     */
    public static void quantizeIntegrationTimesOnSourceBySubscanDuration(@NonNull SchedBlock sb, @NonNull EnumSet<SBGeneratorTemplate.SBGenerationSchema> schemas)
            throws UnableToQuantizeIntegrationTimeException {
        for (Target target : sb.getScienceTargets()) {
            for (ScienceParameters parameters : target.getScienceParametersList()) {
                // A missing duration counts as zero and fails the same check below.
                double subscan = parameters.getSubScanDuration() == null ? 0 : parameters.getSubScanDuration().getSecs();
                if (subscan <= 0) {
                    throw new UnableToQuantizeIntegrationTimeException("No subscan duration for " + target.briefDescription() + " in " + sb.getName());
                }
                // A tolerance keeps an exact multiple from rounding up one more.
                double subscans = Math.max(1, Math.ceil(parameters.getIntegrationTime().getSecs() / subscan - 1e-9));
                parameters.setIntegrationTime(IntTimeSource.createIntTimeSource(subscans * subscan, Time.UNIT_S));
            }
        }
    }

    /**
     * Sets how many times the SB of the control is executed: its science time (the SB's science
     * targets holding the time of all executions) times the nominal ratio of execution to
     * on-source time for its schemas, over the nominal length of an execution, rounded up.
     */
    public static void setupSchedBlockControl(@NonNull SchedBlockExpert schedBlockExpert, @NonNull SchedBlockControl control,
                                              @NonNull RequestedArray array, @NonNull EnumSet<SBGeneratorTemplate.SBGenerationSchema> schemas) {
        // The control's parent must be a SchedBlock, or the cast throws ClassCastException.
        SchedBlock sb = (SchedBlock) control.getParent();
        // For example, 7200 s of execution time over a 3000 s nominal length gives 2.4, so 3
        // executions.
        double executions = SchedBlockExpert.getTotalExecutionTimeForSB(sb, schemas).getSecs()
                / schedBlockExpert.getNominalSBLengthPolicy(array).getSecs();
        // A tolerance keeps an exact multiple of the nominal length from rounding up one more.
        control.setExecutionCount(Math.max(1, (int) Math.ceil(executions - 1e-9)));
    }

    /** Divides the science time of the SB's targets evenly over its executions. */
    public static void spreadScienceTimeOverExecutions(@NonNull SchedBlock sb) {
        // Expects a count of at least one, as setupSchedBlockControl always sets.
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
        // A goal that does not sit directly under an ObsProgram, or a programme with no OUS,
        // yields an empty list rather than an error.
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
            // Walks up to the nearest enclosing OUS that records a generating goal, so an SB in a
            // nested OUS counts for the goal of its closest such ancestor.
            while (ous != null && ous.getGeneratingScienceGoal() == null) {
                ous = ous.getContainingObsUnitSet();
            }
            if (ous == null) {
                throw new SchedBlock.UnableToFindParentScienceGoalException("SB " + sb.getName() + " has no generating science goal");
            }
            // Compares by identity, so only this exact goal instance matches, not an equal copy.
            if (ous.getGeneratingScienceGoal() == goal) {
                found.add(sb);
            }
        }
        return found;
    }

    private SchedBlockWorker() {
    }
}
