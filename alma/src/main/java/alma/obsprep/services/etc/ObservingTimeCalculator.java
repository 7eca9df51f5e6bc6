/*
 * Estimates observing time for one ALMA science goal. It generates scheduling blocks (SBs) for the
 * goal and sums on-source integration, subscan and per-execution overheads, calibration scans,
 * atmospheric calibrations and slews. Most public time methods go through getTotalRequestedTime.
 * For interferometric arrays that method adds the SB science integration time to getOverheadTimes,
 * whose calibration figures come from getCalibrationExecutionTimeStats. That stats method rebuilds
 * per-instance state that later getters and the compact-array estimate read: group-one time,
 * calibration overheads, slew totals and a per-CalType summary. Generated SBs and finished time
 * results are kept in static JCS caches keyed on the goal's cache hash, and static helpers
 * estimate a single SB's execution time.
 */
package alma.obsprep.services.etc;

import alma.entity.xmlbinding.obsproject.types.PerformanceParametersTTimingConstraintsTypeType;
import alma.hla.runtime.obsprep.util.Log;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.observatorycharacteristics.policies.AlmaPolicies;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.CalibrationSetupParameters;
import alma.obsprep.bo.obsproject.MonitoringConstraint;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.SpectralScan;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.obsproject.UnableToFindSolutionException;
import alma.obsprep.bo.schedblock.CalibratorParameters;
import alma.obsprep.bo.schedblock.DGCReferenceCalParameters;
import alma.obsprep.bo.schedblock.DGCScienceCalParameters;
import alma.obsprep.bo.schedblock.ObservingGroup;
import alma.obsprep.bo.schedblock.OrderedTarget;
import alma.obsprep.bo.schedblock.PhaseCalParameters;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.bo.schedblock.data.OrderedTargetData;
import alma.obsprep.services.calibration.AmplitudeCalObs;
import alma.obsprep.services.calibration.AtmosphericCalObs;
import alma.obsprep.services.calibration.BandpassCalObs;
import alma.obsprep.services.calibration.CalObs;
import alma.obsprep.services.calibration.CalObsProperties;
import alma.obsprep.services.calibration.CalType;
import alma.obsprep.services.calibration.CheckSourceCalObs;
import alma.obsprep.services.calibration.DGCReferenceCalObs;
import alma.obsprep.services.calibration.DGCScienceCalObs;
import alma.obsprep.services.calibration.DelayCalObs;
import alma.obsprep.services.calibration.PhaseCalObs;
import alma.obsprep.services.calibration.PointingCalObs;
import alma.obsprep.services.calibration.PolarizationCalObs;
import alma.obsprep.services.calibration.SBTimeEstimateHelper;
import alma.obsprep.services.calibration.SidebandRatioCalObs;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.ConfigurationHelper;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.experts.InvalidFrequencyException;
import alma.obsprep.services.experts.RequiredConfigurations;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.ScienceGoalSchedBlockGenerator;
import alma.obsprep.services.generator.refactored.ShadowingExpert;
import alma.obsprep.services.generator.refactored.intermediatetarget.CheckSourceIntermediateTarget;
import alma.obsprep.services.generator.refactored.obsparams.AtmosphericTimer;
import alma.obsprep.util.MiscUtils;
import alma.valuetypes.DataRate;
import alma.valuetypes.Frequency;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.StorageVolume;
import alma.valuetypes.Time;
import alma.valuetypes.UserSensitivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.jcs3.JCS;
import org.apache.commons.jcs3.access.CacheAccess;

/**
 * Calculates various elements to do with observing times.
 *
 */
public class ObservingTimeCalculator extends ETCTimeCalculator implements ObservingTimeCalculatorInterface, Phase1DataRateCalculatorInterface {

    /**
     * Read once when the instance is created, so a later change of logger level does not switch on
     * or off the fine messages guarded by this flag in this calculator. Several blocks test
     * logger.fine() directly instead and do follow the current level.
     */
    private final boolean isLogging = Log.logger(ObservingTimeCalculator.class).fine();
    /**
     * Fixed pointing calibration length, 2 × 60 = 120 s. getPointingCalibration gives it to every
     * pointing CalObs as the suggested default integration time, so each pointing calibration
     * counted in a group costs this much scan time.
     */
    static final int POINTING_CAL_EXECUTION_TIME_S = 2 * 60;
    /**
     * Static, so every calculator in the JVM shares the generated SB trees. The key is
     * MiscUtils.getCacheHashcode(false, goal), which means two calculators for goals with the same
     * hash get the same ObsUnitSet object back from generateSBs.
     */
    private static CacheAccess<Integer, ObsUnitSet> sbOutputCache = JCS.getInstance("obsUnitSetCache");
    /**
     * Static cache of getTotalTimeForScienceGoal results. The key is the method's four flags plus
     * the goal hash. Each entry also holds copies of OG1ExecutionTime, overheadTimeCalObs and the
     * slew total, so a hit can hand those back to the calculator along with the time.
     */
    private static CacheAccess<Integer, TimeDataCache> scienceGoalTimeCache = JCS.getInstance("scienceGoalTimeCache");

    /**
     * Same scheme for the four-argument getTotalRequestedTime: the key is the array, the three
     * flags and the goal hash. Unlike the goal-time cache, a hit is only used once this instance
     * already holds a calibration summary.
     */
    private static CacheAccess<Integer, TimeDataCache> requestedTimeCache = JCS.getInstance("requestedTimeCache");
    private static CacheAccess<Integer, Time> calibrationTimeFromSBCache = JCS.getInstance("calibrationTimeFromSBCache");

    /**
     * When true, the calculator never generates SBs and works on the ObsUnitSet handed to the
     * Builder. The Builder-based constructor refuses this mode when no ObsUnitSet was given, and
     * generateSBs checks again before returning it.
     */
    private boolean isNoSBGenerationToBePerformed = false;


    /**
     * Checked failure raised by getTotalTimeForScienceGoal. Both constructors are private, so only
     * this class creates it, either with a validation message or wrapping a lower-level exception
     * such as InvalidObsProgramParametersException.
     */
    public static class UnableToCalculateTimeEstimateException extends Exception {
        private static final long serialVersionUID = -1772549598515572045L;

        private UnableToCalculateTimeEstimateException(String message) {
            super(message);
        }

        private UnableToCalculateTimeEstimateException(Exception e) {
            super(e);
        }
    }

    /**
     * Components that getOverheadTimes can add. An empty set makes it return zero at once.
     * calculateInterferometricTotalTime passes all four when overheads are wanted, otherwise only
     * CALIBRATIONEXECTIMES.
     */
    public enum CalibrationOverheads {
        CALIBRATIONEXECTIMES,
        ONSOURCEOVERHEADS,
        CALIBRATIONOVERHEADS,
        CALIBRATIONSLEWTIME;
    }

    /**
     * Calibrator-group time for the first SB. getCalibrationExecutionTimeStats builds it up and
     * then pads it with 5 min and two phase-cal scans. getTimeForSecond12mCompactArray uses it as
     * a lower bound for the compact estimate. Each stats run zeroes it in place before
     * accumulating.
     */
    private Time OG1ExecutionTime = Time.createTimeSec(0);

    /**
     * Latency per science subscan. Both getOnSourceOverheadsTime variants charge 1.5 s for each
     * subscan counted from the integration time and subscan duration.
     */
    static final Time SUBSCAN_LATENCY = Time.createTimeSec(1.5);
    /**
     * Latency per calibration scan: 10 s once per execution for calibrator-group calibrations,
     * twice (20 s) for calibrations in other groups. For the first SB it is also added to
     * OG1ExecutionTime.
     */
    static final Time SCAN_LATENCY = Time.createTimeSec(10);
    /**
     * Fixed 100 s charged for each SB execution. The instance overhead method charges it once per
     * execution; the static single-SB variant charges it once.
     */
    static final Time SB_EXEC_OVERHEAD = Time.createTimeSec(100);
    
    /**
     * Running total of calibration scan latencies. Each getCalibrationExecutionTimeStats run
     * resets it and rebuilds it, long-baseline extra phase cals add to it, and
     * getOverheadTimeForCalObs hands out a copy.
     */
    private Time overheadTimeCalObs = Time.createTimeSec(0);
    /**
     * Time and execution counts per CalType from the latest stats run. A LinkedHashMap keeps
     * insertion order, so iteration follows the order in which calibration types were first met.
     * getTotalRequestedTime also uses its emptiness to decide whether a cached result may be used.
     */
    private final Map<CalType, TimeSummary> calibrationSummaryTimeEstimates = new LinkedHashMap<>();

    /**
     * Contains the useful, simple calculations as well as the gateway methods
     * for calculating total Phase 1 correlator bandwidth.
     *
     * Uses generated SBs as the rules are quite complex.
     *
     */
    private Phase1DataRateCalculator phase1DataRateCalculator;

    /**
     * Ratio of a Gaussian's full width at half maximum to its standard deviation, 2√(2 ln 2) ≈
     * 2.3548. The constructors set sigma to beamsizeFactor / FWHM, so the default 1.13 gives about
     * 0.48.
     */
    private static final double FWHM = 2 * Math.sqrt(2 * Math.log(2));

    // TODO This looks like a potential Spring-bean somewhere - it is
    // definitely something that should be configured via the CDB in OSO SB
    static final Time ATM_CAL_TIME = CalObsProperties.getInstance().getAtmosphericCalTime();

    
    /**
     * Sum of calibration slew times. It gets two one-way motions per counted calibration
     * execution, plus extra phase-cal slews for long-baseline goals. It is zeroed at the start of
     * each stats run and read through getCalibrationSlewTimes.
     */
    private Time totalCalibrationSlewTimes = Time.createTime();


    /**
     * This is intended to allow "sparse"
     * construction like: <code>Builder().scienceGoal(scienceGoal).build();</code>
     */
    public static class Builder {
        /**
         * Goal the calculator will work on; it stays null unless set, and build() passes it
         * straight to the constructor.
         */
        private ScienceGoal scienceGoal;
        

        /**
         * Zero means not set: the Builder-based constructor then uses the default 1.13 in place of
         * this value before deriving sigma.
         */
        private double beamsizeFactor = 0.0;
        private ObsUnitSet obsUnitSet;
        /**
         * Turning this on also requires obsUnitSet, otherwise build() fails with a
         * NullPointerException from the constructor.
         */
        private boolean noSBGeneration = false;

        public Builder() {

        }

        public Builder scienceGoal(ScienceGoal scienceGoal) {
            this.scienceGoal = scienceGoal;
            return this;
        }

        public Builder noSBGeneration(boolean noSBGeneration) {
            this.noSBGeneration = noSBGeneration;
            return this;
        }

        public Builder beamsizeFactor(double beamsizeFactor) {
            this.beamsizeFactor = beamsizeFactor;
            return this;
        }

        public Builder obsUnitSet(ObsUnitSet obsUnitSet) {
            this.obsUnitSet = obsUnitSet;
            return this;
        }

        /**
         * Each call creates a new calculator from the Builder's current values, so one Builder can
         * produce several calculators.
         */
        public ObservingTimeCalculator build() {
            return new ObservingTimeCalculator(this);
        }
    }

    /**
     * Counts the configurations needed for the array. The 7-m array always needs one. Any other
     * array needs one, plus a second when the recommended 12-m configurations include a compact
     * one, so the result is 1 or 2. The representative sky frequency is deep-copied before it is
     * passed on, and configuration errors are rethrown as InvalidObsProgramParametersException.
     */
    public int getNumberOfAntennaConfigurations(@NonNull RequestedArray array) throws InvalidObsProgramParametersException {
        int numberOfConfigurations = 1;

        if (RequestedArray.SEVEN_M.equals(array)) {
            return 1;
        }

        Frequency frequency = this.scienceGoal.getRepresentativeFrequencyInSky().deepCopy();
        RequiredConfigurations recommended12mConfigurations;
        try {
            recommended12mConfigurations = ConfigurationHelper.getRecommended12mConfigurations(this.scienceGoal, frequency);
        } catch (InvalidConfigurationParametersException e) {
            throw new InvalidObsProgramParametersException(e);
        }

        if (recommended12mConfigurations.has12mCompactConfiguration()) {
            numberOfConfigurations++;
        }

        return numberOfConfigurations;
    }

    /**
     * Convenience overload that always skips time constraints; callers that want visit multipliers
     * use the three-argument form.
     */
    @Override
    public Time getTimeForSecond12mCompactArray(@NonNull Time timeFor12mExtendedArray, boolean adjustForPolarization)
            throws InvalidObsProgramParametersException {
        return getTimeForSecond12mCompactArray(timeFor12mExtendedArray, adjustForPolarization, true);
    }
	
    /**
     * Scales the extended-array time, or the override time when needsMoreTime is set, by the
     * compact multiplier and the shadowing factor. Example: 2 h × 0.5 × 1.1 gives 1.1 h. If
     * OG1ExecutionTime were 1.5 h and no override applied, the result would be raised to 1.5 h.
     * Polarization adjustment and time constraints are applied last, each only on request.
     */
    @Override
    public Time getTimeForSecond12mCompactArray(@NonNull Time timeFor12mExtendedArray, 
                                                boolean adjustForPolarization,
                                                boolean skipTimeConstraints)
                                                throws InvalidObsProgramParametersException {
        // For VLBI projects, this is not applicable
        try {
            // VLBI and phased-array goals get no compact-array time, so zero is returned before
            // any other calculation or check.
            if (scienceGoal.getObsProposal().isVLBIorPhasedArray()) {
                return Time.createTime();
            }
        } catch (UnknownEntityException e) {
          throw new InvalidObsProgramParametersException(e);
        }
        // Its result is discarded. The call runs the sensitivity checks and the requested-time
        // calculation for the 12-m array, which refreshes OG1ExecutionTime before it is used as a
        // lower bound further down.
        getTotalRequestedTime(Array.ARRAY_12M);

        double shadowingFactor = 1.0;

        // A failure to determine the shadowing factor is only logged
        try {
            // A failure only logs a warning and keeps the factor at 1.0, so the estimate goes on
            // unscaled instead of failing.
            shadowingFactor = ShadowingExpert.getShadowingFactor(scienceGoal, RequestedArray.TWELVE_M);
        } catch (InvalidObsProgramParametersException | InvalidConfigurationParametersException e) {
            Log.logger(ObservingTimeCalculator.class).warning("Unable to calculate the shadowingFactor " + e.getMessage());
        }

        double arrayTimeMultiplier = Configuration.getArrayTimeMultiplier(Configuration.MultiplierEnumType.COMPACT12M, scienceGoal);
        
        // A zero multiplier means the goal needs no compact configuration. Zero is returned
        // without applying the OG1ExecutionTime lower bound.
        if (arrayTimeMultiplier == 0) {
            return Time.createTimeSec(0);
        }
        PerformanceParameters performanceParameters = scienceGoal.getPerformanceParameters();

        // TODO remove this constraint
        if (performanceParameters.getIsSimultaneous12and7()) {
            // Simultaneous 12-m and 7-m observing gives no separate compact time, so zero is
            // returned here as well.
            return Time.createTimeSec(0);
        }

        boolean needsMoreTime = performanceParameters.getNeedsMoreTime();
        // An override flag without a desired time cannot be scaled, so it is rejected rather than
        // treated as zero.
        if (needsMoreTime && performanceParameters.getDesiredTime() == null) {
            throw new InvalidObsProgramParametersException("Time override time has not been defined but requested");
        }

       Time calculatedTime = (needsMoreTime) ? performanceParameters.getDesiredTime().deepCopy()
                                                : timeFor12mExtendedArray.deepCopy();

       calculatedTime = calculatedTime.multiply(arrayTimeMultiplier).multiply(shadowingFactor);

        // The lower bound applies only without an override time. A compact estimate shorter than
        // the group-one calibration time is raised to that time, so the compact array is never
        // charged less than its calibrator group needs.
        if (calculatedTime.isLessThan(OG1ExecutionTime) && !needsMoreTime) {
            if (adjustForPolarization) {
                return (skipTimeConstraints) ? adjustForFullPolarization(OG1ExecutionTime) 
                                             : factorInTimeConstrainedObserving(adjustForFullPolarization(OG1ExecutionTime), Array.ARRAY_12M);
            } else {
                return (skipTimeConstraints) ? OG1ExecutionTime.deepCopy() : factorInTimeConstrainedObserving(OG1ExecutionTime, Array.ARRAY_12M);
            }
        }
        if (adjustForPolarization) {
            return (skipTimeConstraints) ? adjustForFullPolarization(calculatedTime)
                                         : factorInTimeConstrainedObserving(adjustForFullPolarization(calculatedTime), Array.ARRAY_12M);
        } else {
            return (skipTimeConstraints) ? calculatedTime : factorInTimeConstrainedObserving(calculatedTime, Array.ARRAY_12M);
        }
    }

