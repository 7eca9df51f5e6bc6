package alma.obsprep.services.etc;

import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * Generates the SBs of a goal and tells the goals their clusters of targets stand for: each OUS
 * of the generated set names the goal it was generated from.
 */
public class SchedBlockObservingTimeCalculator {

    public static class Builder {
        private ScienceGoal scienceGoal;

        public Builder scienceGoal(ScienceGoal scienceGoal) {
            this.scienceGoal = scienceGoal;
            return this;
        }
    }

    private final List<ScienceGoal> scienceGoalsWithClusters = new ArrayList<>();

    public SchedBlockObservingTimeCalculator(@NonNull Builder builder) throws InvalidObsProgramParametersException {
        ScienceGoal scienceGoal = builder.scienceGoal;
        ObsUnitSet generated = new ObservingTimeCalculator(scienceGoal).generateSBs(scienceGoal);
        for (int i = 0; i < generated.getObsUnitSetCount(); i++) {
            ScienceGoal clusterGoal = generated.getObsUnitSet(i).getGeneratingScienceGoal() instanceof ScienceGoal goal ? goal : scienceGoal;
            if (!scienceGoalsWithClusters.contains(clusterGoal)) {
                scienceGoalsWithClusters.add(clusterGoal);
            }
        }
        if (scienceGoalsWithClusters.isEmpty()) {
            scienceGoalsWithClusters.add(scienceGoal);
        }
    }

    public List<ScienceGoal> getScienceGoalsWithClusters() {
        return scienceGoalsWithClusters;
    }
}
