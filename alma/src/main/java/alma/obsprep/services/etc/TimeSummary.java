package alma.obsprep.services.etc;

import alma.obsprep.services.calibration.CalObs;
import alma.obsprep.services.calibration.CalType;
import alma.valuetypes.Time;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * The executions and total time of one kind of calibration in a time estimate.
 */
public class TimeSummary {
    private final CalType calType;
    @Setter
    private String calibrationStrategyUsed;
    @Setter
    private CalObs calibrationObservation;
    @Getter
    @Setter
    private long numberOfCalibrationExecutions;
    /**
     * Replacing this through the setter discards what addTime has summed so far.
     */
    @Setter
    private Time totalCalibrationTime = Time.createTime();

    public TimeSummary(@NonNull CalType calType) {
        this.calType = calType;
    }

    public void addNumExec(long executions) {
        numberOfCalibrationExecutions += executions;
    }

    public void addTime(@NonNull Time time) {
        totalCalibrationTime.aggregate(time);
    }

    /** @return the total time divided by the executions, zero when there are none */
    public Time getTimeForSingleCalibration() {
        // Zero executions give zero time instead of dividing by zero.
        return numberOfCalibrationExecutions == 0 ? Time.createTime() : totalCalibrationTime.divide(numberOfCalibrationExecutions);
    }
}
