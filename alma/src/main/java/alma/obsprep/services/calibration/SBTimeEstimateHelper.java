/*
 * Collects the calibration observations of each observing group of one SB, keeping the order in
 * which groups and calibrations were added. It also classifies group names by prefix as calibrator
 * or science groups. Callers add calibrations first, then read back the group names and each
 * group's calibrations.
 */
package alma.obsprep.services.calibration;

import alma.obsprep.bo.schedblock.SchedBlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;

/**
 * The calibrations a time estimate counts for one SB, listed per observing group name.
 */
public class SBTimeEstimateHelper {

    public static class UnknownObservingGroupTypeException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnknownObservingGroupTypeException(String message) {
            super(message);
        }
    }

    /**
     * A generated SB has one calibrators group (group one) and one or more science groups
     * (group two, one per tuning), told apart by their names.
     */
    public enum GroupType {
        CALIBRATORS,
        SCIENCE;

        public static GroupType getGroupType(@NonNull String observingGroupName) throws UnknownObservingGroupTypeException {
            // The prefix test is case-sensitive and checks Calibrators first: Science 1 gives
            // SCIENCE, while science 1 is rejected.
            if (observingGroupName.startsWith("Calibrators")) {
                return CALIBRATORS;
            }
            if (observingGroupName.startsWith("Science")) {
                return SCIENCE;
            }
            throw new UnknownObservingGroupTypeException("Unknown observing group " + observingGroupName);
        }
    }

    @Getter
    private final SchedBlock schedBlock;
    /**
     * LinkedHashMap keeps group names in first-insertion order, and getObservingGroupNames follows
     * that order.
     */
    private final Map<String, List<CalObs>> calibrationsPerGroup = new LinkedHashMap<>();

    public SBTimeEstimateHelper(@NonNull SchedBlock schedBlock) {
        this.schedBlock = schedBlock;
    }

    public static GroupType getGroupType(@NonNull String observingGroupName) throws UnknownObservingGroupTypeException {
        return GroupType.getGroupType(observingGroupName);
    }

    public void addCalibrationToGroup(@NonNull String observingGroupName, @NonNull CalObs calibration) {
        // The first calibration of a group creates its list. Adding the same CalObs twice records
        // it twice.
        calibrationsPerGroup.computeIfAbsent(observingGroupName, name -> new ArrayList<>()).add(calibration);
    }

    public Set<String> getObservingGroupNames() {
        // This is the map's live key view, so names added later show up in it.
        return calibrationsPerGroup.keySet();
    }

    public CalObs[] getCalibrationsForGroup(@NonNull String observingGroupName) throws UnknownObservingGroupTypeException {
        List<CalObs> calibrations = calibrationsPerGroup.get(observingGroupName);
        if (calibrations == null) {
            throw new UnknownObservingGroupTypeException("No calibrations recorded for group " + observingGroupName);
        }
        // A new array is returned on each call. A group never given a calibration has no entry and
        // throws above.
        return calibrations.toArray(new CalObs[0]);
    }
}