    /**
     * Gets the requested time for all of the configurations that need to be visited to cover all of the requested
     * information. This will return the time covering the Total Power case too.
     *
     * @return integration time in the correct units
     */
    @Override
    public Time getRequestedTimeForAllConfigurations(@NonNull Array array, boolean includeOverheads) throws InvalidObsProgramParametersException {
        // For the 12-m array, the extended time is the override time (not for solar goals) or the
        // first-visit requested time without compact scaling. The compact time is derived from it;
        // both are polarization-adjusted and summed, and constraints apply once to the sum.
        // Example: 3 h + 0.9 h = 3.9 h, or 11.7 h with three visits. Other arrays use their
        // first-visit requested time with constraints applied.
        PerformanceParameters performanceParameters = scienceGoal.getPerformanceParameters();

               boolean isSolarScienceGoal = false;
               try {
                isSolarScienceGoal = scienceGoal.isSolarScienceGoal();
            } catch (UnknownEntityException e) {
                throw new InvalidObsProgramParametersException(e);
            }

        if (array.equals(Array.ARRAY_12M)) {
            Time calculatedTime = (performanceParameters.getNeedsMoreTime() &&
                    !isSolarScienceGoal) ? performanceParameters.getDesiredTime().deepCopy() :
                                                                        getTotalRequestedTime(Array.ARRAY_12M, true, false, includeOverheads);

            // Constraints are skipped here so that the visit multiplier is applied only once, to
            // the sum below. Adjusting polarization again below leaves an already-raised value
            // unchanged, since it then equals the minimum.
            Time compactTime = getTimeForSecond12mCompactArray(calculatedTime, true, true);


            return factorInTimeConstrainedObserving(adjustForFullPolarization(calculatedTime).plus(adjustForFullPolarization(compactTime)), array);
        }

        return factorInTimeConstrainedObserving(getTotalRequestedTime(array, true, false, includeOverheads), array);
    }

    /**
     * Raises a positive requested time to the minimum polarisation SB time for full polarisation goals.
     */

    @Override
    public Time adjustForFullPolarization(@NonNull Time requestedTime) {
        // A zero time stays zero, so an array with no time is not raised to the minimum. If the
        // minimum were 3 h, a 1 h full-polarisation request would become 3 h and a 4 h one would
        // stay 4 h. Goals that are not full polarisation come back unchanged, and the result is
        // always a copy.
        Time minimumTimeForPolarisationSB = AlmaPolicies.getInstance().getMinTimeForPolarisationSB();

        if (requestedTime.isGreaterThan(Time.createTimeSec(0)) && 
            scienceGoal.getSpectralSetupParameters().isFullPolarisation() && 
            requestedTime.isLessThan(minimumTimeForPolarisationSB)) {
            return minimumTimeForPolarisationSB.deepCopy();
        }
        return requestedTime.deepCopy();
    }

    /**
     * Gets the total time in the target frame. This is the theoretical on source time - i.e. the Execution
     * Time without any of the 'subsidiary' overheads such as calibration observations, subscan overheads, session
     * overheads, etc.This is the theoretical on source time, that is can be computed for this SG.
     */
    @Override
    public Time getTheoreticalOnSourceTimeForArray(@NonNull Array array) throws InvalidObsProgramParametersException {
        // Uses the override time when requested. Otherwise it uses the first-visit on-source time
        // from getTotalOnSourceTime, which already includes the per-SB minimum. Time constraints
        // are then applied.
        PerformanceParameters performanceParameters = scienceGoal.getPerformanceParameters();

        Time timeForArray = (performanceParameters.getNeedsMoreTime()) ? performanceParameters.getDesiredTime().deepCopy()
                : getTotalOnSourceTime(array, true);

   return factorInTimeConstrainedObserving(timeForArray, array);

    }
	
    /**
     * Applies the goal's timing constraints. Multiple visits multiply the time by the visit count:
     * 2 h with 3 visits gives 6 h. Continuous monitoring replaces the time by the sum of all
     * monitoring lengths, each polarization-adjusted, so two 30 min windows give 1 h whatever the
     * input was. Without constraints, a copy of the input is returned.
     */
    private Time factorInTimeConstrainedObserving(@NonNull Time userRequestedTime, @NonNull Array array) {
        Time timeUsed = userRequestedTime.deepCopy();

        PerformanceParameters performanceParameters = this.scienceGoal.getPerformanceParameters();

        int durationMultiplier = 1;
        int numberOfMonitoringLocations = 0;

        Time monitoringTotalTime = Time.createTimeSec(0);



        if (performanceParameters.getIsTimeConstrained()) {
            if (performanceParameters.getTimingConstraintsType() != null) {
                // The stored constraint type is a string, so it is compared with the string form
                // of the enum constants. Any other type leaves both the multiplier and the
                // monitoring total unused.
                if (performanceParameters.getTimingConstraintsType().equals(PerformanceParametersTTimingConstraintsTypeType.MULTIPLEVISITS.toString())) {
                    durationMultiplier = performanceParameters.getVisitConstraintCount();
                } else if (performanceParameters.getTimingConstraintsType().equals(PerformanceParametersTTimingConstraintsTypeType.CONTINUOUSMONITORING.toString())) {
	                for (MonitoringConstraint currentConstraint : performanceParameters.getMonitoringConstraint()) {
	                    monitoringTotalTime.aggregate(adjustForFullPolarization(currentConstraint.getMonitoringLength()));
	                }

	                numberOfMonitoringLocations = performanceParameters.getMonitoringConstraint().length;
                }
            }
        }


        // A visit count of 0 or 1 leaves the time as it was. A monitoring list with no entries
        // also leaves it unchanged rather than giving zero.
        if (durationMultiplier > 1) {
            timeUsed = timeUsed.multiply(durationMultiplier);
        } else if (numberOfMonitoringLocations > 0) {
            timeUsed = monitoringTotalTime;
        }

        return timeUsed;
    }

    /**
     * Uses the default beam size factor 1.13, then makes target 0 the key target. A goal without
     * targets raises IndexOutOfBoundsException, which is ignored so the calculator is still built.
     * The data-rate calculator is then created again after that step.
     */
    public ObservingTimeCalculator(ScienceGoal scienceGoal) {
        this(scienceGoal, 1.13);

        // set key target
        try {
            scienceGoal.setKeyTargetParameters(0);
        } catch (IndexOutOfBoundsException e) {
            // Swallow any index bounds exception
        }

        this.phase1DataRateCalculator = new Phase1DataRateCalculator(this, scienceGoal);
    }

    /**
     * Copies the Builder's settings. A zero beamsizeFactor selects 1.13, and sigma is derived only
     * after the factor is settled. Turning on no-SB-generation without an ObsUnitSet fails here
     * rather than at first use.
     */
    public ObservingTimeCalculator(@NonNull Builder builder) {
        this.scienceGoal = builder.scienceGoal;
        this.obsUnitSet = builder.obsUnitSet;

        
        this.isNoSBGenerationToBePerformed = builder.noSBGeneration;
        
        if (this.isNoSBGenerationToBePerformed && this.obsUnitSet == null) {
            throw new NullPointerException("obsUnitSet must not be null if no SB generation is requested");
        }

        
        if (builder.beamsizeFactor != 0) {
            this.beamsizeFactor = builder.beamsizeFactor;
        } else {
            this.beamsizeFactor = 1.13;
        }

        this.sigma = this.beamsizeFactor / FWHM;

        this.phase1DataRateCalculator = new Phase1DataRateCalculator(this, builder.scienceGoal);
    }

    /**
     * Package-level constructor chained from the public one. It leaves obsUnitSet null, so the
     * first call that needs SBs either generates them or takes them from the cache.
     */
    ObservingTimeCalculator(@NonNull ScienceGoal scienceGoal, double beamsizeFactor) {
        this.obsUnitSet = null;
        this.scienceGoal = scienceGoal;
        this.beamsizeFactor = beamsizeFactor;
        this.sigma = beamsizeFactor / FWHM;

        this.phase1DataRateCalculator = new Phase1DataRateCalculator(this, scienceGoal);
    }

    /**
     * Generate the SBs for the SG
     *
     * @return an ObsUnitSet containing all of the SBs generated for this goal
     */
    @Override
    public ObsUnitSet generateSBs(@NonNull ScienceGoal scienceGoal) throws InvalidObsProgramParametersException {
        // In no-generation mode the supplied ObsUnitSet is returned as is, and the goal passed in
        // is not consulted.
        if (this.isNoSBGenerationToBePerformed) {
            if (this.obsUnitSet == null) {
                throw new NullPointerException("Illegal argument. The argument cannot be null: obsUnitSet");
            }

            return this.obsUnitSet;
        }

        // The key is built from the goal passed in, not from this.scienceGoal. A hit replaces
        // this.obsUnitSet with the cached tree shared by other calculators.
        Integer cacheHashcode = MiscUtils.getCacheHashcode(false, scienceGoal);
        this.obsUnitSet  = sbOutputCache.get(cacheHashcode);
        
        if (this.obsUnitSet != null) {
            if (isLogging) {
                logger.fine("Using cached SBs");
            }
            return this.obsUnitSet;
        } else {
            if (isLogging) {
                logger.fine("Cache miss - generating SBs");
                logger.fine("Generating SBs for " + System.identityHashCode(this));
            }
        }

        // A fresh ObsUnitSet is created and handed to the generator, which fills it. The field
        // and, after success, the cache both refer to that same object.
        this.obsUnitSet = ObsUnitSet.createObsUnitSet();
        ScienceGoalSchedBlockGenerator generator = new ScienceGoalSchedBlockGenerator(scienceGoal, this.obsUnitSet, false);

        try {
            generator.generate();
        } catch (WizardSBGenerationException e) {
            logger.warning("Unable to create SBs in OTC: " + e.getMessage());
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            logger.warning(stringWriter.toString());
            throw new InvalidObsProgramParametersException(e);
        }

        // Debug-only summary of the generated SBs. Entity lookup failures here are ignored, so
        // this logging never makes SB generation fail.
        if (logger.fine()) {
            try {
                int number12m = 0;
                logger.fine("SBs generated for " + System.identityHashCode(this));
                logger.fine("No of sched-blocks created : " + this.obsUnitSet.findSchedBlocks().size());

                for (SchedBlock block: this.obsUnitSet.findSchedBlocks()) {
                    if (block.is12mExtendedArraySB()) {
                        number12m++;
                        logger.fine("12m schedblock executed : " + block.getSchedBlockControl().getExecutionCount() + " times");
                    }
                }

                logger.fine("Total number of 12m sched blocks : " + number12m + "\n---------------------");
            } catch (UnknownEntityException e) {
                // Swallowing the exception as this is mainly used for debugging
            }
        }

        sbOutputCache.put(cacheHashcode, this.obsUnitSet);
        return this.obsUnitSet;
    }

    @Override
    public Time getOnSourceOverheadsTime(boolean isForFirstVisitOnly, @NonNull Array array)
                                         throws InvalidObsProgramParametersException {
        // Counts science subscans and SB executions over the array's SBs and returns 1.5 s per
        // subscan plus 100 s per execution. Example: one SB run twice with 300 s of integration in
        // 30 s subscans gives ceil(600/30) = 20 subscans, so 30 s, plus 2 × 100 s, for 230 s. With
        // isForFirstVisitOnly, only the first matching SB counts.
        int totalSubscanCount = 0;
        int totalNoOfSBexecs = 0;

        // Makes sure obsUnitSet holds the goal's SBs, generated or cached, before it is walked
        // below.
        generateSBs(this.scienceGoal);

        Time onSourceTime = Time.createTimeSec(0);

        try {

            for (SchedBlock schedBlock : this.obsUnitSet.findSchedBlocks()) {
                // TODO Make 12m compact like other arrays
                switch (array) {
                    case ARRAY_7M:
                        if (!schedBlock.isACA7mArraySB()) {
                            continue;
                        }

                        break;
                    case ARRAY_12M:
                        if (!schedBlock.is12mExtendedArraySB()) {
                            continue;
                        }

                        break;

                    // Total power and any other array are rejected with an unchecked exception,
                    // since only 7-m and extended 12-m SBs are counted here.
                    default:
                        throw new IllegalArgumentException("Can only deal with the ACA 7-m and the 12-m array types");
                }

                int noOfSBexecutions = schedBlock.getSchedBlockControl().getExecutionCount();

                totalNoOfSBexecs += noOfSBexecutions;

                for (ObservingGroup observingGroup : schedBlock.getObservingGroup()) {

                    SBTimeEstimateHelper.GroupType groupType;

                    try {
                        groupType = SBTimeEstimateHelper.getGroupType(observingGroup.getName());
                    } catch (SBTimeEstimateHelper.UnknownObservingGroupTypeException e) {
                        throw new InvalidObsProgramParametersException(e);
                    }
                    if (groupType.equals(SBTimeEstimateHelper.GroupType.SCIENCE)) {
                        OrderedTarget[] orderedTargets = observingGroup.getOrderedTarget();

                        for (OrderedTarget orderedTarget : orderedTargets) {
                            ScienceParameters[] scienceParametersList = orderedTarget.getTarget().getScienceParametersList();

                            for (ScienceParameters scienceParameters : scienceParametersList) {
                                double subscanDuration = scienceParameters.getSubScanDuration().getContentInDefaultUnits();
                                int executionCount = schedBlock.getSchedBlockControl().getExecutionCount();

                                // Subscans are counted over all executions at once, so the ceiling
                                // is taken once per parameter set rather than once per execution.
                                int subScanCount = (int) Math.ceil(scienceParameters.getIntegrationTime().
                                                                                            multiply(executionCount).divide(subscanDuration).getContent());

                                totalSubscanCount += subScanCount;

                                // The summed on-source time is only used for the fine-level log
                                // below; the result contains overheads only.
                                onSourceTime.aggregate(((IntTimeSource) scienceParameters.getIntegrationTime().multiply(executionCount)).getTime());

                            }
                        }
                    }
                }

                // SBs filtered out above continue before this point, so the break follows the
                // first SB that matched the array.
                if (isForFirstVisitOnly) {
                    break;
                }
            }
        } catch (UnknownEntityException e) {
            throw new InvalidObsProgramParametersException(e);
        }

        if (isLogging) {
            logger.fine("Total subscan latency overhead time : " + SUBSCAN_LATENCY.multiply(totalSubscanCount));
            logger.fine("Total SB exec overheads : " + SB_EXEC_OVERHEAD.multiply(totalNoOfSBexecs));
            logger.fine("Total onsource overheads : " + SUBSCAN_LATENCY.multiply(totalSubscanCount).plus(SB_EXEC_OVERHEAD.multiply(totalNoOfSBexecs)));

            logger.fine("Total on source time is : " + onSourceTime);
        }

       return SUBSCAN_LATENCY.multiply(totalSubscanCount).plus(SB_EXEC_OVERHEAD.multiply(totalNoOfSBexecs));
    }

    /**
     * Get the executed time for a single pointing, which is an essential part of execution.
     * This tends to be much bigger than one thinks. Arguably the "real" ALMA World.
     * Does <em>not</em> work for Total Power case.
     */

    private Time getTotalOnSourceTimeForTarget(@NonNull Array array, @NonNull TargetParameters tp, boolean isFirstVisitOnly)
                                               throws InvalidObsProgramParametersException {
        // Total-power targets use the 7-m pointing count. The pointing count is truncated to an
        // int before multiplying, so 3 pointings at a single-point time of 4 min give 12 min.
        double numberOfPointings = tp.getNumberOfPointings((array.equals(Array.ARRAY_12M)) ? array : Array.ARRAY_7M);

        return getSinglePointOnSourceTime(array, tp, isFirstVisitOnly).multiply((int) numberOfPointings);
    }



    /**
     * This returns the science integration time only for all sb's in the chosen array.
     * If isFirstVisitOnly is forced then just the first OUS covering the first visit
     * is considered, otherwise it will go through all SBs created.
     *
     * @param isForFirstVisitOnly restrict to the first visit only
     * @param array               array in use - 7m, 12m or TP
     * @return Time instance containing science integration time
     */

