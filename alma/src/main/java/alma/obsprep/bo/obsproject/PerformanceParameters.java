package alma.obsprep.bo.obsproject;

import alma.entity.xmlbinding.obsproject.types.PerformanceParametersTTimingConstraintsTypeType;
import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.Time;
import alma.valuetypes.UserSensitivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

/**
 * What a science goal asks of the observation: resolution, largest scale, sensitivity and the
 * bandwidth it is wanted in, the arrays, an override time and timing constraints.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class PerformanceParameters extends BusinessObject {
    public static final String DESIREDSENSITIVITYFREQUENCYMEASURE_USER = "User";
    public static final String DESIREDSENSITIVITYFREQUENCYMEASURE_AGGREGATE = "AggregateBandWidth";
    public static final String DESIREDSENSITIVITYFREQUENCYMEASURE_REPRESENTATIVE_WINDOW = "RepresentativeWindowBandWidth";

    /**
     * The angles start as values rather than null, so they can be read before they are set.
     */
    private Angle desiredAngularResolution = Angle.createAngle();
    private Angle desiredLargestScale = Angle.createAngle();
    /** The sensitivity asked for the 12 m array. */
    private UserSensitivity desiredSensitivity;
    /** The sensitivities asked for the 7 m and total-power arrays; the 12 m one when not set. */
    private UserSensitivity desiredACASensitivity;
    private UserSensitivity desiredTPSensitivity;
    /**
     * With no measure chosen, the representative window's bandwidth is used.
     */
    private String desiredSensitivityFrequencyMeasure = DESIREDSENSITIVITYFREQUENCYMEASURE_REPRESENTATIVE_WINDOW;
    /** The bandwidth of the sensitivity when the measure is DESIREDSENSITIVITYFREQUENCYMEASURE_USER. */
    private Frequency desiredSensitivityReferenceFrequencyWidth = Frequency.createFrequencyGHZ(0);
    /** The user overrides the estimate with desiredTime. */
    @Getter(lombok.AccessLevel.NONE)
    private boolean needsMoreTime;
    private Time desiredTime = Time.createTime();
    @Getter(lombok.AccessLevel.NONE)
    private boolean useACA;
    @Getter(lombok.AccessLevel.NONE)
    private boolean useTP;
    @Getter(lombok.AccessLevel.NONE)
    private boolean isSimultaneous12and7;
    @Getter(lombok.AccessLevel.NONE)
    private boolean isTimeConstrained;
    /** A PerformanceParametersTTimingConstraintsTypeType value as a string, or null. */
    private String timingConstraintsType;
    private int visitConstraintCount;
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final List<MonitoringConstraint> monitoringConstraints = new ArrayList<>();

    /** @return the visits a multiple-visits time constraint asks for, at least one; one otherwise */
    public int getNumberOfVisits() {
        // The type is compared as the enum's string. A count of 0 or less still gives one visit: a
        // count of 0 gives 1, and a count of 3 gives 3.
        return isTimeConstrained && PerformanceParametersTTimingConstraintsTypeType.MULTIPLEVISITS.toString().equals(timingConstraintsType)
                ? Math.max(1, visitConstraintCount) : 1;
    }

    public boolean getNeedsMoreTime() {
        return needsMoreTime;
    }

    public boolean getUseACA() {
        return useACA;
    }

    public boolean getUseTP() {
        return useTP;
    }

    /** ACA as it is really used: asked for, or the goal is stand-alone ACA. */
    public boolean gettrueUseACA() {
        // Stand-alone ACA counts only when the parent is a ScienceGoal; otherwise only useACA
        // decides.
        return useACA || getParent() instanceof ScienceGoal goal && goal.isStandAloneACA();
    }

    /** Total power as it is really used: asked for, with the 7 m array it observes alongside. */
    public boolean gettrueUseTP() {
        // TP needs ACA: useTP set without ACA in use gives false.
        return useTP && gettrueUseACA();
    }

    public boolean getIsSimultaneous12and7() {
        return isSimultaneous12and7;
    }

    public boolean isSimultaneous12and7Observation() {
        return isSimultaneous12and7;
    }

    /** The goal's representative frequency as observed, in the sky. */
    public Frequency getRepresentativeFrequency() {
        // The parent must be a ScienceGoal. Any other parent throws ClassCastException, and having
        // no parent throws NullPointerException.
        return ((ScienceGoal) getParent()).getRepresentativeFrequencyInSky();
    }

    public boolean getIsTimeConstrained() {
        return isTimeConstrained;
    }

    public MonitoringConstraint[] getMonitoringConstraint() {
        return monitoringConstraints.toArray(new MonitoringConstraint[0]);
    }

    public void addMonitoringConstraint(MonitoringConstraint monitoringConstraint) {
        monitoringConstraints.add(adopt(monitoringConstraint));
    }

    public UserSensitivity getDesiredACASensitivity() {
        // Each ACA and TP sensitivity falls back to the 12 m one, which may itself be null.
        return desiredACASensitivity != null ? desiredACASensitivity : desiredSensitivity;
    }

    public UserSensitivity getDesiredTPSensitivity() {
        return desiredTPSensitivity != null ? desiredTPSensitivity : desiredSensitivity;
    }

    /**
     * The sensitivity asked at the finest resolution, the desired angular resolution.
     *
     * @throws InvalidObsProgramParametersException when no positive sensitivity is set
     */
    public UserSensitivity getSensitivityForFinestAR() throws InvalidObsProgramParametersException {
        // A zero or negative sensitivity is treated the same as an unset one.
        if (desiredSensitivity == null || desiredSensitivity.getContent() <= 0) {
            throw new InvalidObsProgramParametersException("No positive desired sensitivity is set");
        }
        return desiredSensitivity;
    }

    /**
     * The bandwidth the sensitivity is asked in, after the measure: the user's width, the sum of
     * the goal's window bandwidths, or the bandwidth of its representative window. A spectral scan
     * counts the windows of one tuning.
     */
    public Frequency getSensitivityFrequencyWidth() {
        if (DESIREDSENSITIVITYFREQUENCYMEASURE_USER.equals(desiredSensitivityFrequencyMeasure)) {
            return desiredSensitivityReferenceFrequencyWidth.deepCopy();
        }
        // Every measure other than the user one needs a ScienceGoal parent with a spectral set-up.
        SpectralSetupParameters ssp = ((ScienceGoal) getParent()).getSpectralSetupParameters();
        boolean aggregate = DESIREDSENSITIVITYFREQUENCYMEASURE_AGGREGATE.equals(desiredSensitivityFrequencyMeasure);
        if (ssp.isSpectralScan()) {
            // In a scan, all windows of a tuning share one bandwidth. The aggregate measure
            // multiplies it by the windows per tuning; the representative measure takes one
            // window.
            return ssp.getSpectralScan().getBandWidth().multiply(aggregate ? SpectralScan.WINDOWS_PER_TUNING : 1);
        }
        ScienceSpectralWindow[] windows = ssp.getScienceSpectralWindow();
        if (aggregate) {
            // Sums in GHz: for example, four 1.875 GHz windows give 7.5 GHz.
            return Frequency.createFrequencyGHZ(Stream.of(windows).mapToDouble(w -> w.getBandWidth().getContentInGHz()).sum());
        }
        // Without a representative window, the first window is used. Because windows[0] is
        // evaluated before the search, an empty window list throws ArrayIndexOutOfBoundsException.
        return Stream.of(windows).filter(ScienceSpectralWindow::isRepresentativeWindow).findFirst()
                .orElse(windows[0]).getBandWidth().deepCopy();
    }
}
