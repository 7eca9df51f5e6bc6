package alma.obsprep.services.generator.refactored;

import alma.hla.runtime.obsprep.util.Log;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.services.etc.ObservingTimeCalculator;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.valuetypes.Time;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Sets the execution counts of SBs so that they take the time asked. The time of an SB is its
 * execution time (on-source time, overheads and calibrations) for its execution count; one
 * execution more or less changes it by the time of one execution.
 */
class SchedblockExecutionTimeAdjuster {

    private final Log.Logger logger;

    SchedblockExecutionTimeAdjuster(Log.Logger logger) {
        this.logger = logger;
    }

    /**
     * The SBs of the OUS's principal array (its 12 m SBs, else its 7 m SBs) execute as often as
     * it takes to fill the time, at least once; the smaller arrays follow the principal one.
     */
    void enforceProjectExecutionTime(@NonNull Time time, @NonNull ObsUnitSet ous, @NonNull ScienceGoal goal) {
        for (SchedBlock sb : principalArraySBs(ous)) {
            // executionsFor already leaves each SB with this count, so setting it here only
            // confirms what the estimate ended on. An OUS with neither 12 m nor 7 m SBs is left
            // unchanged.
            sb.getSchedBlockControl().setExecutionCount(executionsFor(time, sb, goal));
        }
    }

    /** Each SB executes at least as often as it takes to last the minimum time. */
    void enforceMinSBExecutionTime(@NonNull Time minimum, @NonNull Collection<SchedBlock> schedBlocks, @NonNull ScienceGoal goal) {
        for (SchedBlock sb : schedBlocks) {
            int planned = sb.getSchedBlockControl().getExecutionCount();
            // The max keeps a larger count that was already planned, so this never lowers an SB's
            // executions.
            int executions = Math.max(planned, executionsFor(minimum, sb, goal));
            logger.fine(sb.getName() + " executes " + executions + " times to last at least " + minimum);
            sb.getSchedBlockControl().setExecutionCount(executions);
        }
    }

    /**
     * Continuous monitoring covers its span with one execution of the principal SBs per interval:
     * they execute timeCompletelyCovered times.
     */
    void enforceSBExecutionTimesForContinuousMonitoring(int timeCompletelyCovered, @NonNull ObsUnitSet ous, @NonNull ScienceGoal goal) {
        principalArraySBs(ous).forEach(sb -> sb.getSchedBlockControl().setExecutionCount(timeCompletelyCovered));
    }

    private static List<SchedBlock> principalArraySBs(ObsUnitSet ous) {
        List<SchedBlock> twelveMetre = Stream.of(ous.getSchedBlock()).filter(sb -> sb.is12mExtendedArraySB() || sb.is12mCompactArraySB()).toList();
        // The 7 m SBs are taken only when the OUS holds no 12 m SB of either configuration, so the
        // result may be empty.
        return twelveMetre.isEmpty() ? Stream.of(ous.getSchedBlock()).filter(SchedBlock::isACA7mArraySB).toList() : twelveMetre;
    }

    /**
     * The fewest executions, at least one, whose execution time reaches the time: from the count
     * that one execution's time suggests, counted down or up while the estimate says so. The SB is
     * left with that count. Post-processing rounds each execution's science time up to whole
     * subscans after the counts are set, so the count is found on the rounded times.
     */
    private static int executionsFor(Time time, SchedBlock sb, ScienceGoal goal) {
        try {
            // The SB's times are quantized first, so the estimate below uses the rounded times
            // that post-processing will keep.
            SchedBlockWorker.quantizeIntegrationTimesOnSourceBySubscanDuration(sb, sb.getSbGenerationContext().getSchemaToUseForSBGeneration());
        } catch (SchedBlockWorker.UnableToQuantizeIntegrationTimeException e) {
            // post-processing keeps such times as they are too
        }
        double seconds = time.getSecs();
        // The first guess divides the time by one execution's time. Example: 3600 s asked at 1000
        // s per execution gives ceil(3.6) = 4. The 1e-9 keeps floating-point noise on an exact
        // multiple from adding an execution, so 3.0000000001 still gives 3.
        int executions = Math.max(1, (int) Math.ceil(seconds / executionSeconds(sb, goal, 1) - 1e-9));
        // Overheads and calibrations need not scale linearly with the count, so the guess is
        // corrected in both directions. Counting down never goes below one execution.
        while (executions > 1 && executionSeconds(sb, goal, executions - 1) >= seconds) {
            executions--;
        }
        // This stops only once the estimate reaches the time, so it relies on the estimate growing
        // with the count.
        while (executionSeconds(sb, goal, executions) < seconds) {
            executions++;
        }
        return executions;
    }

    private static double executionSeconds(SchedBlock sb, ScienceGoal goal, int executions) {
        // The estimate reads the count from the SB, so every call leaves the SB with the count it
        // was given.
        sb.getSchedBlockControl().setExecutionCount(executions);
        try {
            return ObservingTimeCalculator.getExecutionTimeForSB(sb, goal).getSecs();
        } catch (Exception e) {
            // Any failure of the estimate becomes an unchecked generation error.
            throw new WizardSBGenerationException(e);
        }
    }
}