    public Time getTotalArraySBScienceIntegrationTime(boolean isForFirstVisitOnly, @NonNull Array array)
            throws InvalidObsProgramParametersException, UnknownEntityException {
        // Starts at zero and adds, for each matching SB, every science target's first integration
        // time multiplied by that SB's execution count. For example, two 10 min targets in an SB
        // run 3 times give 60 min, returned as 3600 s.
        Time totalScienceTime = Time.createTime(0, Time.UNIT_MIN);

        generateSBs(this.scienceGoal);

   ObsUnitSet schedBlocksUnitSet = this.obsUnitSet;

        // First-visit mode looks only at the first child ObsUnitSet of the generated tree. In
        // no-generation mode the supplied set is always used whole.
        if (isForFirstVisitOnly && !this.isNoSBGenerationToBePerformed) {
            // TODO Rewrite in MOUS/SB world
            // TODO Find/introduce helper for MOUS level
            if (this.obsUnitSet.getObsUnitSetCount() == 0) {
                throw new InvalidObsProgramParametersException("Unable to locate the OUS containing the first visit");
            }

            schedBlocksUnitSet = this.obsUnitSet.getObsUnitSet(0);
        }

        if (isLogging) {
            logger.fine("Number of schedblocks found in OUS : " + schedBlocksUnitSet.findSchedBlocks().size());
        }

        // For ARRAY_12M only extended-array SBs count, so a compact 12-m SB never adds science
        // time here. ARRAY_TP counts total power science SBs.
        for (SchedBlock schedBlock : schedBlocksUnitSet.findSchedBlocks()) {
      switch (array) {
        case ARRAY_7M:
          if (!schedBlock.isACA7mArraySB()) {
          continue;
          }

          break;
        case ARRAY_12M:
          if (!schedBlock.is12mExtendedArraySB()) {
          continue;
          }

          break;
        case ARRAY_TP:
          if (!schedBlock.isTotalPowerScienceSB()) {
            continue;
          }
          break;

        default:
          throw new IllegalArgumentException("Unknown array specified : " + array);
      }

            int noOfSBexecutions = schedBlock.getSchedBlockControl().getExecutionCount();

            for (Target target : schedBlock.getScienceTargets()) {
                // A science target without science parameters stops the calculation with an
                // unchecked WizardSBGenerationException.
                Time scienceTargetTime = target.getFirstScienceParameters().
                                                orElseThrow(WizardSBGenerationException::new).
                                                getIntegrationTime().getTime().multiply(noOfSBexecutions, true);

                totalScienceTime.aggregate(scienceTargetTime);
            }
        }

        return Time.createTimeSec(totalScienceTime.getSecs());
    }

    /**
     * Gets the time for all of the targets in the science goal. As several targets are given the same time, this may
     * exceed any setting as calculated by getTotalTimeForScienceGoal
     * <p/>
     * NOTE This is the mechanism for computing total time on the sky for Phase II - Sessions, Long Baselines, and all that!
     *
     * @param isForFirstVisitOnly should the on-source time be calcualted for just the first visit
     * @return the on-source time(s) in the "correct" units
     */
    @Override
    public Time getTotalOnSourceTime(@NonNull Array array, boolean isForFirstVisitOnly)
                                     throws InvalidObsProgramParametersException {
        // Sums every target's pointing-scaled single-point time and multiplies by the
        // spectral-scan tuning count. For the first visit the result is raised to the policy
        // minimum per SB. Example: two targets of 3 pointings at 4 min give 24 min, and 5 tunings
        // make 120 min.
        Time totalTime = Time.createTime(); // zero this if non-null

        TargetParameters[] tps = null;

        tps = this.scienceGoal.getTargetParameters();

        for (TargetParameters tp : tps) {
            totalTime.aggregate(getTotalOnSourceTimeForTarget(array, tp, isForFirstVisitOnly));
        }

        // Only spectral scans are multiplied. If the tuning solution cannot be found, an error is
        // raised rather than assuming one tuning.
        if (this.scienceGoal.getSpectralSetupParameters().isSpectralScan()) {
           SpectralScan.SpectralScanTunings tunings;
        
          try {
                tunings = this.scienceGoal.getSpectralSetupParameters().getSpectralScan().getTunings();
            } catch (UnableToFindSolutionException e) {
                throw new InvalidObsProgramParametersException("Cannot determine spectral scan solution", e);
            }

            totalTime = totalTime.multiply(tunings.getNumberOfTunings().intValue());
        }

        Time minimumTimeOnSourcePerSB = AlmaPolicies.getInstance().getMinTimeOnSourcePerSB();

        // The lower bound applies only to first-visit requests. It is converted to a friendly
        // unit, so the unit of the returned time may differ from that of the sum.
        if (isForFirstVisitOnly && totalTime.isLessThan(minimumTimeOnSourcePerSB)) {
            // Could add additional units as arguments here
            totalTime = minimumTimeOnSourcePerSB.convertToFriendlyUnit();
        }
        return totalTime;
    }
    
    /**
     * Gets the total requested time for the given array, after checking that the desired
     * sensitivity is positive for non-VLBI, non-solar goals
     */
    @Override
    public Time getTotalRequestedTime(@NonNull Array array) throws InvalidObsProgramParametersException {

        // Sensitivity is compared in mJy and must be strictly positive for the requested array;
        // VLBI, phased-array and solar goals skip the check. Missing entities and any null met
        // here, including a null sensitivity, surface as the one VLBI-check error. The work is
        // then delegated with firstVisitOnly false, no compact time and overheads included.
        try {
            boolean isSolarScienceGoal = scienceGoal.isSolarScienceGoal();

            if (!scienceGoal.getObsProposal().isVLBIorPhasedArray() &&
                !isSolarScienceGoal) {
                PerformanceParameters performanceParameters = scienceGoal.getPerformanceParameters();

                switch (array) {
                    case ARRAY_7M:
                        if (performanceParameters.getDesiredACASensitivity().getContentInUnits(UserSensitivity.UNIT_MJY) <= 0) {
                            throw new InvalidObsProgramParametersException("Desired sensitivity for a science goal must be a positive value");
                        }

                        break;

                    case ARRAY_12M:
                        if (performanceParameters.getDesiredSensitivity().getContentInUnits(UserSensitivity.UNIT_MJY) <= 0) {
                            throw new InvalidObsProgramParametersException("Desired sensitivity for a science goal must be a positive value");
                        }

                        break;

                    case ARRAY_TP:
                        if (performanceParameters.getDesiredTPSensitivity().getContentInUnits(UserSensitivity.UNIT_MJY) <= 0) {
                            throw new InvalidObsProgramParametersException("Desired sensitivity for a science goal must be a positive value");
                        }

                        break;
                    default:
                    	break;
                }
            }
        } catch (UnknownEntityException | NullPointerException  e) {
            Log.logger(ObservingTimeCalculator.class).warning("Unable to check that project is a VLBI project ");
            throw new InvalidObsProgramParametersException("Unable to check that project is a VLBI project ");
        }


        // Delegate
        return getTotalRequestedTime(array, false, false, true);
    }

    /**
     * Gets total overhead time based on overHeadsToInclude.
     *
     * @return Time overhead times
     * @throws InvalidObsProgramParametersException
     */
    
    @Override
    public Time getOverheadTimes(boolean isForFirstVisitOnly, @NonNull EnumSet<CalibrationOverheads> overHeadsToInclude, @NonNull Array array, @NonNull TargetParameters tp) throws InvalidObsProgramParametersException {
	// An empty selection returns before any SB generation or calibration work.
	if (overHeadsToInclude.isEmpty()) {
		return Time.createTimeSec(0);
	}
	
    // Total power overheads come from a separate calculator built around this one. Its checked
    // failures are wrapped, and the target parameters are not used on this path.
    if (array.equals(Array.ARRAY_TP)){
      
      TotalPowerObservingTimeCalculator calculator = new TotalPowerObservingTimeCalculator(scienceGoal, this);
    
    Time result = Time.createTime();
    try {
                result = calculator.getOverheadTimes(isForFirstVisitOnly, overHeadsToInclude);
            } catch (TotalPowerObservingTimeCalculator.UnableToGenerateTPTimeEstimateException | UnknownEntityException e) {
                  throw new InvalidObsProgramParametersException(e);
            }
  return result;
    
    }
    
    Time calibrationExecTime = Time.createTime(0, Time.UNIT_MIN);
    Time onSourceOverheads = Time.createTime(0, Time.UNIT_MIN);
    Time calibrationOverheadTimes = Time.createTime(0, Time.UNIT_MIN);
    Time calibrationSlewTimes = Time.createTime(0, Time.UNIT_MIN);

    // The calibration statistics run in both branches because they reset and refill
    // overheadTimeCalObs, totalCalibrationSlewTimes and OG1ExecutionTime. The CALIBRATIONOVERHEADS
    // and CALIBRATIONSLEWTIME steps below only read those fields. A SourceNeverVisibleException
    // leaves the execution time at zero.
    if (overHeadsToInclude.contains(CalibrationOverheads.CALIBRATIONEXECTIMES)) {
        try {

            // Uses this calculator's own generated SBs as the source and whole-goal execution
            // counts, since perSBExecution is false.
            calibrationExecTime =
                getCalibrationExecutionTimeStats(isForFirstVisitOnly, array, tp, false, this::getSBsViaSBGeneration);
        } catch (SourceNeverVisibleException e) {
            // Swallow
        }
    } else {

        // Even if not included we should generate all of the other dependent calibration
        // results
        try {

            getCalibrationExecutionTimeStats(isForFirstVisitOnly, array, tp, false, this::getSBsViaSBGeneration);
        } catch (SourceNeverVisibleException e) {
            // Swallow
        }
    }

    // On-source overheads walk the SBs again and do not depend on the calibration state.
    if (overHeadsToInclude.contains(CalibrationOverheads.ONSOURCEOVERHEADS)) {
        onSourceOverheads =
        getOnSourceOverheadsTime(isForFirstVisitOnly, array);
    }

    if (overHeadsToInclude.contains(CalibrationOverheads.CALIBRATIONOVERHEADS)) {
        calibrationOverheadTimes =
        getOverheadTimeForCalObs();
    }

    if (overHeadsToInclude.contains(CalibrationOverheads.CALIBRATIONSLEWTIME)) {
        calibrationSlewTimes = getCalibrationSlewTimes();
    }

    Time totalOverheads = Time.createTime(0, Time.UNIT_MIN);

    // Sum of the selected parts; parts that were not selected stay at zero minutes.
    totalOverheads = totalOverheads.plus(onSourceOverheads).plus(calibrationExecTime).plus(calibrationOverheadTimes).plus(calibrationSlewTimes);
    return totalOverheads;
  }

  /**
   * Returns a copy so callers cannot change the running total, which the next stats run resets in
   * place.
   */
  private Time getCalibrationSlewTimes() {
    return this.totalCalibrationSlewTimes.deepCopy();
  }
	
    /**
     * This should be used directly only if one is dealing with an SG in which the setup parameters
     * are already populated and pre-validated - it it used as a step in determing requested times.
     * <br/>
     * N.B. It probably deserves breaking up - I suspect that a better solution might be to introduce
     * a Strategy pattern of some kind to sieve out some of the handling.
     *
     * @param isForFirstVisitOnly only compute for the first visit, that is this will not account for
     *                            any additional repeated sb visits for the full SG - good for the Proposal Generator
     * @param array               Which array a call is being made for
     * @return Time
     */
    @Override
    public Time getTotalRequestedTime(@NonNull Array array, boolean isForFirstVisitOnly,
                                      boolean 
                                      include12mCompactArray, boolean requestedTimeIncludingOverheads)
            throws
            InvalidObsProgramParametersException {


        Time totalRequestedTime;

        // The compact configuration exists only for the 12-m array, so asking for it with another
        // array is rejected with an unchecked exception.
        if (!array.equals(Array.ARRAY_12M) && include12mCompactArray) {
            throw new IllegalArgumentException("Cannot request the 12-m compact time if the array is not set to 12-m");
        }

        // The key combines all four arguments with the goal's cache hash, so first-visit and
        // whole-goal results are stored separately.
        Integer hashCode = Objects.hash(array, isForFirstVisitOnly, include12mCompactArray, requestedTimeIncludingOverheads, MiscUtils.getCacheHashcode(false, this.scienceGoal));

        TimeDataCache calculatedTimeData = requestedTimeCache.get(hashCode);
        // A cached result is used only once this instance has run a calibration calculation. A new
        // calculator with an empty summary therefore recomputes rather than restoring from the
        // cache.
        if (calculatedTimeData != null  && !calibrationSummaryTimeEstimates.isEmpty()) {
          calculatedTimeData.restoreTimeData(this);
          return calculatedTimeData.getRequestedTime().deepCopy();
        }
        PerformanceParameters performanceParameters = this.scienceGoal.getPerformanceParameters();
        if (performanceParameters == null) {
            throw new NullPointerException("Illegal argument. The argument cannot be null: performanceParameters");
        }

        boolean isTotalPowerArrayRequested = Array.isTP(array);
        boolean isStandAloneACAProject = this.scienceGoal.isStandAloneACA();
        boolean isTotalPowerObservingChecked = performanceParameters.getUseTP();

        // Stand-alone ACA goals get zero total power time when TP is switched off. This early
        // return is neither cached nor polarization-adjusted.
        if (isStandAloneACAProject && isTotalPowerArrayRequested && !isTotalPowerObservingChecked) {
            // Cannot have Total Power time for a Stand Alone ACA Project if it has not
            // been switched on
            return Time.createTime();
        }

        boolean isSolarScienceGoal = false;

        try {
            isSolarScienceGoal = this.scienceGoal.isSolarScienceGoal();
        } catch (UnknownEntityException e) {
          throw new InvalidObsProgramParametersException("Unable to determine if a solar science goal" + e.getMessage());
        }



        // Most common early, locked out early case
        
        Time mainArrayTime = Time.createTime();

        // Solar goals take their times from the solar calculator and never touch the SB-based
        // path.
        if (isSolarScienceGoal) {
            mainArrayTime = getSolarExecutionTime(this.scienceGoal, isForFirstVisitOnly, array);
    } else {
        boolean isVLBIOrPhasedArray = false;
             try {
             isVLBIOrPhasedArray = this.scienceGoal.getObsProposal().isVLBIorPhasedArray();
        } catch (UnknownEntityException e) {
        // If VLBI status cannot be read, a warning is logged and the goal is treated as not VLBI.
        Log.logger(ObservingTimeCalculator.class).warning("Unable to determine if VLBI");
        }
             boolean needsMoreTime = performanceParameters.getNeedsMoreTime();

           
            // The SB-based calculation runs unless the goal is VLBI or phased-array and asks for
            // an override time. In that case the 12-m array takes the desired time, and a missing
            // one is an error. The 7-m and total power arrays stay at zero.
            if (!isVLBIOrPhasedArray || !needsMoreTime) {
                

            if (isTotalPowerArrayRequested) {
      
          mainArrayTime = calculateTPTotalTime(isForFirstVisitOnly, requestedTimeIncludingOverheads);
      } else {
                    mainArrayTime = calculateInterferometricTotalTime(isForFirstVisitOnly, requestedTimeIncludingOverheads, array);

           }
            } else if (!isTotalPowerArrayRequested && !Array.is7m(array)) {
            Time desiredTime = performanceParameters.getDesiredTime();
            if (desiredTime != null) {
                mainArrayTime = desiredTime.deepCopy();
            } else {
               throw new InvalidObsProgramParametersException("Override time is not specified when expected");
            }

      }

    }
        // Compact time replaces the main time here rather than adding to it, so this call returns
        // the compact-configuration time alone.
        if (include12mCompactArray) {
      mainArrayTime = getTimeForSecond12mCompactArray(mainArrayTime, true, true);
    }


    // Polarization adjustment comes after compact scaling, so the minimum applies to the final
    // value that is returned and cached.
    totalRequestedTime = adjustForFullPolarization(mainArrayTime);

        TimeDataCache.TimeDataCacheBuilder requestedTimeCacheBuilder = TimeDataCache.builder();
    // Copies of the calibration state are stored with the result, so a later hit can hand them
    // back through restoreTimeData.
    requestedTimeCacheBuilder.OG1ExecutionTime(OG1ExecutionTime.deepCopy()).
                                                                    overheadTimeCalObs(overheadTimeCalObs.deepCopy()).
                                                                    requestedTime(totalRequestedTime.deepCopy()).
                                                                    totalCalibrationSlewTime(this.totalCalibrationSlewTimes.deepCopy());
    requestedTimeCache.put(hashCode, requestedTimeCacheBuilder.build());
        return totalRequestedTime.deepCopy();
    }

