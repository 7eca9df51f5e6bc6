/*
 * Collects the science on-source time of one SB execution per observing group, keyed by group name
 * in the order groups are first added, and sums it. Callers add time group by group, then read one
 * group's time or the total.
 */
package alma.obsprep.services.etc;

import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.services.calibration.SBTimeEstimateHelper;
import alma.valuetypes.Time;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

/**
 * The science on-source time of one execution of an SB, per observing group.
 */
public class TimeOnSourceData {
    @Getter
    private final SchedBlock schedBlock;
    @Getter
    private final int noOfSBExecutions;
    private final Map<String, Time> timePerGroup = new LinkedHashMap<>();

    public TimeOnSourceData(@NonNull SchedBlock schedBlock, int noOfSBExecutions) {
        this.schedBlock = schedBlock;
        this.noOfSBExecutions = noOfSBExecutions;
    }

    public void addTimeOnSourceForObservingGroup(@NonNull String observingGroupName, @NonNull Time time) {
        // The first add for a name stores a deepCopy, so the caller's Time is not kept. Later adds
        // to the same name combine with Time::plus, so 5 min then 3 min gives 8 min.
        timePerGroup.merge(observingGroupName, time.deepCopy(), Time::plus);
    }

    public Time getTimeOnSourceForObservingGroup(@NonNull String observingGroupName)
            throws SBTimeEstimateHelper.UnknownObservingGroupTypeException {
        Time time = timePerGroup.get(observingGroupName);
        // A group that was never added throws instead of reading as zero.
        if (time == null) {
            throw new SBTimeEstimateHelper.UnknownObservingGroupTypeException("No on-source time for group " + observingGroupName);
        }
        return time;
    }

    public Time getTimeOnSourcePerSBExecution() {
        // The total starts at zero, so an empty map gives zero; aggregate folds each group's time
        // into it.
        Time total = Time.createTimeSec(0);
        timePerGroup.values().forEach(total::aggregate);
        return total;
    }
}
