/*
 * Keeps a programme's science goals in the order they are added and its single top ObsUnitSet,
 * passing each one through adopt before storing it.
 */
package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The observing programme of a project or proposal: its science goals and its top ObsUnitSet.
 */
@SuppressWarnings("serial")
public class ObsProgram extends BusinessObject {

    private ObsUnitSet obsUnitSet;
    /**
     * Goals can only be appended, through addScienceGoal; nothing here removes one.
     */
    private final List<ScienceGoal> scienceGoals = new ArrayList<>();

    public ObsUnitSet getObsUnitSet() {
        return obsUnitSet;
    }

    public void setObsUnitSet(ObsUnitSet obsUnitSet) {
        this.obsUnitSet = adopt(obsUnitSet);
    }

    /**
     * Each call returns a new array, so changing it leaves the list untouched.
     */
    public ScienceGoal[] getAbstractScienceGoalScienceGoal() {
        return scienceGoals.toArray(new ScienceGoal[0]);
    }

    /**
     * Same goals as the getter above, typed as AbstractScienceGoal.
     */
    public AbstractScienceGoal[] getAbstractScienceGoal() {
        return scienceGoals.toArray(new AbstractScienceGoal[0]);
    }

    public void addScienceGoal(ScienceGoal scienceGoal) {
        scienceGoals.add(adopt(scienceGoal));
    }
}