    /**
     * Delegates to the total power calculator, passing this instance. Entity and TP estimate
     * failures become InvalidObsProgramParametersException.
     */
    private Time calculateTPTotalTime(boolean isForFirstVisitOnly, boolean requestedTimeIncludingOverheads) throws InvalidObsProgramParametersException {
        Time totalRequestedTime;
        TotalPowerObservingTimeCalculator calculator = new TotalPowerObservingTimeCalculator(scienceGoal, this);
        
        // There really should be an easier way of getting the total TP time from a calculator
        try {
            totalRequestedTime = calculator.getTotalTPExecutionTime(isForFirstVisitOnly, requestedTimeIncludingOverheads);
        } catch (UnknownEntityException | TotalPowerObservingTimeCalculator.UnableToGenerateTPTimeEstimateException e) {
            throw new InvalidObsProgramParametersException(e);
        }
        
        return totalRequestedTime;
    }

    private Time calculateInterferometricTotalTime(boolean isForFirstVisitOnly, boolean requestedTimeIncludingOverheads, @NonNull Array interferometricArray) throws InvalidObsProgramParametersException {
        // Only the 7-m and 12-m arrays may reach here; total power is sent to calculateTPTotalTime
        // by the caller.
        if (interferometricArray.equals(Array.ARRAY_TP)) {
            throw new IllegalArgumentException("Illegal argument: interferometricArray.equals(Array.ARRAY_TP) (" + interferometricArray.equals(Array.ARRAY_TP) + ") did not pass the test: interferometricArray.equals(Array.ARRAY_TP) test");
        }
        
        Time calculatedTotalScienceTargetTime;
        Time totalRequestedTime;
    
        calculatedTotalScienceTargetTime = Time.createTime();
    
        try {
            // Science time comes from the generated SBs. If entities cannot be resolved, it stays
            // zero and only a warning is logged, so overheads may still be returned alone.
            calculatedTotalScienceTargetTime = getTotalArraySBScienceIntegrationTime(isForFirstVisitOnly, interferometricArray);
    
            // The comparison with getTotalOnSourceTime is extra work done only when fine logging
            // is on.
            if (logger.fine()) {
                logger.fine("Total time on source from OTC is " + 
                                getTotalOnSourceTime(interferometricArray, true) +
                                " - Total time on source from SB generator is " + calculatedTotalScienceTargetTime); 
            }
        } catch (UnknownEntityException e) {
            logger.warning("Unable to established the TOS for the " + interferometricArray + " array");
        }
    
        EnumSet<CalibrationOverheads> overheadsToCalculate = 
                         EnumSet.of(CalibrationOverheads.CALIBRATIONEXECTIMES, 
                                    CalibrationOverheads.CALIBRATIONOVERHEADS,
                                    CalibrationOverheads.ONSOURCEOVERHEADS,
                                    CalibrationOverheads.CALIBRATIONSLEWTIME);
    
        // Without overheads, calibration execution time is still added, e.g. 2 h of science plus
        // 40 min of calibration gives 2 h 40 min.
        if (!requestedTimeIncludingOverheads) {  
           overheadsToCalculate = EnumSet.of(CalibrationOverheads.CALIBRATIONEXECTIMES);
        }
    
       // The goal's sole target parameters supply the source coordinates given to every
       // calibration in the statistics.
       TargetParameters soleTargetParameters = scienceGoal.getSoleTargetParameters();
       totalRequestedTime = calculatedTotalScienceTargetTime.plus(getOverheadTimes(isForFirstVisitOnly, overheadsToCalculate,
                                                                                   interferometricArray,
                                                                                   soleTargetParameters));
    
        if (logger.fine()) {
            logger.fine("For inputs [  requested time : " + calculatedTotalScienceTargetTime +
            											" , isForFirstVisitOnly : " + isForFirstVisitOnly +
            											" , overheadsToCalculate : " + overheadsToCalculate +
                                                        " , interferometricArray : " + interferometricArray +
                                                        " , scienceGoal.getSoleTargetParameters() : " + soleTargetParameters +
                                                        "] Result is : " + totalRequestedTime);
        }
    
        return totalRequestedTime;
    }

    

    /**
     * Gets the solar execution time for the requested array
     */
   Time getSolarExecutionTime(@NonNull ScienceGoal scienceGoal, boolean isForFirstVisitOnly,
                                                             @NonNull Array array) {
        // Explicit checks enforce the non-null contract on this package-level method.
        if (scienceGoal == null) {
            throw new NullPointerException("scienceGoal is marked non-null but is null");
        }
        if (array == null) {
            throw new NullPointerException("array is marked non-null but is null");
        }
    
        // Solar observing has no 7-m time, so zero is returned before the solar calculator runs.
        if (array.equals(Array.ARRAY_7M)) {
			return Time.createTime();
		}

        Time totalRequestedTime = null;

        // The solar calculator derives both the TP and interferometric SB times from the desired
        // time, receiver band number, target count and the regional mapping flag.
        SolarExecutionTimeCalculator.SolarExecutionTimeResult solarExecutionTimeResult =
            new SolarExecutionTimeCalculator().
            calculateSolarIntegrationTimes(scienceGoal.getPerformanceParameters().getDesiredTime().deepCopy(),
                                           scienceGoal.getReceiverBand().getNumber(),
                                           scienceGoal.getTargetParametersCount(),
                                           scienceGoal.getIsTPSolarRegionalMappingEnabled());

        if (array.equals(Array.ARRAY_TP)) {
            totalRequestedTime = solarExecutionTimeResult.t_tp_SB;
        } else if (array.equals(Array.ARRAY_12M)) {
            totalRequestedTime = solarExecutionTimeResult.t_int_SB;
        }

        // Time constraints apply only to whole-goal requests, not to the first visit.
        if (!isForFirstVisitOnly) {
            totalRequestedTime = factorInTimeConstrainedObserving(totalRequestedTime, array);
        }

        return totalRequestedTime;
    }

    /**
     * Gets the calculation summary. This may not be usefully populated if one of the methods
     * using SBs as inputs has not been called.
     */

    public Map<CalType, TimeSummary> getCalibrationTimeSummary() {
        // Read-only view of the live map, so it reflects the latest stats run rather than a
        // snapshot.
        return Collections.unmodifiableMap(this.calibrationSummaryTimeEstimates);
    }

    /**
     * Get the calobs intrascan overhead
     */
    @Override
    public Time getOverheadTimeForCalObs() {
        // Copy of the latency total from the latest stats run; it is zero if no run has happened.
        return overheadTimeCalObs.deepCopy();
    }

    /**
     * Decides which SBs count for the 12-m array. Extended SBs always count. A compact SB counts
     * only when it is the only SB in the list, as with the single-SB retriever of
     * getCalibrationTimesEstimateFromSB. Anything else never counts.
     */
    @SuppressWarnings("OverlyComplexMethod")
    private boolean isTMSBToBeProcessed(@NonNull SchedBlock schedBlock, @NonNull List<SchedBlock> schedBlocks) {
        if (!schedBlock.is12mExtendedArraySB() && !schedBlock.is12mCompactArraySB()) {
            return false;
        }

        if (schedBlock.is12mExtendedArraySB()) {
            return true;
        }

        return (schedBlocks.size() == 1 && schedBlock.is12mCompactArraySB());
    }

    List<SBTimeEstimateHelper> getCalibrationListForPrincipalArray(boolean isForFirstVisitOnly, @NonNull Array array, @NonNull SBRetriever schedBlockRetriever) 
                                                                   throws InvalidObsProgramParametersException {
        // Builds one SBTimeEstimateHelper per matching SB and fills each observing group with
        // CalObs entries. First come pointing calibrations counted by the pointing calculator,
        // then one entry per ordered target, chosen by the first calibration kind found in the
        // chain below. With isForFirstVisitOnly only the first matching SB is processed.
        TimeEstimatesPointingCalculatorInterface timeEstimatesPointingCalculator = TimeEstimatesPointingCalculatorFactory.getPointingCalculator(this.scienceGoal);

        // Only 7-m and 12-m are allowed, which is checked before any SB is fetched.
        if (!EnumSet.of(Array.ARRAY_7M, Array.ARRAY_12M).contains(array)) {
            throw new IllegalArgumentException("Array can only be for the 12-m and the ACA 7-m");
        }

        // One PointingCalObs instance is added for every pointing calibration in every group and
        // SB. Setters applied to it later, such as source coordinates, affect all of those entries
        // at once.
        PointingCalObs pointingCalibrationObs = getPointingCalibration();
        List<SBTimeEstimateHelper> generatedCalibSBs = new ArrayList<>(100);
        // The tuning count is passed to the pointing calculator for every group.
        int noOfTunings =  getNoOfTunings();


        int processedSBCount = 0;

        // The retriever is asked once; the same list is also given to isTMSBToBeProcessed to check
        // for a lone compact SB.
        List<SchedBlock> schedBlocks = schedBlockRetriever.getSBs();

        for (SchedBlock schedBlock : schedBlocks) {
            switch (array) {
                case ARRAY_7M:
                    if (!schedBlock.isACA7mArraySB()) {
                        continue;
                    }

                    break;
                case ARRAY_12M:
                    if (!isTMSBToBeProcessed(schedBlock, schedBlocks)) {
                        continue;
                    }

                    break;

                default:
                    throw new IllegalArgumentException("Can only deal with the ACA 7-m and the 12-m array types");
            }

            processedSBCount++;

            SBTimeEstimateHelper sbTimeEstimateHelper = new SBTimeEstimateHelper(schedBlock);

            generatedCalibSBs.add(sbTimeEstimateHelper);

            for (ObservingGroup observingGroup : schedBlock.getObservingGroup()) {
                String observingGroupName = observingGroup.getName();

                // Add pointing to OGs - right intent
                if (isLogging) {
                    logger.fine("Group > " + observingGroupName);
                }

                SBTimeEstimateHelper.GroupType groupType;

                try {
                    groupType = SBTimeEstimateHelper.getGroupType(observingGroupName);
                } catch (SBTimeEstimateHelper.UnknownObservingGroupTypeException e) {
                    logger.warning("Unable to determine the OG type for " + observingGroupName);
                    throw new InvalidObsProgramParametersException(e);
                }
                int noOfPointingCalibrations;

                // Only calibrator and science groups get pointing calibrations; any other group
                // type gets none.
                switch (groupType) {
                    case CALIBRATORS:
                        noOfPointingCalibrations = timeEstimatesPointingCalculator.getNoOfPointingCalibrations(sbTimeEstimateHelper,
                                                                                                               this.scienceGoal,
                                                                                                               SBTimeEstimateHelper.GroupType.CALIBRATORS,
                                                                                                               noOfTunings,
                                                                                                               observingGroup.getIndex());

                        for (int i = 0; i < noOfPointingCalibrations; i++) {
                            sbTimeEstimateHelper.addCalibrationToGroup(observingGroupName, pointingCalibrationObs);
                        }

                        break;

                    case SCIENCE:
                        noOfPointingCalibrations = timeEstimatesPointingCalculator.getNoOfPointingCalibrations(sbTimeEstimateHelper,
                                                                                                               this.scienceGoal,
                                                                                                               SBTimeEstimateHelper.GroupType.SCIENCE,
                                                                                                               noOfTunings,
                                                                                                               observingGroup.getIndex());


                        for (int i = 0; i < noOfPointingCalibrations; i++) {
                            sbTimeEstimateHelper.addCalibrationToGroup(observingGroupName, pointingCalibrationObs);
                        }

                        break;

                    default:
                        break;
                }

                // No sideband ratio calibrations are added at present
                int noOfSidebandRatioCals = 0;

                for (int i = 0; i < noOfSidebandRatioCals; i++) {
                    SidebandRatioCalObs sidebandRatioCalibration = new SidebandRatioCalObs(this.scienceGoal);
                    sidebandRatioCalibration.setExecutingRepeatedly(false);
                    sbTimeEstimateHelper.addCalibrationToGroup(observingGroupName, sidebandRatioCalibration);
                }

                // add other calis
                OrderedTarget[] orderedTargets = observingGroup.getOrderedTarget();

                for (OrderedTarget orderedTarget : orderedTargets) {
                    Target calibrationTarget = orderedTarget.getTarget();

                    if (isLogging) {
                        logger.fine("Target > " + calibrationTarget.briefDescription());
                    }

                    // Only the first matching kind is recorded for each target, in the order
                    // amplitude, bandpass, delay, DGC reference, DGC science, check source, phase,
                    // polarization. DGC-flagged amplitude and bandpass calibrations are summarized
                    // under their DGC CalType.
                    if (calibrationTarget.hasAmplitudeCalParameters()) {
                        CalibratorParameters ampCalParameters = calibrationTarget.getFirstAmplitudeCalParameters().
                                                                orElseThrow(() -> new InvalidObsProgramParametersException("Cannot find ampcal"));
                        if (calibrationTarget.isDGCAmplitudeCal()) {
                          recordCalibration(observingGroupName, false, sbTimeEstimateHelper,
                                            new AmplitudeCalObs(), ampCalParameters, CalObs.CalibratorSecondaryIntentEnum.DGC, Optional.of(CalType.DGCAmplitude));
                        } else {
                          recordCalibration(observingGroupName, false, sbTimeEstimateHelper,
                                            new AmplitudeCalObs(), ampCalParameters, CalObs.CalibratorSecondaryIntentEnum.UNDEFINED, Optional.empty());
                        }
                    } else if (calibrationTarget.hasBandpassCalParameters()) {
                        CalibratorParameters bandpassParameters =
                            calibrationTarget.getFirstBandpassCalParameters().
                            orElseThrow(() -> new InvalidObsProgramParametersException("Unable to find BP cal parameters"));
                        if (calibrationTarget.isDGCBandpassCal()) {
                          recordCalibration(observingGroupName, false, sbTimeEstimateHelper,
                                            new BandpassCalObs(), bandpassParameters, CalObs.CalibratorSecondaryIntentEnum.DGC, Optional.of(CalType.DGCBandpass));
                        } else {
                          recordCalibration(observingGroupName, false, sbTimeEstimateHelper,
                                            new BandpassCalObs(), bandpassParameters, CalObs.CalibratorSecondaryIntentEnum.UNDEFINED, Optional.empty());
                        }
                    }  else if (calibrationTarget.hasDelayCalParameters()) {
                        // Delay, check source and phase calibrations are marked repeating, so
                        // their counts later depend on cycle time and on-source time. The other
                        // kinds are counted per execution.
                        recordCalibration(observingGroupName, true, sbTimeEstimateHelper,
                                          new DelayCalObs(), calibrationTarget.getFirstDelayCalParameters().get(), CalObs.CalibratorSecondaryIntentEnum.UNDEFINED, Optional.empty());
                    } else if (calibrationTarget.hasDGCReferenceCalParameters()) {
                        CalObs referenceCalibration  =
                                recordCalibration(observingGroupName,
                                                  false,
                                                  sbTimeEstimateHelper,
                                                  new DGCReferenceCalObs(),
                                                  calibrationTarget.getFirstDGCReferenceParameters().get(), CalObs.CalibratorSecondaryIntentEnum.UNDEFINED, Optional.empty());
                        // Zero scans per non-repeating calibration means the DGC reference adds no
                        // scans of its own. Its integrations are folded into the DGC science
                        // calibration's combined scan time.
                        referenceCalibration.setNoOfScansPerNonRepeatingCal(0);
                    } else if (calibrationTarget.hasDGCScienceCalParameters()) {
                        CalObs scienceCalibration =  recordCalibration(observingGroupName,
                                                                       false,
                                                                       sbTimeEstimateHelper,
                                                                       new DGCScienceCalObs(),
                                                                       calibrationTarget.getFirstDGCScienceParameters().get(), CalObs.CalibratorSecondaryIntentEnum.UNDEFINED, Optional.empty());
                        // The DGC science calibration counts two scans per execution. Its
                        // precalculated time pairs it with the first DGC reference target in the
                        // same group, and a group without one is rejected.
                        scienceCalibration.setNoOfScansPerNonRepeatingCal(2);
                        scienceCalibration.setPreCalculatedCalTime(Optional.of(getDGCCombinedScanTime(calibrationTarget,
                                                                                                      Stream.of(observingGroup.getOrderedTarget()).
                                                                                                             map(OrderedTargetData::getTarget).
                                                                                                             filter(Target::hasDGCReferenceCalParameters).
                                                                                                             findFirst().
                                                                                                             orElseThrow(() -> new InvalidObsProgramParametersException("Unable to find DGC reference cal")))));
                    } else if (calibrationTarget.hasCheckSourceCalParameters()) {
                        recordCalibration(observingGroupName, true, sbTimeEstimateHelper,
                                          new CheckSourceCalObs(), calibrationTarget.getFirstCheckSourceCalParameters().get(), CalObs.CalibratorSecondaryIntentEnum.UNDEFINED, Optional.empty());
                    } else if (calibrationTarget.hasPhaseCalParameters()) {
                        recordCalibration(observingGroupName, true, sbTimeEstimateHelper,
                                          new PhaseCalObs(), calibrationTarget.getFirstPhaseCalParameters().get(), CalObs.CalibratorSecondaryIntentEnum.UNDEFINED, Optional.empty());
                    } else if (calibrationTarget.hasPolarizationCalParameters()) {
                        recordCalibration(observingGroupName, false, sbTimeEstimateHelper,
                                          new PolarizationCalObs(), calibrationTarget.getFirstPolarizationCalParameters().get(), CalObs.CalibratorSecondaryIntentEnum.UNDEFINED, Optional.empty());
                    }
                }
            }

            // For a user-defined calibration strategy, extra pointing calibrations are added to
            // the groups named Calibrators and Science, using the counts given by the pointing
            // calculator.
            if (this.scienceGoal.getCalibrationSetupParameters().getSelection().equals(CalibrationSetupParameters.SELECTION_USER)) {
                int noOfPointingCalibrations = timeEstimatesPointingCalculator.getNoOfPointingCalibrationsForUserDefinedStrategy(sbTimeEstimateHelper, SBTimeEstimateHelper.GroupType.CALIBRATORS);
                int noOfPointingScienceCalibrations = timeEstimatesPointingCalculator.getNoOfPointingCalibrationsForUserDefinedStrategy(sbTimeEstimateHelper, SBTimeEstimateHelper.GroupType.SCIENCE);

                for (int i = 0; i < noOfPointingCalibrations; i++) {
                    sbTimeEstimateHelper.addCalibrationToGroup("Calibrators", pointingCalibrationObs);
                }

                for (int i = 0; i < noOfPointingScienceCalibrations; i++) {
                    sbTimeEstimateHelper.addCalibrationToGroup("Science", pointingCalibrationObs);
                }
            }

            // Reached only by SBs that passed the filter, so first-visit mode keeps exactly one
            // helper.
            if (isForFirstVisitOnly) {
                break;
            }
        }

        if (isLogging) {
            logger.fine("No of 12m extended SBs processed : " + processedSBCount);
            logger.finer("Size of generated SB calibs " + generatedCalibSBs.size());
        }

        return generatedCalibSBs;
    }

