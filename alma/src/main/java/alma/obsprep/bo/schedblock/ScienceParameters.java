package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.Sensitivity;
import alma.valuetypes.Time;

import java.util.function.Predicate;

/**
 * The parameters of a science target: its integration time per SB execution and the length of
 * its subscans.
 */
@SuppressWarnings("serial")
public class ScienceParameters extends BusinessObject {

    /**
     * Keeps targets that hold at least one science parameters entry, so a stream of a SchedBlock's
     * targets can be cut down to its science targets.
     */
    public static final Predicate<Target> scienceParametersFilter = t -> t.getFirstScienceParameters().isPresent();

    /**
     * Starts at zero seconds, so a new object reports a zero integration time rather than null.
     */
    private IntTimeSource integrationTime = IntTimeSource.createIntTimeSource(0, Time.UNIT_S);
    /**
     * Has no default and stays null until it is set.
     */
    private Time subScanDuration;
    /** The sensitivity the target reaches in the SB's executions, or null before it is known. */
    private Sensitivity sensitivityGoal;

    public Sensitivity getSensitivityGoal() {
        return sensitivityGoal;
    }

    public void setSensitivityGoal(Sensitivity sensitivityGoal) {
        this.sensitivityGoal = sensitivityGoal;
    }

    public IntTimeSource getIntegrationTime() {
        return integrationTime;
    }

    public void setIntegrationTime(IntTimeSource integrationTime) {
        this.integrationTime = integrationTime;
    }

    public Time getSubScanDuration() {
        return subScanDuration;
    }

    public void setSubScanDuration(Time subScanDuration) {
        this.subScanDuration = subScanDuration;
    }
}
