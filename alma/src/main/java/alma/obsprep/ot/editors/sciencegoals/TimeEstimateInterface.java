package alma.obsprep.ot.editors.sciencegoals;

import alma.obsprep.bo.obsproject.AbstractScienceGoal;

import lombok.NonNull;

/**
 * A kind of time estimate of a project, made by TimeEstimateFactory.
 */
public interface TimeEstimateInterface {

    /**
     * Implementations take all of the project's goals as one array, which must not be null.
     */
    ProjectTimeEstimateSummaryInterface getProjectTimeEstimateSummary(@NonNull AbstractScienceGoal[] abstractScienceGoals);
}
