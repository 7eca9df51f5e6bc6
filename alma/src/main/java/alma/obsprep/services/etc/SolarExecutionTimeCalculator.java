package alma.obsprep.services.etc;

import alma.valuetypes.Time;

import lombok.NonNull;

/**
 * SB times of a solar goal. The 12 m SB runs for the desired time. Total power either maps the
 * goal's regions all along (regional mapping), or scans the full disk once before each target's
 * block and once at the end.
 */
public class SolarExecutionTimeCalculator {

    /**
     * A fast-scanning double-circle map of the full disk, as the observatory's solar observing
     * description gives it: some 13 minutes, in every solar band.
     */
    static final Time FULL_DISK_MAP_TIME = Time.createTime(13, Time.UNIT_MIN);

    /**
     * t_int_SB is the 12 m SB time and t_tp_SB the total power SB time.
     */
    public static class SolarExecutionTimeResult {
        public final Time t_int_SB;
        public final Time t_tp_SB;

        SolarExecutionTimeResult(Time t_int_SB, Time t_tp_SB) {
            this.t_int_SB = t_int_SB;
            this.t_tp_SB = t_tp_SB;
        }
    }

    public SolarExecutionTimeResult calculateSolarIntegrationTimes(@NonNull Time desiredTime, int band, int numberOfTargets,
                                                                   boolean isTPRegionalMappingEnabled) {
        // Without regional mapping, one full-disk map runs per target plus one at the end. 3
        // targets give 4 × 13 = 52 minutes.
        Time tpTime = isTPRegionalMappingEnabled ? desiredTime.deepCopy()
                                                 : FULL_DISK_MAP_TIME.multiply(numberOfTargets + 1);
        // The 12 m time is a copy, so later changes to it leave desiredTime untouched.
        return new SolarExecutionTimeResult(desiredTime.deepCopy(), tpTime);
    }
}