    /**
     * Combined DGC scan time for n internal cycles is (n + 1) reference integrations plus n
     * science integrations plus 2n switching gaps. Each gap is 2 s when n = 5 and 20 s otherwise.
     * Example: n = 5 with 30 s reference and 60 s science gives 180 + 300 + 20 = 500 s; n = 3
     * gives 120 + 180 + 120 = 420 s.
     */
    private Time getDGCCombinedScanTime(@NonNull Target dgcScienceTarget, @NonNull Target dgcReferenceTarget) throws InvalidObsProgramParametersException {
        if (!dgcScienceTarget.hasDGCScienceCalParameters()) {
            throw new IllegalArgumentException("Illegal argument: dgc (" + dgcScienceTarget + ") did not pass the test: dgc test");
        }
        if (!dgcReferenceTarget.hasDGCReferenceCalParameters()) {
            throw new IllegalArgumentException("Illegal argument: dgc (" + dgcReferenceTarget + ") did not pass the test: dgc test");
        }

        DGCScienceCalParameters dgcScienceParameters = dgcScienceTarget.getFirstDGCScienceParameters().get();
        DGCReferenceCalParameters dgcReferenceParameters = dgcReferenceTarget.getFirstDGCReferenceParameters().get();

        int noInternalCycles = dgcScienceParameters.getInternalCycleCount();
		return Time.createTimeSec((noInternalCycles + 1) * dgcReferenceParameters.getDefaultIntegrationTime().getSecs() +
											   noInternalCycles * dgcScienceParameters.getDefaultIntegrationTime().getSecs() +
                                               2 * noInternalCycles * ((noInternalCycles == 5) ? 2 : 20));
	}

    /**
     * Pointing calibrations are non-repeating and use a fixed 120 s integration; no SB parameters
     * are consulted.
     */
    private PointingCalObs getPointingCalibration() {
        PointingCalObs pointingCalibrationObs = new PointingCalObs(this.scienceGoal);
        pointingCalibrationObs.setSBSuggestedDefaultIntegrationTime(Time.createTimeSec(POINTING_CAL_EXECUTION_TIME_S));   // TODO Configure
        pointingCalibrationObs.setExecutingRepeatedly(false);

        return pointingCalibrationObs;
    }

    /**
     * Configures the CalObs from the SB calibrator parameters and adds it to the named group. It
     * returns the object so callers can adjust its scan count. Integration and cycle times are
     * deep-copied, and the secondary CalType is set only when supplied. DGC science parameters
     * also pass their internal cycle count.
     */
    @NonNull
    private CalObs recordCalibration(@NonNull String observingGroupName, 
                                     @NonNull Boolean isCalibrationRepeating,
                                     @NonNull SBTimeEstimateHelper sbTimeEstimateHelper, 
                                     @NonNull CalObs calibrationObservation,
                                     @NonNull CalibratorParameters sbCalibrationParameters, 
                                     @NonNull CalObs.CalibratorSecondaryIntentEnum calibratorSecondaryIntent,
                                     @NonNull Optional<CalType> secondaryIntentCalType) {
        calibrationObservation.setExecutingRepeatedly(isCalibrationRepeating);
        calibrationObservation.setSBSuggestedDefaultIntegrationTime(sbCalibrationParameters.getDefaultIntegrationTime().deepCopy());
        calibrationObservation.setSBSuggestedCycleTime(sbCalibrationParameters.getCycleTime().deepCopy());
        calibrationObservation.setCalibratorSecondaryIntent(calibratorSecondaryIntent);
        
        secondaryIntentCalType.ifPresent(calibrationObservation::setSecondaryIntentCalType);
        
        if (sbCalibrationParameters instanceof DGCScienceCalParameters) {
            DGCScienceCalParameters dgcScienceCalParameters = (DGCScienceCalParameters) sbCalibrationParameters;
            calibrationObservation.setInternalCycleCount(Optional.of(dgcScienceCalParameters.getInternalCycleCount()));
        }

        sbTimeEstimateHelper.addCalibrationToGroup(observingGroupName, calibrationObservation);

        return calibrationObservation;
    }

    
    /**
     * Gets calibration execution time statistics
     * For non-zero values to be returned then one should call the following prior to this one - getTotalRequestedTime
     * for the same array being considered.
     *
     * @throws SourceNeverVisibleException
     */
    @Override
    public Time getCalibrationExecutionTimeStats(boolean
    		                                     isForFirstVisitOnly,
                                                 @NonNull Array array, 
                                                 @NonNull TargetParameters targetParameters,
                                                 boolean perSBExecution, @NonNull SBRetriever sbRetriever)
                                                 throws InvalidObsProgramParametersException,
                                                        SourceNeverVisibleException {
        // Walks every CalObs of every helper from getCalibrationListForPrincipalArray, works out
        // how often each runs and sums their scan times. It then adds atmospheric calibrations
        // and, for long-baseline goals, extra phase calibrations. It also rebuilds the calibration
        // summary, overheadTimeCalObs, totalCalibrationSlewTimes and OG1ExecutionTime, which
        // getOverheadTimes and the compact-array estimate read afterwards.
        assert this.scienceGoal != null;

        SkyCoordinates skyCoordinates = targetParameters.getSourceCoordinates().getJ2000SkyCoordinates();
        CalibrationSetupParameters calibSetupParams = this.scienceGoal.getCalibrationSetupParameters();
        // Session execution, that is full-polarisation goals, matters only for whole-goal counts.
        // Per-SB calls never subtract the repeated group-one time below.
        boolean isSBToBeExecutedUsingSessions = !perSBExecution && isSBToBeExecutedUsingSessions();
        Time timeOnSourceData = Time.createTime();
        List<TimeOnSourceData> onSourceData = getSBOnSourceData(array, sbRetriever);
        // numRetunings is refreshed from the current tuning count on every run.
        numRetunings = getNoOfTunings();

        // All shared state is zeroed in place before accumulation starts, so results from an
        // earlier array or call do not carry over.
        this.calibrationSummaryTimeEstimates.clear();
        this.overheadTimeCalObs.setContent(0);
        this.totalCalibrationSlewTimes.setContent(0);
        this.OG1ExecutionTime.setContent(0);
        // Store optionally the time for the phase cal
        Optional<Time> additionalTimeForPhaseCalHack = Optional.empty();

        // Atmospheric time of counted non-phase calibrations. It is kept apart and added to the
        // total later, together with the science-target and phase-cal atmospheric calibrations.
        Time additionalAtmCalTimeForGroup1OnSourceHack = Time.createTimeSec(0d);

        // Count of those atmospheric calibrations. It grows even for calibrations excluded from
        // time accounting and feeds the Atmospheric summary.
        long additionalAtmCalsPreviousScansHack = 0;

        // Group-one time enters OG1ExecutionTime only for the first helper processed.
        boolean isFirstSchedBlock = true;
        List<SBTimeEstimateHelper> calibSBs = getCalibrationListForPrincipalArray(isForFirstVisitOnly, array, sbRetriever);

        for (SBTimeEstimateHelper sbTimeEstimateHelper : calibSBs) {
            long noOfSBExecutions = 1;
            TimeOnSourceData timeOnSourceDataForThisSB = null;

            // On-source data is matched to the helper by entity ID. An SB with no match keeps one
            // execution and no on-source data.
            for (TimeOnSourceData onSourceDataItem : onSourceData) {
                if (onSourceDataItem.getSchedBlock().getEntityID().equals(sbTimeEstimateHelper.getSchedBlock().getEntityID())) {
                    timeOnSourceDataForThisSB = onSourceDataItem;
                    noOfSBExecutions = onSourceDataItem.getNoOfSBExecutions();

                    break;
                }
            }

            if (isLogging) {
                logger.fine("No of SB execs (adjusted) " + noOfSBExecutions + " for object " + System.identityHashCode(this));
            }

            for (String observingGroupName : sbTimeEstimateHelper.getObservingGroupNames()) {
                Time calculatedGroupTime = Time.createTime();
                SBTimeEstimateHelper.GroupType groupType;
                CalObs[] calibObservationsForGroup;

                try {
                    groupType = SBTimeEstimateHelper.getGroupType(observingGroupName);
                    calibObservationsForGroup = sbTimeEstimateHelper.getCalibrationsForGroup(observingGroupName);
                } catch (SBTimeEstimateHelper.UnknownObservingGroupTypeException e) {
                    throw new InvalidObsProgramParametersException(e);
                }

                for (CalObs calibrationObservation : calibObservationsForGroup) {
                    // Null entries in a group's calibration list are skipped rather than failing
                    // the run.
                    if (calibrationObservation == null) {
                        // Catch for "broken" code bases where a lack of repeating is not
                        // accounted for
                        continue;
                    }

                    // Excluded calibrations get zero scan and slew time unless a precalculated
                    // time is set. Their executions still add scan latency and summary counts.
                    boolean isCalibrationToBeIncludedInCalculation = calibrationObservation.isIncludedInTimeEstimateAccounting();

                    // Included calibrations slew out and back, two one-way motions per execution.
                    // Excluded ones fall back to calculatedGroupTime, a new zero Time.
                    Time calibrationSlewTime = isCalibrationToBeIncludedInCalculation
                            ? calibrationObservation.onewayMotionTime().multiply(2d)
                            : calculatedGroupTime;


                    calibrationObservation.setSourceCoordinates(skyCoordinates);

                    Time calibrationScanTimeSecs = null;

                    try {
                        calibrationObservation.setWvChoice(-1);
                        calibrationScanTimeSecs = isCalibrationToBeIncludedInCalculation
                                ? calibrationObservation.calTime()
                                : calculatedGroupTime;
                    } catch (InvalidFrequencyException | SourceNeverVisibleException e) {
                        throw new InvalidObsProgramParametersException(e);
                    }

                    assert calibrationScanTimeSecs != null;

                    // Summary key; DGC calibrations are filed under their secondary CalType.
                    CalType calibrationType = mapCalibrationToSecondaryIntent(calibrationObservation);

                    long totalNoOfCalibrationExecutionsPerEB = 0;
                    Time calibrationCycleTime = calibrationObservation.cycleTime().deepCopy();


                    // Repeating calibrations whose cycle exceeds the nominal SB length run once
                    // per SB execution, and shorter cycles are counted from the group's on-source
                    // time. Non-repeating calibrations run their scan count per execution, e.g. 2
                    // scans × 3 executions = 6.
                    if (calibrationObservation.isExecutingRepeatedly()) {
                        if (calibrationCycleTime.isGreaterThan(AlmaPolicies.getInstance().getNominalSbLength())) {
                            // The calibration's cycle time exceeds the nominal SB length, so it is
                            // executed once per SB execution
                            totalNoOfCalibrationExecutionsPerEB = perSBExecution ? 1L : noOfSBExecutions;
                        } else {
                            if (timeOnSourceDataForThisSB == null) {
                                logger.warning("Could not match SB when determining repeating calibrations.");
                                // Without on-source data for this SB, the whole estimate returns
                                // zero at once.
                                return Time.createTimeSec(0d);
                            }

                            // Deal with the case when a repeated cailbration or a warm up scan may be required
                            // The calculation is repeated for each OG of interest
                            totalNoOfCalibrationExecutionsPerEB =
                                    getNoOfRepeatedCalibrations(timeOnSourceDataForThisSB, observingGroupName,
                                                                calibrationObservation, perSBExecution, noOfSBExecutions);
                        }
                    } else {
                        int noOfScansPerNonRepeatingCal = calibrationObservation.getNoOfScansPerNonRepeatingCal();
                        // one calibration execution per EB.
                        // Ok for group one and group two programmes
                        totalNoOfCalibrationExecutionsPerEB = perSBExecution ? noOfScansPerNonRepeatingCal
                                : noOfSBExecutions * noOfScansPerNonRepeatingCal;
                    }

                    // The phase cal time is remembered separately; other calibrations
                    // may require additional atmospheric calibrations

                    if (calibrationObservation instanceof PhaseCalObs) {
                        try {
                            additionalTimeForPhaseCalHack = Optional.of(calibrationObservation.calTime());
                        } catch (InvalidFrequencyException e) {
                            throw new InvalidObsProgramParametersException(e);
                        }
                    } else {
                        // Special code for atmospheric table access
                        Time atmCalTime = calibrationObservation.atmCalTime(sbTimeEstimateHelper.getSchedBlock());

                        if (!atmCalTime.isZero()) {
                            // The atmospheric calibration count is executions × atmospheric
                            // calibrations per calibration, e.g. 3 × 2 = 6. It enters
                            // OG1ExecutionTime only for an included calibrator-group calibration
                            // in the first SB.
                            long noOfAtmCalibrations = totalNoOfCalibrationExecutionsPerEB *
                                    calibrationObservation.getNoOfAtmCalsToBePerformed();
                            boolean isAtmCalibrationToBeUsedInCalculation =
                                    groupType.equals(SBTimeEstimateHelper.GroupType.CALIBRATORS) &&
                                    isFirstSchedBlock && isCalibrationToBeIncludedInCalculation;

                            if (isAtmCalibrationToBeUsedInCalculation) {
                                this.OG1ExecutionTime.aggregate(atmCalTime.multiply(noOfAtmCalibrations));
                            }

                            if (isCalibrationToBeIncludedInCalculation) {
                                additionalAtmCalTimeForGroup1OnSourceHack.aggregate(atmCalTime.multiply(noOfAtmCalibrations));
                            }

                            additionalAtmCalsPreviousScansHack += noOfAtmCalibrations;
                        }
                    }

                    Log.logger(ObservingTimeCalculator.class).finer("calibrationType" + calibrationType +
                                                                    " calibrationScanTime " + calibrationScanTimeSecs +
                                                                    " calibrationCycleTime" + calibrationCycleTime + " totalNoOfCalibrationExecsPerEB " +
                                                                    totalNoOfCalibrationExecutionsPerEB);

                    // A precalculated time, as for DGC science calibrations, replaces the scan
                    // time before multiplying by executions.
                    Time calibrationTime = calibrationObservation.getPreCalculatedCalTime().orElse(calibrationScanTimeSecs)
                                           .multiply(totalNoOfCalibrationExecutionsPerEB);

                    this.totalCalibrationSlewTimes.aggregate(calibrationSlewTime.multiply(totalNoOfCalibrationExecutionsPerEB));

                    // Calibrator-group calibrations add 10 s of latency per execution to the
                    // overheads. In the first SB they also add their time, latency and one-way
                    // motion to OG1ExecutionTime. Other groups add 20 s per execution, so 4
                    // executions give 80 s.
                    if (groupType.equals(SBTimeEstimateHelper.GroupType.CALIBRATORS)) {
                        /*
                         * Three scenarios exist here:
                         * 1) a system-based calibration, e.g. auto-correlation :: included == false; execution time != slew time == 0
                         * 2) an observing and non-repeating (e.g. single cell cals) or infrequent calibration, e.g. atmCal :: included == true; slew time != execution time
                         * 3) an observing and repeating :: included == true; slew_time != execution time
                         *
                         */
                        if (isLogging) {
                            logger.fine("Group one " + calibrationType + " requires a total scan time of " + calibrationTime);
                        }

                        if (isFirstSchedBlock) {
                            this.OG1ExecutionTime.aggregate(calibrationTime);

                            this.OG1ExecutionTime.aggregate(SCAN_LATENCY.multiply(totalNoOfCalibrationExecutionsPerEB));
                            this.OG1ExecutionTime.aggregate(calibrationObservation.onewayMotionTime().multiply(totalNoOfCalibrationExecutionsPerEB));
                        }

                        this.overheadTimeCalObs.aggregate(SCAN_LATENCY.multiply(totalNoOfCalibrationExecutionsPerEB));

                        if (isLogging) {
                            logger.fine("Group one : calibration - " + calibrationType + " no of calibration executions - " +
                                        totalNoOfCalibrationExecutionsPerEB + " intrasource overheads : " +
                                        SCAN_LATENCY.multiply(totalNoOfCalibrationExecutionsPerEB));
                        }
                    } else {
                        // Scan latency is counted twice for calibrations outside group one
                        this.overheadTimeCalObs.aggregate(SCAN_LATENCY.multiply(totalNoOfCalibrationExecutionsPerEB).multiply(2));

                        if (isLogging) {
                            logger.fine("Group two : calibration " + calibrationType + " no of calibration executions " +
                                        totalNoOfCalibrationExecutionsPerEB + " scan latency overheads : " +
                                        SCAN_LATENCY.multiply(totalNoOfCalibrationExecutionsPerEB));
                        }
                    }

                    // Despite its name, timeOnSourceData accumulates calibration time and becomes
                    // the method's result.
                    timeOnSourceData.aggregate(calibrationTime);

                    // First get the summary
                    this.calibrationSummaryTimeEstimates.putIfAbsent(calibrationType, new TimeSummary(calibrationType));

                    // One summary is kept per CalType across all SBs: counts and times add up,
                    // while the strategy and the stored CalObs are overwritten by the latest
                    // calibration.
                    TimeSummary calibrationTimeSummary = this.calibrationSummaryTimeEstimates.get(calibrationType);

                    calibrationTimeSummary.setCalibrationStrategyUsed(calibSetupParams.getSelection());
                    calibrationTimeSummary.addNumExec(totalNoOfCalibrationExecutionsPerEB);
                    calibrationTimeSummary.addTime(calibrationTime);
                    calibrationTimeSummary.setCalibrationObservation(calibrationObservation);
                }
            }

            // In session execution the group-one time is charged once. With OG1ExecutionTime at 30
            // min and 3 executions, 30 / 3 × 2 = 20 min is removed. OG1ExecutionTime is the
            // running total at this point, not only this SB's share.
            if (isSBToBeExecutedUsingSessions) {
                if (noOfSBExecutions > 1) {
                    timeOnSourceData = timeOnSourceData.minus(OG1ExecutionTime.divide(noOfSBExecutions).
                                                       multiply(noOfSBExecutions - 1));
                }
            }

            isFirstSchedBlock = false;

        }

        if (isLogging) {
            Log.logger(ObservingTimeCalculator.class).fine("totalCalculatedCalibrationTime (no atm cals) : " + timeOnSourceData);
        }

        // Atmospheric calibrations for phase calibrators are counted for a single SB execution,
        // while those for science targets follow perSBExecution.
        AtmCalList atmCalsForPhaseCals = getNumberOfAtmCalsForPhaseCalibrations(isForFirstVisitOnly, true, array, sbRetriever);

        AtmCalList atmCalsForScienceTargets = getNumberOfAtmCalsForScienceTargets(isForFirstVisitOnly, perSBExecution, array, sbRetriever);

        Time additionalAtmCalTime = Time.createTimeSec(0d);
                
        // The total count includes the atmospheric calibrations counted per calibration above, so
        // the summary reflects all three sources.
        long additionalAtmCalsForOGs = atmCalsForPhaseCals.getTotalNumberOfAtmCals() +
                                       atmCalsForScienceTargets.getTotalNumberOfAtmCals() +
                                       additionalAtmCalsPreviousScansHack;

        // Science-target and group-one atmospheric times are added first, then the
        // phase-calibrator ones, giving the full atmospheric time.
        additionalAtmCalTime.aggregate(atmCalsForScienceTargets.getTotalAmountOfTimeForAtmCals().
                                       plus(additionalAtmCalTimeForGroup1OnSourceHack));

        // Sets the additional atm cal overheads for both group 1 and group 2 here ...
        additionalAtmCalTime.aggregate(atmCalsForPhaseCals.getTotalAmountOfTimeForAtmCals());

        // Atmospheric time and its summary are added only when at least one atmospheric
        // calibration was counted.
        if (additionalAtmCalsForOGs > 0) {
              timeOnSourceData.aggregate(additionalAtmCalTime);

            this.calibrationSummaryTimeEstimates.putIfAbsent(CalType.Atmospheric, new TimeSummary(CalType.Atmospheric));

            TimeSummary atmSummary = this.calibrationSummaryTimeEstimates.get(CalType.Atmospheric);
            atmSummary.addNumExec(additionalAtmCalsForOGs);
            atmSummary.addTime(additionalAtmCalTime);
            atmSummary.setCalibrationObservation(new AtmosphericCalObs());

            if (isLogging) {
                Log.logger(ObservingTimeCalculator.class).fine(String.format("Number of atmcals is %d and will take %s to execute", additionalAtmCalsForOGs, additionalAtmCalTime));
            }
        }

        if (isLogging) {
            logger.fine("Total amount of time required for the group one calibrations " + this.OG1ExecutionTime);
        }

        // OG1ExecutionTime is finally padded with 5 min plus two phase calibration scans, e.g. 20
        // + 5 + 2 × 1 = 27 min. The field now holds a new object.
        this.OG1ExecutionTime = this.OG1ExecutionTime.plus(Time.createTime(5, Time.UNIT_MIN)).
                                      plus(additionalTimeForPhaseCalHack.orElse(Time.createTimeSec(0L)).multiply(2));

        if (isLogging) {
            Log.logger(ObservingTimeCalculator.class).fine("totalCalculatedCalibrationTime (with atm cals) : " + timeOnSourceData);
        }

        // Long-baseline extra phase calibrations are added last, once the Atmospheric and
        // CheckSource counts in the summary are final.
        timeOnSourceData.aggregate(calculateAdditionalAtmCalAndChkSourceRelatedPhaseCals(this.calibrationSummaryTimeEstimates));

        return timeOnSourceData;
    }

