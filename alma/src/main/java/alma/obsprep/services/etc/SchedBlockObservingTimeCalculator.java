package alma.obsprep.services.etc;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;

import java.util.List;

import lombok.NonNull;

/**
 * Tells the goals that a goal's clusters of targets stand for. SB generation makes no cluster
 * goals, so a goal stands for itself alone; its SBs are generated when its times are asked for,
 * so that a goal that cannot be estimated fails there, on its own.
 */
public class SchedBlockObservingTimeCalculator {

    /**
     * Only the science goal is set here. If it is never set, it stays null.
     */
    public static class Builder {
        private ScienceGoal scienceGoal;

        public Builder scienceGoal(ScienceGoal scienceGoal) {
            this.scienceGoal = scienceGoal;
            return this;
        }
    }

    private final List<ScienceGoal> scienceGoalsWithClusters;

    /** Nothing is estimated here: the goal's estimates throw what this declares, when asked for. */
    public SchedBlockObservingTimeCalculator(@NonNull Builder builder) throws InvalidObsProgramParametersException {
        // List.of rejects null, so a builder without a science goal throws NullPointerException
        // here. The list always holds exactly that one goal.
        this.scienceGoalsWithClusters = List.of(builder.scienceGoal);
    }

    /**
     * The returned list cannot be modified.
     */
    public List<ScienceGoal> getScienceGoalsWithClusters() {
        return scienceGoalsWithClusters;
    }
}
