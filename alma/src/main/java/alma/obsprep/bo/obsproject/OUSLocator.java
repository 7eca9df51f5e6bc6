package alma.obsprep.bo.obsproject;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * Finds the ObsUnitSets generated from a science goal under a root ObsUnitSet.
 */
public class OUSLocator {

    public static class UnableToLocateObsUnitSetException extends Exception {
        public UnableToLocateObsUnitSetException(String message) {
            super(message);
        }
    }

    public static class Builder {
        private ObsUnitSet rootOUS;
        private ScienceGoal scienceGoal;
        private boolean simultaneousArrayOperation;

        public Builder rootOUS(ObsUnitSet rootOUS) {
            this.rootOUS = rootOUS;
            return this;
        }

        public Builder scienceGoal(ScienceGoal scienceGoal) {
            this.scienceGoal = scienceGoal;
            return this;
        }

        public Builder simultaneousArrayOperation(boolean simultaneousArrayOperation) {
            this.simultaneousArrayOperation = simultaneousArrayOperation;
            return this;
        }
    }

    private final ObsUnitSet rootOUS;
    private final ScienceGoal scienceGoal;
    private final boolean simultaneousArrayOperation;

    /**
     * The root must be set before locateOUS is called, since collect reads it directly.
     */
    public OUSLocator(@NonNull Builder builder) {
        this.rootOUS = builder.rootOUS;
        this.scienceGoal = builder.scienceGoal;
        this.simultaneousArrayOperation = builder.simultaneousArrayOperation;
    }

    /**
     * @return the outermost ObsUnitSets generated from the goal, the root included; one, or
     * several when the arrays operate simultaneously (one per array part)
     * @throws UnableToLocateObsUnitSetException when none is found, or several for a goal whose
     * arrays do not operate simultaneously
     */
    public List<ObsUnitSet> locateOUS() throws UnableToLocateObsUnitSetException {
        List<ObsUnitSet> found = new ArrayList<>();
        collect(rootOUS, found);
        // An empty result means the goal generated nothing under the root. Several results are
        // accepted only when each array part has its own set.
        if (found.isEmpty() || (found.size() > 1 && !simultaneousArrayOperation)) {
            throw new UnableToLocateObsUnitSetException(found.size() + " ObsUnitSets generated from " + scienceGoal.getName() + " found");
        }
        return found;
    }

    private void collect(ObsUnitSet ous, List<ObsUnitSet> found) {
        // Compares by identity, so only this goal object counts. The search stops at a match, so
        // sets nested inside a generated set are never added.
        if (ous.getGeneratingScienceGoal() == scienceGoal) {
            found.add(ous);
            return;
        }
        for (ObsUnitSet child : ous.getObsUnitSet()) {
            collect(child, found);
        }
    }
}