    /**
     * Counts executions of a repeating calibration as ceil(group on-source seconds / cycle
     * seconds), truncating the on-source seconds to int first. A lone phase calibration becomes
     * two. The count is then multiplied by SB executions unless perSBExecution. Example: 1200 s at
     * a 300 s cycle gives 4, and 12 over 3 executions; 600 s at a 600 s phase cycle gives 2 per
     * execution.
     */
    private long getNoOfRepeatedCalibrations(@NonNull TimeOnSourceData timeOnSourceDataForThisSB, @NonNull String observingGroupName,
                                             @NonNull CalObs calibrationObservation, boolean perSBExecution, long noOfSBExecutions)
                                             throws InvalidObsProgramParametersException {
        int onSourceTimeSecsPerObservingGroup;
        try {
            onSourceTimeSecsPerObservingGroup =
            (int) timeOnSourceDataForThisSB.getTimeOnSourceForObservingGroup(observingGroupName).getSecs();
        } catch (SBTimeEstimateHelper.UnknownObservingGroupTypeException e) {
            throw new InvalidObsProgramParametersException(e);
        }

        Time calibCycleTime = calibrationObservation.cycleTime();

        long calibrationExecs =
        (long) Math.ceil(onSourceTimeSecsPerObservingGroup /
                         calibCycleTime.getSecs());

        if (calibrationObservation instanceof PhaseCalObs && calibrationExecs == 1) {
            // Special case for phase calibrations - one always executes them twice?
            calibrationExecs = 2;
        }

        calibrationExecs = (perSBExecution) ? calibrationExecs
        : noOfSBExecutions * calibrationExecs;

        if (logger.fine()) {
            CalType calibrationType = mapCalibrationToSecondaryIntent(calibrationObservation);
            logger.fine("onSourceTimeSecsPerOG - " + onSourceTimeSecsPerObservingGroup +
                        " Calib. type- " + calibrationType + " Cycle time - " + calibCycleTime +
                        " Calib Execs - " + calibrationExecs);
        }

        return calibrationExecs;
    }

    /**
     * Returns zero for goals that are not long-baseline. Otherwise each atmospheric and
     * check-source execution adds one phase calibration: the Phase summary's count and total are
     * rewritten in place. Slew of two one-way motions and 20 s of latency per extra calibration go
     * to the running totals.
     */
    private Time calculateAdditionalAtmCalAndChkSourceRelatedPhaseCals(@NonNull Map<CalType, TimeSummary> calibrations) {
        Time additionalTimeForPhaseCalRelatedToAtmCalAndChkSource = Time.createTime();

        if (!this.scienceGoal.isLongBaseline()) {
            return additionalTimeForPhaseCalRelatedToAtmCalAndChkSource;
        }

        long totalAdditionalPhaseCalCalibrations = 0;


        if (calibrations.containsKey(CalType.Atmospheric)) {
            // Additional phase cals related to each atm cal
            totalAdditionalPhaseCalCalibrations += calibrations.get(CalType.Atmospheric).getNumberOfCalibrationExecutions();
        }

        if (calibrations.containsKey(CalType.CheckSource)) {
            // Additional phase cals related to each chk source
            totalAdditionalPhaseCalCalibrations += calibrations.get(CalType.CheckSource).getNumberOfCalibrationExecutions();
        }



        // Each atm cal and each check-source execution adds one phase cal, and the summary is
        // updated in place. With 10 phase cals, 4 atm cals and 2 check-source executions the count
        // becomes 16; at 60 s each the summary holds 960 s and the returned time is the 360 s of
        // the 6 extra cals, which add 12 * 10 s = 120 s of scan latency.
        if (calibrations.containsKey(CalType.Phase)) {
            TimeSummary phaseCalSummary = calibrations.get(CalType.Phase);

            Time timeForOnePhaseCal = phaseCalSummary.getTimeForSingleCalibration();


            long newNoOfPhaseCals = phaseCalSummary.getNumberOfCalibrationExecutions() + totalAdditionalPhaseCalCalibrations;

            phaseCalSummary.setNumberOfCalibrationExecutions(newNoOfPhaseCals);
            additionalTimeForPhaseCalRelatedToAtmCalAndChkSource = timeForOnePhaseCal.multiply(totalAdditionalPhaseCalCalibrations);
            phaseCalSummary.setTotalCalibrationTime(timeForOnePhaseCal.multiply(newNoOfPhaseCals));

            // Add some additional scan latencies here ...
            Time phaseCalSlewTimeTotal = new PhaseCalObs().onewayMotionTime().multiply(2L * totalAdditionalPhaseCalCalibrations);

            this.totalCalibrationSlewTimes.aggregate(phaseCalSlewTimeTotal);

            Time totalSCANLatencyForPhaseCal = SCAN_LATENCY.multiply(2L * totalAdditionalPhaseCalCalibrations);

            this.overheadTimeCalObs.aggregate(totalSCANLatencyForPhaseCal);
        }

        return additionalTimeForPhaseCalRelatedToAtmCalAndChkSource;
    }

    /**
     * Map the non-science intent calibration type to its 'better' secondary intent name
     */
    private CalType mapCalibrationToSecondaryIntent(@NonNull CalObs calibrationObservation) {
        if (calibrationObservation == null) {
            throw new NullPointerException("calibrationObservation is marked non-null but is null");
        }

        // Calibrations without a secondary intent are summarized under their own CalType. The
        // others, such as DGC amplitude calibrations, go under the secondary CalType set in
        // recordCalibration.
        if (calibrationObservation.getCalibratorSecondaryIntent().equals(CalObs.CalibratorSecondaryIntentEnum.UNDEFINED)) {
            return calibrationObservation.getCalType();
        } else {
            return calibrationObservation.getSecondaryIntentCalType();
        }
    }

    @Override
    public boolean isSBToBeExecutedUsingSessions() {
        if (this.scienceGoal == null) {
            throw new NullPointerException("Illegal argument - the argument scienceGoal cannot be null");
        }

        // Full-polarisation goals are treated as executing in sessions.
        return this.scienceGoal.getSpectralSetupParameters().isFullPolarisation();
    }

    /**
     * Gets the water vapour content used in this SG
     *
     * @return the used WVC
     */
    @SuppressWarnings("unused")
    public int getWaterVapourContentUsed() {
        return this.scienceGoal.getRecommendedWVCIndex();
    }

    /**
     * Gets the total time estimate for the science goal, including ACA and the 12m compact array
     * and adjusted for full polarisation.
     *
     * @param skipTimeConstraints include or skip time constraints
     * @return Time for science goal in the "correct" units
     */
    @Override
    public Time getTotalTimeForScienceGoal(boolean skipTimeConstraints) throws UnableToCalculateTimeEstimateException {
        // Default total: ACA and the 12-m compact configuration included and polarization
        // adjusted, with constraints applied unless skipped.
        return getTotalTimeForScienceGoal(false, skipTimeConstraints, false, true);
    }

