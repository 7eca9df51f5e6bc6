/*
 * Makes the standard summary by handing the goals straight to StandardProjectTimeEstimateSummary;
 * Lombok's NonNull makes a null array throw NullPointerException.
 */
package alma.obsprep.ot.editors.sciencegoals;

import alma.obsprep.bo.obsproject.AbstractScienceGoal;

import lombok.NonNull;

public class StandardTimeEstimate implements TimeEstimateInterface {

    @Override
    public ProjectTimeEstimateSummaryInterface getProjectTimeEstimateSummary(@NonNull AbstractScienceGoal[] abstractScienceGoals) {
        return new StandardProjectTimeEstimateSummary(abstractScienceGoals);
    }
}
