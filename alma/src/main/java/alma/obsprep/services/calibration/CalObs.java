package alma.obsprep.services.calibration;

import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.services.etc.ETCTimeCalculator;
import alma.obsprep.services.etc.SourceNeverVisibleException;
import alma.obsprep.services.experts.InvalidFrequencyException;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.Time;

import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * A calibration observation as the time estimate counts it: its scan time, cycle time, slew and
 * the atmospheric calibrations that go with it. The SB's calibrator parameters suggest the scan
 * and cycle times.
 */
public abstract class CalObs {

    public enum CalibratorSecondaryIntentEnum {
        UNDEFINED,
        DGC
    }

    @Getter
    private final CalType calType;
    @Getter
    @Setter
    private boolean executingRepeatedly;
    @Setter
    private Time SBSuggestedDefaultIntegrationTime = Time.createTime();
    @Setter
    private Time SBSuggestedCycleTime = Time.createTime();
    @Getter
    @Setter
    private CalibratorSecondaryIntentEnum calibratorSecondaryIntent = CalibratorSecondaryIntentEnum.UNDEFINED;
    @Getter
    @Setter
    private CalType secondaryIntentCalType;
    @Setter
    private Optional<Integer> internalCycleCount = Optional.empty();
    @Getter
    @Setter
    private int noOfScansPerNonRepeatingCal = 1;
    /** When present, it replaces the scan time of each execution. */
    @Getter
    @Setter
    private Optional<Time> preCalculatedCalTime = Optional.empty();
    /** The science position the calibration serves; null when unknown. */
    @Setter
    private SkyCoordinates sourceCoordinates;
    @Setter
    private int wvChoice;

    /**
     * Package-private, so only calibration kinds in this package can be created; a null kind
     * throws.
     */
    CalObs(@NonNull CalType calType) {
        this.calType = calType;
    }

    /** Every kind here is an observing calibration, so its scans and slews take time. */
    public boolean isIncludedInTimeEstimateAccounting() {
        return true;
    }

    /**
     * @return the scan time of one execution
     * @throws SourceNeverVisibleException the science position never rises above the elevation limit
     */
    public Time calTime() throws InvalidFrequencyException, SourceNeverVisibleException {
        // With no science position, the visibility check is skipped and only the suggestion is
        // returned.
        if (sourceCoordinates != null) {
            ETCTimeCalculator.checkSourceVisible(sourceCoordinates);
        }
        return SBSuggestedDefaultIntegrationTime.deepCopy();
    }

    public Time cycleTime() {
        // Unlike calTime, this returns the stored object itself, so a caller that changes it
        // changes the suggestion.
        return SBSuggestedCycleTime;
    }

    public Time onewayMotionTime() {
        // Zero when the kind has no slew setting.
        return CalObsProperties.getInstance().getOnewayMotionTime(calType);
    }

    public int getNoOfAtmCalsToBePerformed() {
        return CalObsProperties.getInstance().getNoOfAtmCals(calType);
    }

    /** @return the time of one atmospheric calibration going with this one, zero when none does */
    public Time atmCalTime(@NonNull SchedBlock schedBlock) {
        // A missing atmCals setting gives a count of 0, so no time is added.
        return getNoOfAtmCalsToBePerformed() > 0 ? CalObsProperties.getInstance().getAtmosphericCalTime() : Time.createTime();
    }
}