    @Override
    public Time getTotalTimeForScienceGoal(boolean excludeACA, boolean skipTimeConstraints,
                                           boolean exclude12mCompactConfiguration, boolean adjust4Pol) throws UnableToCalculateTimeEstimateException {

        // The key covers the four flags and the goal hash. Unlike getTotalRequestedTime, a hit is
        // used even on a new calculator, and its calibration state is restored through
        // restoreTimeData.
        Integer hashCode = Objects.hash(excludeACA, skipTimeConstraints, exclude12mCompactConfiguration, adjust4Pol, MiscUtils.getCacheHashcode(false, this.scienceGoal));

        TimeDataCache calculatedTimeData = scienceGoalTimeCache.get(hashCode);
        if (calculatedTimeData != null) {
            calculatedTimeData.restoreTimeData(this);
            return calculatedTimeData.getRequestedTime().deepCopy();
        }
        Time totalTime = Time.createTimeSec(0);

        PerformanceParameters perfParams = this.scienceGoal.getPerformanceParameters();

        SpectralSetupParameters spectralSetupParameters = this.scienceGoal.getSpectralSetupParameters();

        // Validation happens before any work. There must be at least one science spectral window
        // or a spectral scan, and a user-chosen bandwidth needs a positive reference width.
        if (spectralSetupParameters.getScienceSpectralWindowCount() == 0 &&
            !spectralSetupParameters.isSpectralScan()) {
          throw new UnableToCalculateTimeEstimateException("No Spectral Window/Element is set.");
        }

        if (PerformanceParameters.DESIREDSENSITIVITYFREQUENCYMEASURE_USER.equals(perfParams.getDesiredSensitivityFrequencyMeasure())) {
            if (perfParams.getDesiredSensitivityReferenceFrequencyWidth().getContent() <= 0D) {
                throw new UnableToCalculateTimeEstimateException("Positive \"Frequency Width\" value must be set in choosing " +
                                                                     "\"User\" type as \"Bandwidth used for Sensitivity\".");
            }

        }

        Time twelveMeterExecTime = Time.createTime();
        boolean isStandAloneACAProject = this.scienceGoal.isStandAloneACA();

        boolean isSolarScienceGoal = false;

        try {
            isSolarScienceGoal = this.scienceGoal.isSolarScienceGoal();
        } catch (UnknownEntityException e) {
          throw new UnableToCalculateTimeEstimateException(e);
        }


        // Stand-alone ACA goals have no 12-m time. Solar goals use the solar first-visit 12-m
        // time. Other goals use the override time or the first-visit requested time with
        // overheads, converted to a friendly unit.
        if (!isStandAloneACAProject) {
            if (isSolarScienceGoal) {
                // Short-circuit out of this since it is very different
                twelveMeterExecTime = getSolarExecutionTime(this.scienceGoal, true, Array.ARRAY_12M);
            } else {
                try {
                    boolean needsMoreTime = perfParams.getNeedsMoreTime();

                    twelveMeterExecTime =
                    (needsMoreTime) ? perfParams.getDesiredTime().deepCopy().convertToFriendlyUnit()
                    : getTotalRequestedTime(Array.ARRAY_12M,
                                            true
                                            , false, true).convertToFriendlyUnit();
                } catch (InvalidObsProgramParametersException e) {
                	throw new UnableToCalculateTimeEstimateException(e);
                }


            }
        }


        Time acaTime = Time.createTime();
        Time totalPowerTime = Time.createTime();
        // ACA and total power flags are read whatever excludeACA says; TP time is only computed
        // inside the ACA branch.
        boolean useACA = perfParams.gettrueUseACA();
        boolean useTotalPower = perfParams.gettrueUseTP();

        if (isStandAloneACAProject) {
            // ACA must always be included for a Stand Alone ACA project
            excludeACA = false;
        }

        // Both arrays use first-visit requested time with overheads, matching the 12-m estimate
        // above.
        if (!excludeACA && useACA) {
            try {
                acaTime = getTotalRequestedTime(Array.ARRAY_7M,
                                                true,
                                                false,
                                                true).convertToFriendlyUnit().convertToFriendlyUnit();
            } catch (InvalidObsProgramParametersException e) {
                throw new UnableToCalculateTimeEstimateException(e);
            }
            

            if (useTotalPower) {
            	try {
                    totalPowerTime = getTotalRequestedTime(Array.ARRAY_TP,
                                                           true,
                                                           false,
                                                           true).convertToFriendlyUnit();

                } catch (InvalidObsProgramParametersException e) {
                	throw new UnableToCalculateTimeEstimateException(e);
                }
             
            }
        }


        // The 12-m part is polarization-adjusted separately from the compact and ACA parts.
        if (adjust4Pol) {
            totalTime.aggregate(adjustForFullPolarization(twelveMeterExecTime));
        } else {
            totalTime.aggregate(twelveMeterExecTime);
        }

        try {

          
            // Only the larger of the ACA and TP times is added, so 5 h of ACA and 8 h of TP add 8
            // h.
            Time acaTPTime = (acaTime.isGreaterThan(totalPowerTime)) ? acaTime : totalPowerTime;

            if (exclude12mCompactConfiguration) {
                // Does not include compact config for finer grained control
                totalTime.aggregate(acaTPTime);
            } else {
                if (isStandAloneACAProject) {
                    totalTime.aggregate(acaTPTime);
                } else {
                    // Compact time is derived from the 12-m time before any adjustment, with
                    // polarization adjusted when adjust4Pol is set and constraints skipped. It is
                    // added together with the ACA/TP time.
                    totalTime.aggregate(getTimeForSecond12mCompactArray(twelveMeterExecTime, adjust4Pol, true).plus(acaTPTime));
                }
            }
        } catch (InvalidObsProgramParametersException e) {
            throw new UnableToCalculateTimeEstimateException(e);
        }

        // Constraints apply once to the summed total, using the 7-m array for stand-alone ACA
        // goals.
        if (!skipTimeConstraints) {
            // Now factor in the time constraints
            totalTime = factorInTimeConstrainedObserving(totalTime, (isStandAloneACAProject) ?
                                                                                  Array.ARRAY_7M : Array.ARRAY_12M);
        }
        TimeDataCache.TimeDataCacheBuilder requestedTimeCacheBuilder = TimeDataCache.builder();
        requestedTimeCacheBuilder.OG1ExecutionTime(OG1ExecutionTime.deepCopy()).
                                                                        overheadTimeCalObs(overheadTimeCalObs.deepCopy()).
                                                                        requestedTime(totalTime.deepCopy()).
                                                                        totalCalibrationSlewTime(this.totalCalibrationSlewTimes.deepCopy());
        // The result and the calibration state are cached for later calls with the same flags and
        // goal.
        scienceGoalTimeCache.put(hashCode, requestedTimeCacheBuilder.build());
        return totalTime;
    }

    /**
     * Collects each SB's on-source time by observing group. Science groups sum each target's first
     * integration time, and other groups record zero. Execution counts go into TimeOnSourceData
     * for later scaling. Arrays other than 7-m, TP and 12-m are not filtered.
     */
    @NonNull
    private List<TimeOnSourceData> getSBOnSourceData(@NonNull Array array, @NonNull SBRetriever schedblockRetriever)
            throws InvalidObsProgramParametersException {
        // One entry per SB kept by the filter, in retriever order; the stats method matches
        // entries by entity ID.
        List<TimeOnSourceData> sbOnSourceData = new ArrayList<>(30);

        List<SchedBlock> schedBlocks = schedblockRetriever.getSBs();

        for (SchedBlock schedBlock : schedBlocks) {
            double onSourceTime = 0;
            Map<String, Time> groupToTime = new HashMap<>(50);
            Time hackTime = Time.createTimeSec(onSourceTime);
            Time scienceTime = Time.createTimeSec(onSourceTime);

            int noOfExecs = schedBlock.getSchedBlockControl().getExecutionCount();

            if (array.equals(Array.ARRAY_7M)) {
                if (!schedBlock.isACA7mArraySB()) {
                    continue;
                }
            } else if (array.equals(Array.ARRAY_TP)) {
                if (!schedBlock.isTotalPowerScienceSB()) {
                    continue;
                }
            } else if (array.equals(Array.ARRAY_12M)) {
                if (!isTMSBToBeProcessed(schedBlock, schedBlocks)) {
                    continue;
                }
            }

            for (ObservingGroup observingGroup : schedBlock.getObservingGroup()) {
                Time tos = Time.createTimeSec(onSourceTime);
                SBTimeEstimateHelper.GroupType groupType;

                try {
                    groupType = SBTimeEstimateHelper.GroupType.getGroupType(observingGroup.getName());
                } catch (SBTimeEstimateHelper.UnknownObservingGroupTypeException e) {
                    throw new InvalidObsProgramParametersException(e);
                }

                if (groupType.equals(SBTimeEstimateHelper.GroupType.SCIENCE)) {
                    scienceTime.setContent(0);

                    OrderedTarget[] orderedTargets = observingGroup.getOrderedTarget();

                    for (OrderedTarget orderedTarget : orderedTargets) {
                        Target target = orderedTarget.getTarget();
                        target.getFirstScienceParameters().ifPresent(firstScienceParameters -> {

                            Time integrationTime = firstScienceParameters.getIntegrationTime().getTime();
                            tos.aggregate(integrationTime);
                            scienceTime.aggregate(integrationTime);
                        });
                    }
                }

                // Every group gets an entry, so calibrator groups are present with zero on-source
                // time rather than missing.
                groupToTime.put(observingGroup.getName(), tos);
            }

            if (isLogging) {
                logger.fine("Total on-source time recorded for SB (including intrascan latencies and " + noOfExecs +
                            " executions) " + schedBlock.getEntityID() + " is " + hackTime);
            }

            TimeOnSourceData timeOnSourceDataForSB = new TimeOnSourceData(schedBlock, noOfExecs);

            for (String groupName : groupToTime.keySet()) {
                if (isLogging) {
                    logger.fine("TOS for OG " + groupName + " is " + groupToTime.get(groupName));
                }
                timeOnSourceDataForSB.addTimeOnSourceForObservingGroup(groupName, groupToTime.get(groupName));
            }

            sbOnSourceData.add(timeOnSourceDataForSB);
        }

        return sbOnSourceData;
    }

    /**
     * Processes SchedBlock for its OnSourceData
     *
     * @param schedBlock
     * @return
     * @throws InvalidObsProgramParametersException
     */
    private static TimeOnSourceData getSBOnSourceData(@NonNull SchedBlock schedBlock) throws InvalidObsProgramParametersException {
        // Same grouping as the instance version for one SB, without any array filter. The static
        // helpers and the phase-cal atmospheric counting use it.
        double onSourceTime = 0;
        Map<String, Time> groupToTime = new HashMap<>(40);
        Time hackTime = Time.createTimeSec(onSourceTime);
        Time scienceTime = Time.createTimeSec(onSourceTime);
        int noOfExecs = schedBlock.getSchedBlockControl().getExecutionCount();

        for (ObservingGroup observingGroup : schedBlock.getObservingGroup()) {
            Time tos = Time.createTimeSec(onSourceTime);
            SBTimeEstimateHelper.GroupType groupType;

            try {
                groupType = SBTimeEstimateHelper.GroupType.getGroupType(observingGroup.getName());
            } catch (SBTimeEstimateHelper.UnknownObservingGroupTypeException e) {
                throw new InvalidObsProgramParametersException(e);
            }

            if (groupType.equals(SBTimeEstimateHelper.GroupType.SCIENCE)) {
                scienceTime.setContent(0);

                OrderedTarget[] orderedTargets = observingGroup.getOrderedTarget();

                for (OrderedTarget orderedTarget : orderedTargets) {
                    Target target = orderedTarget.getTarget();
                    target.getFirstScienceParameters().ifPresent(firstScienceParameters -> {
                        Time integrationTime = firstScienceParameters.getIntegrationTime().getTime();
                        tos.aggregate(integrationTime);
                        scienceTime.aggregate(integrationTime);
                    });
                }

            }

            groupToTime.put(observingGroup.getName(), tos);
        }

        TimeOnSourceData timeOnSourceDataForSB = new TimeOnSourceData(schedBlock, noOfExecs);

        for (String groupName : groupToTime.keySet()) {
            timeOnSourceDataForSB.addTimeOnSourceForObservingGroup(groupName, groupToTime.get(groupName));
        }

        return timeOnSourceDataForSB;
    }

    /**
     * Gets the total number of extra atm. calibs required when present phasecal objects on
     * the Group 2 programme(s)
     */
    private AtmCalList getNumberOfAtmCalsForPhaseCalibrations(boolean isForFirstVisitOnly, boolean useSingleExecutionOfSB,
                                                             @NonNull Array array, @NonNull SBRetriever sbRetriever) 
                                                             throws InvalidObsProgramParametersException {
        // Counts atmospheric calibrations during phase-calibrated science for each matching SB
        // with more than one science target. SBs with exactly one target are skipped. Total power
        // and other arrays pass the filter unchecked. In first-visit mode the loop ends at the
        // first SB that passes the filter, even one that is skipped.
        AtmCalList phaseCalAtmCalsOffGroup2Observations = new AtmCalList();
        
        List<SchedBlock> schedBlocks = 
                sbRetriever.getSBs();

        for (SchedBlock schedBlock : schedBlocks) {
          switch (array) {
          case ARRAY_7M:
            if (!schedBlock.isACA7mArraySB()) {
              continue;
            }
            break;
          case ARRAY_12M: 
            if (!isTMSBToBeProcessed(schedBlock, schedBlocks)) {
              continue;
            }
            break;
          default:
            break;
          }
   
            List<Target> groupTwoObservations = schedBlock.getScienceTargets();

            if (groupTwoObservations.size() == 1) {
                if (isForFirstVisitOnly) {
                    break;
                }

                continue;
            }

            List<Target> phaseCals = schedBlock.getAllTargets(PhaseCalParameters.phaseCalParametersFilter);

            getAtmCalsOffPhaseCal(useSingleExecutionOfSB, schedBlock, phaseCalAtmCalsOffGroup2Observations, phaseCals);

            // Will only look at the first visit if available
            if (isForFirstVisitOnly) {
                break;
            }
        }

        return phaseCalAtmCalsOffGroup2Observations;
    }

    /**
     * Steps through one execution's on-source time in phase-cal cycles and counts an atmospheric
     * calibration whenever the atmospheric cycle has run out, starting with one at time zero.
     * Example: 600 s on source, a 120 s phase cycle and a 480 s atmospheric cycle step at 0, 120,
     * 240, 360 and 480, with atmospheric calibrations at 0 and 480, so 2.
     */
    private static void getAtmCalsOffPhaseCal(boolean useSingleExecutionOfSB, @NonNull SchedBlock schedBlock, 
                                              @NonNull AtmCalList calRelatedAtmCals, 
                                              @NonNull List<Target> phaseCals)
                                              throws InvalidObsProgramParametersException {
        if (phaseCals.isEmpty()) {
            return;
        }

        // Infinite on-source time is rejected before the loop below steps through it.
        Time onSourceTime = getSBOnSourceData(schedBlock).getTimeOnSourcePerSBExecution();

        if (Double.isInfinite(onSourceTime.getContent())) {
            // Could get an SB that has a 0 Jy sensitivity
            throw new InvalidObsProgramParametersException("Infinite time on source required - is the sensitivity set to zero?");
        }


        // Only the first phase-cal target and its first parameter set give the cycle times; the
        // receiver band of that target selects the atmospheric cycle.
        Target phaseCalTarget = phaseCals.get(0);
        PhaseCalParameters[] phaseCalParametersList = phaseCalTarget.getPhaseCalParametersList();

        PhaseCalParameters phaseCalParams = phaseCalParametersList[0];

        assert phaseCalParams != null;

        long atmCalCycleTime = (long) AtmosphericTimer.getCycleTime(phaseCalTarget.getSpectralSpec().getReceiverBand()).getSecs();

        if (Log.logger(ObservingTimeCalculator.class).fine()) {
            Log.logger(ObservingTimeCalculator.class).fine("Atm cal cycleTime used: " + atmCalCycleTime + " for " + phaseCalTarget.getSpectralSpec().getReceiverBand());
        }

        long phaseCalCycleTime = (long) phaseCalParams.getCycleTime().getSecs();

        long timeLeft2NextAtmCal = 0L;
        long noOfAtmCalsOffGroup2Obs = 0;

        // Both cycle times are whole seconds after the casts, so the countdown works in integer
        // steps.
        for (int i = 0; i < onSourceTime.getSecs(); i = (int) (i + phaseCalCycleTime)) {
            // Note presumption here of integer numbers of seconds will make life a lot easier :-)
            timeLeft2NextAtmCal = timeLeft2NextAtmCal - phaseCalCycleTime;

            if (timeLeft2NextAtmCal <= 0L) {
                noOfAtmCalsOffGroup2Obs++;
                timeLeft2NextAtmCal = atmCalCycleTime;
            }
        }

        AtmCalsForSB atmCalsForSB = new AtmCalsForSB();
        atmCalsForSB.add(noOfAtmCalsOffGroup2Obs);
        // The execution count is 1 for single-execution requests and the SB's count otherwise; the
        // list is then scaled by it.
        atmCalsForSB.setSbExecutionCount((useSingleExecutionOfSB) ? 1 : schedBlock.getSchedBlockControl().getExecutionCount());
        calRelatedAtmCals.add(atmCalsForSB);
    }

    /**
     * Gets the total number of extra atm. calibs required when atm. calibs are requires for a Group 2
     * OG
     */

