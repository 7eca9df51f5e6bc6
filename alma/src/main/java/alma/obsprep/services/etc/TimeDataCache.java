package alma.obsprep.services.etc;

import alma.valuetypes.Time;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * A cached time estimate with the calibration state the calculator had when it was made.
 */
@Builder
public class TimeDataCache {
    private final Time OG1ExecutionTime;
    private final Time overheadTimeCalObs;
    @Getter
    private final Time requestedTime;
    private final Time totalCalibrationSlewTime;

    /** Gives the calculator copies of the cached state, as if it had made the estimate itself. */
    public void restoreTimeData(@NonNull ObservingTimeCalculator calculator) {
        // requestedTime is not restored here, only read through its getter. Every other field must
        // have been set on the builder, or deepCopy throws NullPointerException.
        calculator.setOG1ExecutionTime(OG1ExecutionTime.deepCopy());
        calculator.setOverheadTimeCalObs(overheadTimeCalObs.deepCopy());
        calculator.setTotalCalibrationSlewTimes(totalCalibrationSlewTime.deepCopy());
    }
}
