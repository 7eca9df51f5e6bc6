package alma.obsprep.bo.obsproject;

/**
 * A science goal held by an ObsProgram; the ObsUnitSets generated from it name it as their
 * generating science goal.
 */
@SuppressWarnings("serial")
public class ScienceGoal extends AbstractScienceGoal {
}