    private AtmCalList getNumberOfAtmCalsForScienceTargets(boolean isForFirstVisitOnly, boolean isForASingleSBExecution, 
                                                          @NonNull Array array, @NonNull SBRetriever sbRetriever)
                                                          throws InvalidObsProgramParametersException {
        // Counts atmospheric calibrations for SBs with exactly one science target. SBs without
        // targets are skipped with a warning. SBs with several targets are skipped, or end the
        // loop in first-visit mode.
        AtmCalList additionalAtmCalsForGroup2Observations = new AtmCalList();

        List<SchedBlock> schedBlocks = 
                sbRetriever.getSBs();

        for (SchedBlock schedBlock : schedBlocks) {
          switch (array) {
            case ARRAY_7M:
                if (!schedBlock.isACA7mArraySB()) {
                  continue;
                }
              break;
            case ARRAY_12M: 
                if (!isTMSBToBeProcessed(schedBlock, schedBlocks)) {
                  continue;
                }
              break;
            default:
              break;
            }
            List<Target> groupTwoObservations = schedBlock.getScienceTargets();

            if (groupTwoObservations == null || groupTwoObservations.isEmpty()) {
                Log.logger(ObservingTimeCalculator.class).warning("No science targets found in SB");
                continue;
            }

            // Early logic case - we cannot do anything with multiple science targets at present

            if (groupTwoObservations.size() > 1) {
                if (isForFirstVisitOnly) {
                    break;
                }

                continue;
            }

            getAtmCalsForScienceTargetsForSB(isForASingleSBExecution, additionalAtmCalsForGroup2Observations, schedBlock);

            if (isForFirstVisitOnly) {
                break;
            }
        }

        return additionalAtmCalsForGroup2Observations;
    }

    /**
     * Per target, ceil(first integration time / atmospheric cycle for the target's band), e.g.
     * 1500 s with a 600 s cycle gives 3. The SB gets one AtmCalsForSB carrying those counts and
     * the chosen execution count.
     */
    private static void getAtmCalsForScienceTargetsForSB(boolean isForASingleSBExecution, @NonNull AtmCalList scienceAtmCalsList, @NonNull SchedBlock schedBlock) {
        AtmCalsForSB atmCalsForTargets = new AtmCalsForSB();

        for (Target target : schedBlock.getScienceTargets()) {
            ScienceParameters[] scienceParametersList = target.getScienceParametersList();
            ScienceParameters scienceParameters = scienceParametersList[0];

            assert scienceParameters != null;

            Time cycleTime = AtmosphericTimer.getCycleTime(target.getSpectralSpec().getReceiverBand());

            if (Log.logger(ObservingTimeCalculator.class).fine()) {
                Log.logger(ObservingTimeCalculator.class).fine("Atm cal cycleTime used: " + cycleTime + " for " + target.getSpectralSpec().getReceiverBand());
            }

            assert cycleTime != null && !cycleTime.isZero();

            atmCalsForTargets.add((long) (Math.ceil(scienceParameters.getIntegrationTime().getSecs() / cycleTime.getSecs())));

        }

        atmCalsForTargets.setSbExecutionCount((isForASingleSBExecution) ? 1 : schedBlock.getSchedBlockControl().getExecutionCount());

        scienceAtmCalsList.add(atmCalsForTargets);
    }

    /**
     * Uses SBTimeEstimateHelper in its calculation - expected to be used in contexts where the repeated calculations
     * are not a problem - such as shown for the PG, etc. It should not be used anywhere where high volumes
     * of repeated calls may occur within the JVM - if you need to do that - inject your own caching to address that
     * issue.
     *
     * @param sb              SchedBlock being tested
     * @param scienceGoal     science goal - the inputs are not changed but this may not work properly of this is
     *                        a broken SG
     * @return a time object with the estimate on-source calibration time
     * @throws InvalidObsProgramParametersException
     * @throws SBTimeEstimateHelper.UnknownObservingGroupTypeException
     * @throws SourceNeverVisibleException
     */
    private static Time getCalibrationTimesEstimateFromSB(@NonNull SchedBlock sb, @NonNull ScienceGoal scienceGoal)
            throws InvalidObsProgramParametersException,
                   SBTimeEstimateHelper.UnknownObservingGroupTypeException, SourceNeverVisibleException {
        // A new calculator is built on each call, and the SB alone is fed in through a one-element
        // retriever. The result is calibration execution time plus slew plus scan-latency
        // overhead, covering all of the SB's executions.
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(scienceGoal);

        // The array comes from the SB's generation context, so a compact 12-m SB is handled
        // through the lone-compact rule of isTMSBToBeProcessed.
        Array schedBlockArray = sb.getSbGenerationContext().getArray().getArray();
        SBRetriever singleSBRetriever = () -> List.of(sb);

        Time execStats = calculator.getCalibrationExecutionTimeStats(true, 
                                                                     schedBlockArray, 
                                                                     scienceGoal.getKeyTargetParameters(), 
                                                                     false, 
                                                                     singleSBRetriever);

        // Read after the stats call, which is what fills these totals.
        Time totalSlewTimes = calculator.getCalibrationSlewTimes();
        Time calibrationOverheadTime = calculator.getOverheadTimeForCalObs();

        return execStats.plus(totalSlewTimes).plus(calibrationOverheadTime);
    }

    /**
     * Computes the overheads for a single SB. It does not consider multiple scans.
     *
     * @param schedBlock
     * @return Time with overheads
     * @throws InvalidObsProgramParametersException
     */
    private static Time getOnSourceOverheadsTime(@NonNull SchedBlock schedBlock) throws InvalidObsProgramParametersException {
        // Overhead for one execution: ceil(integration / subscan duration) subscans per science
        // parameter set at 1.5 s each, plus a single 100 s SB overhead. For example, 300 s in 30 s
        // subscans gives 15 s + 100 s = 115 s.
        int totalSubscanCount = 0;

        for (ObservingGroup observingGroup : schedBlock.getObservingGroup()) {

            SBTimeEstimateHelper.GroupType groupType;

            try {
                groupType = SBTimeEstimateHelper.getGroupType(observingGroup.getName());
            } catch (SBTimeEstimateHelper.UnknownObservingGroupTypeException e) {
                throw new InvalidObsProgramParametersException(e);
            }

            if (groupType.equals(SBTimeEstimateHelper.GroupType.SCIENCE)) {
                OrderedTarget[] orderedTargets = observingGroup.getOrderedTarget();

                for (OrderedTarget orderedTarget : orderedTargets) {
                    ScienceParameters[] scienceParametersList = orderedTarget.getTarget().getScienceParametersList();

                    for (ScienceParameters scienceParameters : scienceParametersList) {
                        double subscanDuration = scienceParameters.getSubScanDuration().getContentInDefaultUnits();
                        int subScanCount = (int) Math.ceil(scienceParameters.getIntegrationTime().
                                                                                   divide(subscanDuration).getContent());

                        totalSubscanCount += subScanCount;
                    }
                }
            }
        }

        Time subScanOverheads = SUBSCAN_LATENCY.multiply(totalSubscanCount);

        // Just add a SB Exec overhead
        return subScanOverheads.plus(SB_EXEC_OVERHEAD);
    }

    /**
     * Get the true time on sky for the SB, which is technically the so-called SB execution time, isn't it?
     *
     * @param schedBlock     schedBlock - assumed to be a valid sb
     * @return time on sky projected on the associated science goal
     */
    public static Time getTotalTOSTimeForSB(@NonNull SchedBlock schedBlock, boolean perSBExecution)
                                            throws InvalidObsProgramParametersException {
        // Per-execution on-source time, multiplied by the execution count unless perSBExecution.
        Time onSourceData = Time.createTimeSec(0d);
        onSourceData.aggregate(getSBOnSourceData(schedBlock).getTimeOnSourcePerSBExecution());

        if (!perSBExecution) {
            onSourceData = onSourceData.multiply(schedBlock.getSchedBlockControl().getExecutionCount());
        }

        return onSourceData;
    }

    /**
     * Computes the execution time for the SB alone - copes with session repetition
     *
     * @param schedBlock     SchedBlock in question
     * @param scienceGoal    The associated ScienceGoal
     * @return the execution time estimate for the SchedBlock
     */
    public static Time getExecutionTimeForSB(@NonNull SchedBlock schedBlock, 
                                             @NonNull ScienceGoal scienceGoal) 
                                             throws InvalidObsProgramParametersException, 
                                                    SBTimeEstimateHelper.UnknownObservingGroupTypeException {
        // Check-source parameters are post-processed before the calibration estimate runs, so the
        // estimate sees the SB after that step.
        try {
            CheckSourceIntermediateTarget.postProcessCheckSourceObservingParameters(schedBlock);
        } catch (SchedBlock.UnableToFindParentScienceGoalException e) {
            throw new InvalidObsProgramParametersException(e);
        }

        Time totalTime = Time.createTimeSec(0d);

        Time executionTimeCalibrationTimeFromSBData;

        try {
        executionTimeCalibrationTimeFromSBData = getCalibrationTimesEstimateFromSB(schedBlock, scienceGoal);
        } catch (SourceNeverVisibleException e) {
          throw new InvalidObsProgramParametersException(e);
      }

        // On-source time and on-source overhead are per execution and get scaled by the count,
        // while the calibration estimate already covers all executions and is added once. Example:
        // 40 min + 2 min over 3 executions gives 126 min plus calibration time.
        totalTime.aggregate(getSBOnSourceData(schedBlock).getTimeOnSourcePerSBExecution());
        totalTime.aggregate(getOnSourceOverheadsTime(schedBlock));

        if (Log.logger(ObservingTimeCalculator.class).fine()) {
            Log.logger(ObservingTimeCalculator.class).fine("Execution time (mins) for a single SB execution is : " + totalTime.getContentInUnits(Time.UNIT_MIN));
            Log.logger(ObservingTimeCalculator.class).fine("Calibration times : " + executionTimeCalibrationTimeFromSBData);
            Log.logger(ObservingTimeCalculator.class).fine("On-source time : " + getSBOnSourceData(schedBlock).getTimeOnSourcePerSBExecution());
            Log.logger(ObservingTimeCalculator.class).fine("Total on source time : " + getSBOnSourceData(schedBlock).getTimeOnSourcePerSBExecution().multiply(schedBlock.getSchedBlockControl().getExecutionCount()));
            Log.logger(ObservingTimeCalculator.class).fine("On-source overheads : " + getOnSourceOverheadsTime(schedBlock));
            Log.logger(ObservingTimeCalculator.class).fine("Total calculated SB execution time is : " + totalTime.multiply(schedBlock.getSchedBlockControl().getExecutionCount()));
        }

        return totalTime.multiply(schedBlock.getSchedBlockControl().getExecutionCount()).plus(executionTimeCalibrationTimeFromSBData);
    }

    /**
     * Gets SB execution count for an array
     * @param array array in question
     * @return execution count for the OUS holding the set of SBs
     * @throws InvalidObsProgramParametersException Problem with the underlying SG (nested exceptions
     *                                              would be better)
     */
public int getSBExecutionCount(@NonNull Array array) throws InvalidObsProgramParametersException, UnknownEntityException {
    // Looks only in the first grandchild ObsUnitSet and returns the execution count of its first
    // SB for the array, or 0 if none matches. Other arrays throw as soon as an SB is examined.
    generateSBs(this.scienceGoal);

    for (SchedBlock schedBlock : obsUnitSet.getObsUnitSet(0).getObsUnitSet(0).findSchedBlocks()) {
      switch (array) {
        case ARRAY_7M:
          if (schedBlock.isACA7mArraySB()) {
            return schedBlock.getSchedBlockControl().getExecutionCount();
          }
          break;
        case ARRAY_12M:
          if (schedBlock.is12mExtendedArraySB()) {
             return schedBlock.getSchedBlockControl().getExecutionCount();
          }
          break;
        default:
        throw new RuntimeException("Unable to process array type " + array);
      }
    }
  
    return 0;
  }
    /*************  Additional Data Rate methods ***********************/ 
   
    /**
     * This method should be used when multiple correlator configurations exist for a Science Goal as a consequence of the SpectralScan.
     * <br>It returns information on each correlator configuration.
     * @param array array in use
     * @return List of SpectralSpecDataRate objects
     */
    @Override
    public List<Phase1DataRateCalculator.SpectralSpecDataRate> getInstantaneousBaseBandBasedDataRates(@NonNull RequestedArray array) throws 
            Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException {
        // All data-rate methods delegate to the Phase1DataRateCalculator built in the constructor,
        // which holds this calculator.
        return this.phase1DataRateCalculator.getInstantaneousBaseBandBasedDataRates(array);
    }
    
    /**
     * Gets the average data rate
     * @param array array for which average data rate is required
     * @return average data rate for array required
     */
    @Override
    public DataRate getAverageDataRate(@NonNull Array array) throws Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException {
            return this.phase1DataRateCalculator.getAverageDataRate(array);
    }
    
    /**
     * Gets instantaneous dates rates based on the spectral specs in the science goal - this is not usually
     * useful for anything other than Spectral Scans
     * @param array array to be used
     */
    @Override
    public Map<SpectralSpec, DataRate> getInstantaneousSpectralSpecBasedDataRates(RequestedArray array) throws Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException {
        return this.phase1DataRateCalculator.getInstantaneousSpectralSpecBasedDataRates(array);
    }

    /**
     * Gets peak data rate for this goal
     * @param array array in use
     * @return peak data rate
     */
    @Override
    public DataRate getPeakDataRate(@NonNull Array array, boolean forFirstVisitOnly) throws Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException {
        return this.phase1DataRateCalculator.getPeakDataRate(array, forFirstVisitOnly);
    }

    /**
     * Gets the computed data storage volume for the given array
     * @param array array under consideration
     * @return data volume estimate
     */
    @Override
    public StorageVolume getDataVolume(@NonNull Array array) throws InvalidObsProgramParametersException {
        return this.phase1DataRateCalculator.getDataVolume(array);
    }

    /**
     * For cases where this calculator object is associated with a ScienceGoal - for internal use only
     * TODO Better Mock implementation to avoid this usage
     * This method instantiates a ScienceGoalSchedBlockGenerator which is based on an interface - so
     * we could write a mock implementation of that interface instead.
     *
     * @return the SBs generated for the science goal
     */
    public List<SchedBlock> getSBsViaSBGeneration() {
        List<SchedBlock> schedBlocks;
        try {
            // Used as the SBRetriever for getCalibrationExecutionTimeStats. Checked failures
            // become an unchecked WizardSBGenerationException naming the goal.
            this.obsUnitSet = generateSBs(this.scienceGoal);

            schedBlocks = this.obsUnitSet.findSchedBlocks();
        } catch (InvalidObsProgramParametersException | UnknownEntityException e) {
            throw new WizardSBGenerationException("Unable to get SBs " + e.getMessage() + " for scienceGoal " + this.scienceGoal.getName());
        }
        return schedBlocks;
    }
    /**
     * Returns true if SB generation is to be NOT be performed otherwise false.
     * TODO Better Mock implementation to avoid this usage
     *
     * @return
     */
    public boolean isNoSBGenerationToBePerformed() {
        // Reports the mode fixed at construction; generateSBs uses the same flag to return the
        // supplied ObsUnitSet.
        return this.isNoSBGenerationToBePerformed;
    }

  /**
   * For access to setUp injection only!
   * TODO Restructure this class so that these methods are really for test classes only.
   * @param OG1ExecutionTime
   */
  public void setOG1ExecutionTime(Time OG1ExecutionTime) {
    // Replaces the object outright; the next stats run zeroes and then mutates whatever instance
    // is set here.
    this.OG1ExecutionTime = OG1ExecutionTime;
  }

  /**
   * For access to setUp injection only!
   * TODO Restructure this class so that these methods are really for test classes only.
   * @param overheadTimeCalObs
   */
  public void setOverheadTimeCalObs(Time overheadTimeCalObs) {
    // Replaces the latency total object; a later stats run resets this same instance in place
    // before adding to it.
    this.overheadTimeCalObs = overheadTimeCalObs;
  }

  /**
   * For access to setUp injection only!
   * TODO Restructure this class so that these methods are really for test classes only.
   * @param totalCalibrationSlewTimes
   */
  public void setTotalCalibrationSlewTimes(Time totalCalibrationSlewTimes) {
    // Replaces the slew total object; a later stats run resets this same instance in place before
    // adding to it.
    this.totalCalibrationSlewTimes = totalCalibrationSlewTimes;
}
  }
