package alma.obsprep.services.experts;

import alma.hla.runtime.obsprep.util.Log;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.observatorycharacteristics.capabilities.AlmaCapabilities;
import alma.observatorycharacteristics.policies.AlmaPolicies;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.enumerations.Telescope;
import alma.obsprep.bo.obsproject.AbstractScienceGoal;
import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsProject;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.Rectangle;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.obsproject.UnableToFindSolutionException;
import alma.obsprep.bo.schedblock.CorrConfigMode;
import alma.obsprep.bo.schedblock.Range;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.guiutil.mvc.InvalidCoordException;
import alma.obsprep.guiutil.mvc.OutOfRangeException;
import alma.obsprep.ot.gui.toplevel.ObservingToolController;
import alma.obsprep.services.etc.ETCTimeCalculator;
import alma.obsprep.services.etc.ObservingTimeCalculator;
import alma.obsprep.services.etc.SourceNeverVisibleException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.SchedBlockWorker;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate.SBGenerationSchema;
import alma.obsprep.util.MinimumBoundingRectangle;
import alma.valuetypes.Angle;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.Sensitivity;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.Time;
import alma.valuetypes.UserSensitivity;

import com.google.common.collect.Sets;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

public class SchedBlockExpert {

    private final ScienceGoal scienceGoal;
    private final ObservingTimeCalculator timeCalculator;
    public static final double LOW_ELEVATION = 35.0;
    public static final double HIGH_RESOLUTION = 0.1;
    public static final double HOUR_ANGLE_STEP = 12.0;

    public static class UnableToDetermine12mCompactConfiguration extends Exception {
    }

    /**
     * The policy values are read once, when the class is initialised. Changes to AlmaPolicies
     * afterwards are not seen here.
     */
    public static final Time NOMINAL_SB_LENGTH = AlmaPolicies.getInstance()
            .getNominalSbLength();
    public static final double NOMINAL_TOTAL_TO_SCIENCE_RATIO =
            AlmaPolicies.getInstance().getNominalTotalToScienceRatio();
    public static final double NOMINAL_TOTAL_TO_WALSH_RATIO =
            AlmaPolicies.getInstance().getNominalTotalToWalshScienceRatio();
    public static final double NOMINAL_TOTAL_TO_SCIENCE_MULTIPLE_TUNINGS_RATIO =
            AlmaPolicies.getInstance().getNominalTotalToScienceMultipleTuningsRatio();
    public static final double NOMINAL_TOTAL_TO_SCIENCE_ACA_7M_RATIO =
            AlmaPolicies.getInstance().getNominalTotalToScienceACA7MRatio();

    public static final double NOMINAL_TOTAL_TO_SCIENCE_DGC_RATIO =
            AlmaPolicies.getInstance().getNominalTotalToScienceDGCRatio();

    public static final double NOMINAL_TOTAL_TO_POLARIZATION_RATIO=
            AlmaPolicies.getInstance().getNominalTotalToSciencePolarizationRatio();

    public static final Time TP_NOMINAL_SB_LENGTH =
            AlmaPolicies.getInstance().getTPNominalSbLength();

    public static SchedBlockExpert getInstance(@NonNull final ScienceGoal sg) {
        // One expert is cached on each science goal. Later calls return that stored instance,
        // along with its time calculator, instead of building a new one.
        SchedBlockExpert sbe = (SchedBlockExpert) sg.getSchedBlockExpert();
        if (sbe == null) {
            synchronized (SchedBlockExpert.class) {
                sbe = (SchedBlockExpert) sg.getSchedBlockExpert();
                if (sbe == null) {
                    sbe = new SchedBlockExpert(sg);
                    sg.setSchedBlockExpert(sbe);
                }

            }
        }
        return sbe;
    }

    private SchedBlockExpert(@NonNull final ScienceGoal scienceGoal) {
        this.scienceGoal = scienceGoal;
        timeCalculator = new ObservingTimeCalculator(scienceGoal);
    }

    public List<Range> calcHourAngleRange() {
        // This is a single symmetric range, which is why calcAllocatedSensitivity scales by
        // sqrt(1).
        return Arrays.asList(new Range(-HOUR_ANGLE_STEP, HOUR_ANGLE_STEP));
    }

    /**
     * Calculate the range of angular resolutions for which we have to
     * create a SchedBlock. Result is in arcseconds.
     */
    @Deprecated(forRemoval = true)
    public ArrayList<Range> calcBLResolutionRange() throws InvalidObsProgramParametersException {
        // Non-ALMA telescopes get one (0, 0) range, and no performance parameters are read.
        if (!Telescope.getTelescopeSelection().equals(Telescope.ALMA)) {
            ArrayList<Range> ranges = new ArrayList<Range>();
            ranges.add(new Range(0, 0));
            return ranges;
        }

        PerformanceParameters performanceParameters = scienceGoal.getPerformanceParameters();
        double baseArcsecond = performanceParameters.getDesiredAngularResolution().getContentInUnits(Angle.UNIT_ARCSEC);
        double lasArcsecond = performanceParameters.getDesiredLargestScale().getContentInUnits(Angle.UNIT_ARCSEC);

        ArrayList<Range> rangeList = new ArrayList<Range>();

        rangeList.add(new Range(baseArcsecond * 0.5D, baseArcsecond * 1.5D));

        // Each extra range is anchored at 45 times the previous base (50 × 0.9), and another is
        // added while 50 × base is still below the largest scale. For example, a base of 0.1 and a
        // largest scale of 10 give ranges 0.05–0.15 and 2.25–6.75. The next test is 225 < 10,
        // which fails, so the loop stops.
        while ((baseArcsecond * 50) < lasArcsecond) {
            final double newBase = baseArcsecond * 50 * 0.900;
            // The new base only fails to exceed the old one when the base is zero or negative.
            // Without this throw the loop would never end for those inputs.
            if (baseArcsecond >= newBase) {
                throw new InvalidObsProgramParametersException("Invalid AngularResolution");
            }
            baseArcsecond = newBase;
            rangeList.add(new Range(baseArcsecond * 0.5D, baseArcsecond * 1.5D));

        }
        return rangeList;
    }

    public List<Range> calcACAResolutionRange() {

        // Resolution for ACA, for the time being, do not handle the
        // resolution
        ArrayList<Range> rangeList = new ArrayList<Range>();
        // ACA gets one (0, 0) range regardless of the requested resolution.
        rangeList.add(new Range(0, 0));

        return rangeList;
    }

    /**
     * Calculate how many SchedBlocks need to be generated for the given observing parameters
     */
    public static int calcExecutionCount(@NonNull Time totalOnSourceTime, @NonNull Set<SBGenerationSchema> sbGenerationSchema) {
        // The on-source time is scaled to elapsed time and divided into nominal-length SBs,
        // rounded up. For example, 60 min on source with a ratio of 2.0 is 120 min; if the nominal
        // length were 50 min, that gives ceil(2.4) = 3 executions.
        Time totalObsTime = totalOnSourceTime.multiply(getNominalExecutionTimeToTOSRatio(sbGenerationSchema));
        return (int) Math.ceil(totalObsTime.getContentInUnits(Time.UNIT_MIN) / NOMINAL_SB_LENGTH.getContentInUnits(Time.UNIT_MIN));
    }

    /**
     * Calculate how many SchedBlocks need to be generated for the given observing parameters
     *
     * @param useACA do we need to use the ACA time instead?
     * @param sbGenerationSchema Set of the SBGenerationSchema values of the set of SchedBlocks that we intend to use
     *
     * @return Number of SB executions
     * @throws SourceNeverVisibleException Source is not visible
     * @throws InvalidFrequencyException User supplied frequency is invalid
     * @throws UnableToFindSolutionException Unable to find a solution
     */
    public int calcExecutionCountForAllSources(boolean useACA, Set<SBGenerationSchema> sbGenerationSchema) throws InvalidFrequencyException, SourceNeverVisibleException, UnableToFindSolutionException {
        Time totalObsTime = calcExecutionTimeForAllSources(useACA, sbGenerationSchema);

        // the per s.b. observable length
        Time sbTimeAvailableForScience = getNominalObsLengthPolicy();
        // The observable length equals the nominal SB length because the safety fraction is zero.
        // Any remainder adds a whole extra execution.
        int executionCount = (int) Math.ceil(totalObsTime.getContentInDefaultUnits() / sbTimeAvailableForScience.getContentInDefaultUnits());

        return executionCount;
    }

    /**
     * Calculates the time required by each execution for this science goal.
     *
     * @param useACA whether the ACA time is returned instead
     * @param sbGenerationSchema List the type of SchedBlocks that we are generating
     * @return the time for each execution
     * @throws SourceNeverVisibleException Source is not visible
     * @throws InvalidFrequencyException User specified frequency is invalid
     */
    public Time calcExecutionTime(boolean useACA, @NonNull Set<SBGenerationSchema> sbGenerationSchema) throws InvalidFrequencyException, SourceNeverVisibleException {

        Time singleObservationTime = null;

        Array array = scienceGoal.isStandAloneACA() ? Array.ARRAY_7M : Array.ARRAY_12M;
        // The pointing count comes from the sole target parameters, so this method assumes exactly
        // one target.
        int numPointings = scienceGoal.getSoleTargetParameters().getNumberOfPointings(array);

        // The ACA path returns the larger of the TP and 7m single-point times. That value is not
        // multiplied by the pointing count or the execution-to-on-source ratio.
        if (useACA) {
            return timeCalculateACA(); // This is an upper limit
        }

        // Calculate on source time, then
        // assume ratio of observation time to on source time
        singleObservationTime = timeCalculate(); // on source time for each pointing
        singleObservationTime = singleObservationTime.multiply(numPointings);

        singleObservationTime = singleObservationTime.multiply(getNominalExecutionTimeToTOSRatio(sbGenerationSchema));

        return singleObservationTime;
    }

    /**
     * Calculates the time required for all SchedBlock executions for this science goal.
     *
     * @param useACA whether the ACA time is returned instead
     * @param sbGenerationSchema what type of SchedBlocks do we intend to generate and execute for this ScienceGoal?
     * @return the time for all executions of the SchedBlocks that we will generate
     * @throws SourceNeverVisibleException Source is not visible
     * @throws InvalidFrequencyException User specified frequency is invalid
     * @throws UnableToFindSolutionException Unable to find a solution
     */
    public Time calcExecutionTimeForAllSources(boolean useACA, @NonNull Set<SBGenerationSchema> sbGenerationSchema) throws InvalidFrequencyException, SourceNeverVisibleException, UnableToFindSolutionException {
        Time obsTime = Time.createTime(0,Time.UNIT_S);

        // As in calcExecutionTime, ACA uses only the sole target parameters and skips the
        // per-target loop and the ratio.
        if(useACA){
            return timeCalculateACA();
        }

        RequestedArray array = scienceGoal.isStandAloneACA()? RequestedArray.SEVEN_M:RequestedArray.TWELVE_M;

        // Each target contributes its single-pointing time multiplied by its own pointing count.
        // The sum is then scaled once by the schema ratio below.
        for(TargetParameters targetParameters : scienceGoal.getTargetParameters()){
            int numberOfPointings = targetParameters.getNumberOfPointings(array.getArray());
            Time timeForTarget = timeCalculate(targetParameters, array);
            obsTime.aggregate(timeForTarget.multiply(numberOfPointings)); //total on source time for this target
        }

        //Scale the on source time by the nominal ratio of execution time to on source time
        obsTime = obsTime.multiply(getNominalExecutionTimeToTOSRatio(sbGenerationSchema));
        return obsTime;
    }

    /**
     * Method to calculate allocated sensitivity for the SchedBlocks generated by a given science goal.
     * This is sqrt(number of hour angle ranges) multiplied by the
     * sensitivity for the finest angular spec.
     *
     * @return the allocated sensitivity of the science goal
     */
    public Sensitivity calcAllocatedSensitivity() {
        UserSensitivity userSensitivity = null;
        try {
            userSensitivity = scienceGoal.getPerformanceParameters().getSensitivityForFinestAR();
        } catch (InvalidObsProgramParametersException e) {
            Log.logger(SchedBlockExpert.class).warning("Unable to calculate allocated sensitivity " + e.getMessage());
            // Invalid User sensitivity. Return a default Sensitivity
            return Sensitivity.createSensitivity();
        }
        // calcHourAngleRange always returns a single range, so the square-root factor is 1. The
        // allocated sensitivity equals the user sensitivity at the finest angular resolution.
        double allocatedSensitivityValueInMJy = Math.sqrt(calcHourAngleRange().size())
                * userSensitivity.getContentInUnits(Sensitivity.UNIT_MJY);
        return Sensitivity.createSensitivity(allocatedSensitivityValueInMJy, Sensitivity.UNIT_MJY);
    }



    public Time timeCalculate() throws InvalidFrequencyException, SourceNeverVisibleException {
        Sensitivity sensitivity = calcAllocatedSensitivity();
        TargetParameters soleTargetParameters = scienceGoal.getSoleTargetParameters();
        PerformanceParameters performanceParameters = scienceGoal.getPerformanceParameters();
        Array array = scienceGoal.isStandAloneACA() ? Array.ARRAY_7M : Array.ARRAY_12M;

        // This variant always uses the sole target and no correlator conversion. The per-target
        // overload instead takes the conversion from the array and passes false for the boolean
        // flag.
        Time time = timeCalculator.singlePointOnSourceTime(array, sensitivity,
                soleTargetParameters, performanceParameters.getSensitivityFrequencyWidth(), true,
                ETCTimeCalculator.CorrelatorModeConversionEnum.NoCorrelatorConversion);

        return time;
    }

    /**
     * Returns the time-on-source based on the CorrelatorModeConversionEnum valid for this array
     *
     * @param targetParameters the target parameters to consider
     * @param array the array to consider
     * @return required time on source
     * @throws InvalidFrequencyException frequency issue
     * @throws SourceNeverVisibleException visibility issue
     */
    public Time timeCalculate(@NonNull TargetParameters targetParameters, @NonNull RequestedArray array) throws InvalidFrequencyException, SourceNeverVisibleException {
        Sensitivity sensitivity = calcAllocatedSensitivity(); // Allocated sensitivity for this SB
        PerformanceParameters performanceParameters = scienceGoal.getPerformanceParameters();

        // The correlator conversion is determined from the array
        ETCTimeCalculator.CorrelatorModeConversionEnum conversionMode = CorrConfigMode.getCorrelatorConversionMode(array.getArray());


        // this is the minimum imaging time for the configuration that gets the
        // requested sensitivity
        Time time = timeCalculator.singlePointOnSourceTime(array.getArray(), sensitivity,
                targetParameters, performanceParameters.getSensitivityFrequencyWidth(), false,
                conversionMode
        );

        // Not multiplied by the number of pointings here
        return time;
    }

    /**
     * The ACA time is treated differently to Main Array time, because the
     * total power and correlator configurations are separate. The larger of
     * the total power and 7m times is returned.
     *
     * This is an upper limit (2 bit)
     *
     * @return the time received from the time calculator.
     */
    public Time timeCalculateACA() throws InvalidFrequencyException, SourceNeverVisibleException {
        Sensitivity sensitivity = calcAllocatedSensitivity();
        TargetParameters soleTargetParameters = scienceGoal.getSoleTargetParameters();
        PerformanceParameters performanceParameters = scienceGoal.getPerformanceParameters();
        Time time7m;
        Time timeTP;
        Time time = null;

        //TP converts the 4 bit mode to 2 bit, 7m uses no conversion
        timeTP = timeCalculator.singlePointOnSourceTime(Array.ARRAY_TP, sensitivity, soleTargetParameters,
                performanceParameters.getSensitivityFrequencyWidth(), true, ETCTimeCalculator.CorrelatorModeConversionEnum.Convert4BitModeTo2Bit);

        time7m = timeCalculator.singlePointOnSourceTime(Array.ARRAY_7M, sensitivity, soleTargetParameters,
                performanceParameters.getSensitivityFrequencyWidth(), true,
                ETCTimeCalculator.CorrelatorModeConversionEnum.NoCorrelatorConversion);

        // The longer of the two times is returned. On a tie the 7m time wins.
        time = timeTP.getContentInDefaultUnits() > time7m.getContentInDefaultUnits() ? timeTP : time7m;

        return time;
    }

    /**
     * Get the policy for the default length of an SchedBlock execution
     */
    @Deprecated(forRemoval = true)
    public Time getNominalSBLengthPolicy() {
        return NOMINAL_SB_LENGTH;
    }

    /**
     * Get the policy for the default length of an SchedBlock execution
     */
    public Time getNominalSBLengthPolicy(@NonNull RequestedArray array) {
        // Only TP has its own nominal length. All other arrays share NOMINAL_SB_LENGTH.
        return RequestedArray.TP.equals(array) ? TP_NOMINAL_SB_LENGTH : NOMINAL_SB_LENGTH;
    }

    /**
     * Get the policy for the default length of an SchedBlock execution, less any policy for safety
     *
     * @return the policy for the default length of an SchedBlock execution, less the SB safety overhead
     */
    public Time getNominalObsLengthPolicy() {
        Time nominalDefaultSBLength = getNominalSBLengthPolicy();
        double nominalDefaultSBMinutes = nominalDefaultSBLength.getContentInUnits(Time.UNIT_MIN);
        // The safety fraction is zero, so the result equals the nominal SB length. Math.max stops
        // a negative safety value from making the length longer.
        double safetyMinutes = nominalDefaultSBMinutes * 0.0D;
        double obsTimeMinutes = nominalDefaultSBMinutes - Math.max(safetyMinutes, 0D);
        Time nominalDefaultOTLength = Time.createTime(obsTimeMinutes, Time.UNIT_MIN);

        return nominalDefaultOTLength;
    }

    /**
     * Helper method to determine if we should be using TP or not
     * @return boolean indicating if we should be using TP or not
     */
    public boolean getUseTPArray() {
        return determineIfTPArrayIsToBeUsed(scienceGoal.getPerformanceParameters().getUseACA(), scienceGoal);
    }


    /**
     * Static method to return a list of all the SchedBlocks in the primary project's
     * Observing Program
     *
     * @return List of SchedBlocks in Observing Program
     * @throws SchedBlock.UnableToFindParentScienceGoalException if a SchedBlock's parent science goal cannot be found
     */
    public static List<SchedBlock> getAllSBsInObsProgram() throws SchedBlock.UnableToFindParentScienceGoalException {
        ObsProject obsProject = ObservingToolController.getOTGui().getPrimaryProject();

        // A missing primary project is an error here. A project with no ObsProgram gives an empty
        // list instead.
        if (obsProject == null) {
            throw new NullPointerException("Illegal argument. The argument cannot be null: obsUnitSet");
        }


        List<SchedBlock> sbList = new ArrayList<SchedBlock>();

        ObsProgram obsProgram = obsProject.getObsProgram();
        if (obsProgram == null) {
            return sbList;
        }

        AbstractScienceGoal[] scienceGoalArray = obsProgram.getAbstractScienceGoal();

        for (AbstractScienceGoal as : scienceGoalArray) {
            // Every science goal in the program is cast to ScienceGoal. Any other
            // AbstractScienceGoal subtype would throw ClassCastException.
            ScienceGoal sg = (ScienceGoal) as;

            sbList.addAll(SchedBlockWorker.findSBsInSG(sg));
        }
        return sbList;
    }


    /**
     * Helper method to determine if we should be using TP or not.
     *
     * @param userRequestedACA did the user request that we use ACA at all?
     * @param goal the ScienceGoal we are generating configurations from
     * @return boolean indicating whether or not we should use the TP array
     */
    public static boolean determineIfTPArrayIsToBeUsed(boolean userRequestedACA, @NonNull ScienceGoal goal) {
        AlmaCapabilities capabilities = AlmaCapabilities.getInstance();
        boolean fine = Log.logger(SchedBlockExpert.class).fine();
        boolean useTP = false;

        // The order of the checks sets the result. A user who does not request ACA never gets TP.
        // A solar goal always gets TP, before antenna, scale or receiver checks. After that, TP
        // needs TP antennas and a spectral line or scan setup.
        if (!userRequestedACA) {
            return false;
        }

        // if the source is the Sun we always need TP
        try {
            if (goal.isSolarScienceGoal()) {
                return true;
            }
        } catch (UnknownEntityException e1) {
            // this should never really happen
            throw new IllegalArgumentException("Cannot determine if science goal is solar");
        }

        SpectralSetupParameters spsp = goal.getSpectralSetupParameters();
        // TP is only considered for spectral line or scan with TP antennas available
        if ((capabilities.getNumAntennas(Array.ARRAY_TP, spsp) > 0) &&
                (spsp.isSpectralScan() || spsp.isSpectralLine())) {
            useTP = true;

            // If the array recoverable scale exceeds the requested largest scale then
            // we don't need TP.
            PerformanceParameters performanceParameters = goal.getPerformanceParameters();
            // A zero largest scale turns TP off. Otherwise TP stays on unless the requested scale
            // is below what the 7m array can recover.
            if (!performanceParameters.getDesiredLargestScale().isZero()) {
                Angle largestScaleLimitInArcsec = performanceParameters.getDesiredLargestScale();
                assert largestScaleLimitInArcsec != null;
                double skyFrequency = goal.getRepresentativeFrequencyInSky().getContentInGHz();
                TargetParameters[] targetParameters = goal.getTargetParameters();
                Double recoverableScaleInArcsec;
                try {
                    //This should be updated to get a suitable compact config
                    Configuration compactConfiguration = Configuration.getKnownConfigurations(RequestedArray.SEVEN_M).get(0);
                    recoverableScaleInArcsec = compactConfiguration.getRecoverableScale(skyFrequency, targetParameters, RequestedArray.SEVEN_M);
                } catch (InvalidConfigurationParametersException e) {
                    // We could not determine an ACA 7m configuration
                    if (fine) {
                        Log.logger(SchedBlockExpert.class).warning("Unable to determine ACA 7m configuration: " + e.getMessage());
                    }
                    // If no 7m configuration can be found, this returns true at once and skips the
                    // DSB check below. A DSB receiver can therefore still end up with TP on this
                    // path.
                    return true;
                }

                assert (recoverableScaleInArcsec != null && (recoverableScaleInArcsec > 0.0D));
                if (fine) {
                    Log.logger(SchedBlockExpert.class).finer(String.format("ACA 7m recoverable scale : %.5g (arcsec) Desired angular scale : %.5g (arcsec)",
                            recoverableScaleInArcsec,
                            largestScaleLimitInArcsec.getContentInUnits(Angle.UNIT_ARCSEC)));
                }

                if (largestScaleLimitInArcsec.getContentInUnits(Angle.UNIT_ARCSEC) < recoverableScaleInArcsec) {
                    if (fine) {
                        Log.logger(SchedBlockExpert.class).finer("LAS requested can be recovered with the " +
                                "ACA 7m alone: TP omitted");
                    }
                    useTP = false;
                }
            }else{
                //If the largest scale is zero then by default we only need 7m
                useTP = false;
            }

            // Don't include TP if a DSB receiver is detected
            if ((spsp.getScienceSpectralWindowCount() > 0)) {
                try {
                    if ((ReceiverBand.getReceiverBand(spsp)).getType().equals(
                            "DSB")) {
                        if (fine) {
                            Log.logger(SchedBlockExpert.class).fine("DSB receiver being used: TP not scheduled");
                        }
                        useTP = false;

                    }
                } catch (ReceiverBand.ReceiverNotFoundException f) {
                    // unable to determine if the receiver is a DSB or not
                    if (fine) {
                        Log.logger(SchedBlockExpert.class).warning("Unable to determine whether we should use TP: " + f.getMessage());
                    }
                    useTP = false;
                } catch (IllegalArgumentException e) {
                    if (fine) {
                        Log.logger(SchedBlockExpert.class).warning("Unable to determine whether we should use TP: " + e.getMessage());
                    }
                    useTP = false;
                }
            }
        }
        return useTP;
    }

    /**
     * Returns the total time required to execute (i.e. on-source time / efficiency)
     * the given SchedBlock
     *
     * @param sb SchedBlock to use
     * @return Time required to execute the given SchedBlock
     */
    public static IntTimeSource getTotalExecutionTimeForSB(SchedBlock sb, EnumSet<SBGenerationSchema> sbGenerationSchemas) {
        // Elapsed time is on-source time scaled by the same single schema ratio used for execution
        // counts.
        IntTimeSource tos = getTotalTOSForSB(sb);
        IntTimeSource totalExeTime = (IntTimeSource) tos.multiply(
            getNominalExecutionTimeToTOSRatio(sbGenerationSchemas)
        );
        return totalExeTime;
    }

    /**
     * Calculate a nominal (minimum) ratio between total time and TOS
     *
     * @param sbGenerationSchemas - A set of SchedBlockGenerationSchemas that indicate what SB generation rules should be calculated
     * @return the nominal (minimum) ratio between total elapsed time for an sb and its total on source time
     */
    public static double getNominalExecutionTimeToTOSRatio(@NonNull Set<SBGenerationSchema> sbGenerationSchemas) {
        // Only one ratio is ever applied, chosen by precedence. ACA_7M wins over any DGC schema,
        // then Walsh long-baseline, then multiple tuning or spectral scan, then polarisation.
        // Combined schemas are never multiplied together. An empty set gives the default science
        // ratio.
        double ratio = NOMINAL_TOTAL_TO_SCIENCE_RATIO;

        if (sbGenerationSchemas.contains(SBGenerationSchema.ACA_7M)) {
            ratio = NOMINAL_TOTAL_TO_SCIENCE_ACA_7M_RATIO;
        } else if (!Sets.intersection(EnumSet.of(SBGenerationSchema.DGC_B2B, SBGenerationSchema.DGC_BWSW, SBGenerationSchema.DGC), sbGenerationSchemas).isEmpty()) {
            ratio = NOMINAL_TOTAL_TO_SCIENCE_DGC_RATIO;
        } else if (sbGenerationSchemas.contains(SBGenerationSchema.HIGHBAND_WALSH_LONGBASELINE)) {
            ratio = NOMINAL_TOTAL_TO_WALSH_RATIO;
        } else if (!Sets.intersection(EnumSet.of(SBGenerationSchema.MULTIPLE_TUNING, SBGenerationSchema.SPECTRAL_SCAN), sbGenerationSchemas).isEmpty()) {
            ratio = NOMINAL_TOTAL_TO_SCIENCE_MULTIPLE_TUNINGS_RATIO;
        } else if (sbGenerationSchemas.contains(SBGenerationSchema.POLARISATION)) {
            ratio = NOMINAL_TOTAL_TO_POLARIZATION_RATIO;
        }

        return ratio;
    }

    /**
     * Determine the total time on source (Note: NOT the Total elapsed execution time for the
     * SchedBlock) of a given SchedBlock
     *
     * @param sb SchedBlock to use
     *
     * @return total time on source
     */
    public static IntTimeSource getTotalTOSForSB(SchedBlock sb) {
        IntTimeSource totalOnSourceTime = IntTimeSource
                .createIntTimeSource(0.0D, IntTimeSource.UNIT_S);

        // On-source time is the sum of the integration times of every science parameters entry on
        // every science target. An SB with none gives 0 s.
        List<Target> targets = sb.getAllTargets(ScienceParameters.scienceParametersFilter);

        for (Target t : targets) {
            ScienceParameters[] scienceParameters = t
                    .getScienceParametersList();

            for (ScienceParameters scienceParameter : scienceParameters) {
                totalOnSourceTime = (IntTimeSource) totalOnSourceTime.plus(scienceParameter
                        .getIntegrationTime());
            }
        }
        return totalOnSourceTime;
    }

    /**
     * Helper method to work out the most compact bounding rectangle that
     * encompasses the given pointing coordinates.
     *
     * @param fieldCenterCoords         - Coordinates of the center of the field of view of the observation
     * @param pointingPatternCoords the fov coordinates
     * @return A bounding rectangle around the pointings
     */
    public static Rectangle getBoundingRectangle(SkyCoordinates fieldCenterCoords,
                                                 SkyCoordinates[] pointingPatternCoords) throws IllegalArgumentException {
        ArrayList<SkyCoordinates> offsetCoords = new ArrayList<SkyCoordinates>();
        Rectangle rectangle = Rectangle.createRectangle();
        boolean fine = Log.logger(SchedBlockExpert.class).fine();
        try {
            if (fine) {
                Log.logger(SchedBlockExpert.class).fine(String.format("Rectangle origin: RA %s Dec %s ",
                        fieldCenterCoords.getLongitude().toHHMMSS(), fieldCenterCoords.getLatitude().toDDMMSS()));
            }
        } catch (OutOfRangeException e) {
            // ignore this - just a troubleshooting method
        } catch (InvalidCoordException e) {
            // ignore this - just a troubleshooting method
        }


        // First reduce all pointings into a set of unique ICRS offsets, we
        // don't want duplicate pointings messing with the bounding rectangle
        // (like when doing mosaics with optimized phase centers!)
        for (int i = 0; i < pointingPatternCoords.length; i++) {
            // Pointings are reduced to offsets from the field centre. Pointings already given as
            // offsets are taken as they are, so the dedupe and all geometry below work in offset
            // arcseconds.
            SkyCoordinates thisPointingInICRS =
                    (pointingPatternCoords[i].isOffsetCoordinates() ?
                            pointingPatternCoords[i].deepCopy() : pointingPatternCoords[i].getOffsetCoordinates(fieldCenterCoords));

            boolean exists = false;
            for (SkyCoordinates currPointing : offsetCoords) {
                // Duplicates are found by exact equality of both longitude and latitude.
                // Near-equal offsets stay as separate points.
                if (currPointing.getLongitude().isEqual(thisPointingInICRS.getLongitude())
                        && currPointing.getLatitude().isEqual(thisPointingInICRS.getLatitude())) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                offsetCoords.add(thisPointingInICRS);
            }
        }

        // This is reachable only when the pointing pattern array is empty.
        if (offsetCoords.isEmpty()) {
            throw new IllegalArgumentException(
                    "Illegal argument: offsetSkyCoords.size() (" + offsetCoords.size() + ") did not pass the test: offsetSkyCoords.size() == 0");
        }
        //-----------
        // Determine the maximum separation between a pointing and another
        // one as a line
        Line maxLine = determineMaximumSeparationBetweenPointings(offsetCoords);
        assert maxLine != null;

        StringBuilder logBuilder = new StringBuilder();

        // Next determine the minimum area rectangle around all the pointings
        MinimumBoundingRectangle mbr = new MinimumBoundingRectangle();
        MinimumBoundingRectangle.BoundedRectangle boundedRectangle = null;

        try {

            boundedRectangle = mbr.determineMinimumBoundRectangleForCoordinates(offsetCoords);

            assert boundedRectangle != null;

            if (Log.logger(SchedBlockExpert.class).fine()) {
                Log.logger(SchedBlockExpert.class).fine("boundedRectangle (without 7m beam width included) : " + boundedRectangle);
            }

            // The bounding rectangle we have just created doesn't take into account the
            // additional big dish effect size, i.e. the TP.
            rectangle.setLong(Angle.createAngle(boundedRectangle.getSide(MinimumBoundingRectangle.BoundedRectangle.SideType.LONGEST).getSideLength(),
                    Angle.UNIT_ARCSEC));
            rectangle.setShort(Angle.createAngle(boundedRectangle.getSide(MinimumBoundingRectangle.BoundedRectangle.SideType.SHORTEST).getSideLength(),
                    Angle.UNIT_ARCSEC));

            // The returned rotation angle is in degrees
            final double adjustedRotationAngle = boundedRectangle.getRotationAngle();

            if (fine) {
                Log.logger(SchedBlockExpert.class).fine("Adjusted rotation angle (degs) : " + adjustedRotationAngle);
            }

            rectangle.setRotationAngle(Angle.createAngle(adjustedRotationAngle, Angle.UNIT_DEG));

            // Old TP vertices are cleared first so that vertices from an earlier call do not mix
            // with the new ones.
            rectangle.clearTPVertices();
            logBuilder.setLength(0);

            for (Iterator i = boundedRectangle.getRectangle().iterator(); i.hasNext(); ) {
                Point2D thisPoint = (Point2D) i.next();
                Angle longitudeAngle = Angle.createAngle(thisPoint.getX(), Angle.UNIT_ARCSEC);
                Angle latitudeAngle = Angle.createAngle(thisPoint.getY(), Angle.UNIT_ARCSEC);

                rectangle.addTPVertex(longitudeAngle, latitudeAngle);
                logBuilder.append(longitudeAngle.getContentInUnits(Angle.UNIT_ARCSEC) + "," + latitudeAngle.getContentInUnits(Angle.UNIT_ARCSEC) + ",");
            }

            // Configure the centre of the rectangle
            try {
                // The centre is taken from the new TP vertices, so it must come after they are
                // added.
                rectangle.setCentre(rectangle.getTPRectangleCentralCoordinate().getAbsoluteCoordinates(fieldCenterCoords));
            } catch (Rectangle.UnableToDetermineCentralCoordinateException e) {
                throw new IllegalArgumentException("Unable to determine TP rectangle central coordinate");
            }

            Rectangle2D.Double alma_rectangle = new Rectangle2D.Double();

            alma_rectangle.setRect(
                    rectangle.getLongitudeLength().getContentInUnits(Angle.UNIT_ARCSEC),
                    rectangle.getLatitudeLength().getContentInUnits(Angle.UNIT_ARCSEC),
                    boundedRectangle.getSide(MinimumBoundingRectangle.BoundedRectangle.SideType.LONGEST).getSideLength(),
                    boundedRectangle.getSide(MinimumBoundingRectangle.BoundedRectangle.SideType.SHORTEST).getSideLength());

        } catch (MinimumBoundingRectangle.UnableToDetermineMinimumBoundingBoxException | MinimumBoundingRectangle.PointsAreAllCollinearException e) {
            // points are collinear - this isn't really an exception - let it failover
            Log.logger(SchedBlockExpert.class).fine(
                    "Points are collinear or there are less than 3 pointings");

            // We will make the assumption that if there are only 2 pointings
            // not in sequence then a "rectangle" is formed from the max line
            // of length : maxLine.getLength() and 0.0 (width).
            if (offsetCoords.size() < 2) {
                // We may still have a valid, i.e. single pointing
                // "rectangle" at this point, if so it will be 0 x 0 in size
                rectangle.setRotationAngle(Angle.createAngle(0.0d, Angle.UNIT_DEG));
            } else {
                // long axis is the range of two non-consecutive points
                rectangle.setRotationAngle(Angle.createAngle(maxLine.getAngleOfLine(), Angle.UNIT_DEG));
            }

            // One distinct point gives a 0 × 0 rectangle centred on that pointing. Otherwise the
            // centre is the midpoint of the longest line.
            if (offsetCoords.size() == 1) {
                // we may still have a valid, single pointing which we can tidy up
                rectangle.setCentre(offsetCoords.get(0).getAbsoluteCoordinates(fieldCenterCoords));
            } else {
                // We have only 2 points separated by some length
                // XXX This assumes the rectangle center is in the midpoint of a straight line between the maximum points
                // and is only valid because of the aforementioned restriction on Points
                rectangle.setCentre(maxLine.getRectangleCentre().getAbsoluteCoordinates(fieldCenterCoords));
            }

            rectangle.setLong(Angle.createAngle(maxLine.getLength(), Angle.UNIT_ARCSEC));
            rectangle.setShort(Angle.createAngle(0.0d, Angle.UNIT_ARCSEC));
        }

        if (Log.logger(SchedBlockExpert.class).fine()) {
            // The buffer is emptied and refilled with the offset pointings, so the vertex text
            // built above is never what gets logged.
            logBuilder.setLength(0);
            for (Iterator i = offsetCoords.iterator(); i.hasNext(); ) {
                SkyCoordinates thisPoint = (SkyCoordinates) i.next();

                logBuilder.append(thisPoint.getLongitude().getContentInUnits(
                        Angle.UNIT_ARCSEC)
                        + ","
                        + thisPoint.getLatitude().getContentInUnits(
                        Angle.UNIT_ARCSEC)
                        + ",");
            }
        }

        if (fine) {
            Log.logger(SchedBlockExpert.class).fine(String.format("Sky offset pointing coords (arcsec) : %s", logBuilder.toString()));
            Log.logger(SchedBlockExpert.class).fine("Rectangle dimensions (arcsec) : Long " + rectangle.getLong().getContentInUnits(Angle.UNIT_ARCSEC) + " short " + rectangle.getShort().getContentInUnits(Angle.UNIT_ARCSEC));
        }
        assert rectangle != null;
        return rectangle;
    }

    /**
     * Helper method for getBoundingRectangle. It returns
     * the line of maximum length between all the offset points. It calculates
     * this even if all the points are collinear, as it is used to work out
     * the bounding rectangle if the points are collinear
     *
     * @param offsetCoords The List<SkyCoordinates> containing the points to match
     * @return Line of maximum length between all pointings
     */
    private static Line determineMaximumSeparationBetweenPointings(@NonNull List<SkyCoordinates> offsetCoords) throws IllegalArgumentException {
        if (offsetCoords == null) {
            throw new NullPointerException("offsetSkyCoords is marked non-null but is null");
        }

        if (offsetCoords.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument: offsetCoords.size ("
                    + offsetCoords.size()
                    + ")  did not pass the test: offsetCoords.size < 1");
        }

        Point2D.Double pntStart = new Point2D.Double();
        Point2D.Double pntEnd = new Point2D.Double();

        // If there is only one pointing then there is no line
        if (offsetCoords.size() == 1) {
            return new Line(0, pntStart, pntEnd);
        }
        double maxDistance = 0.0d;

        //---------------

        // Find the maximum distance in a set of 2D points. The maximum
        // distance is the line that will be used to determine the tight
        // bounding box of a set of offset points.

        boolean initialDistance = true;

        for (SkyCoordinates thisPoint : offsetCoords) {
            double thisPointLongitude = (thisPoint.getLongitude()).getContentInUnits(Angle.UNIT_ARCSEC);
            double thisPointLatitude = (thisPoint.getLatitude()).getContentInUnits(Angle.UNIT_ARCSEC);

            for (SkyCoordinates otherPoint : offsetCoords) {
                // Skipping is by object identity, so two separate but equal points still give a
                // distance of 0. Each pair is visited twice.
                if (otherPoint == thisPoint) {
                    continue;
                }

                double otherPointLongitude = otherPoint.getLongitude().getContentInUnits(Angle.UNIT_ARCSEC);
                double otherPointLatitude = otherPoint.getLatitude().getContentInUnits(Angle.UNIT_ARCSEC);

                //----
                double xDiff = thisPointLongitude - otherPointLongitude;
                double yDiff = thisPointLatitude - otherPointLatitude;
                //----

                double thisDistance = Math.abs(Math.sqrt((xDiff * xDiff) + (yDiff * yDiff)));

                if (initialDistance) {
                    initialDistance = false;
                    maxDistance = thisDistance;
                    pntStart.setLocation(thisPointLongitude, thisPointLatitude);
                    pntEnd.setLocation(otherPointLongitude, otherPointLatitude);
                } else {
                    // The strict comparison keeps the first pair found at the maximum distance.
                    // For example, points (0,0) and (3,4) give a 5-arcsec line from (0,0) to
                    // (3,4).
                    if (thisDistance > maxDistance) {
                        pntStart.setLocation(thisPointLongitude, thisPointLatitude);
                        pntEnd.setLocation(otherPointLongitude, otherPointLatitude);
                        maxDistance = thisDistance;
                    }
                }
            }
        }

        Log.logger(SchedBlockExpert.class).fine("maxDistance: " + maxDistance);

        return new Line(maxDistance, pntStart, pntEnd);
    }

    /**
     * Variant method of calculating the bounding rectangle intended to be used
     * with TargetParameters
     *
     * @param targetParameters The TargetParameters object to use
     * @return A bounding rectangle around all the points.
     */
    public static Rectangle getBoundingRectangle(
            @NonNull TargetParameters targetParameters) {

        // The target is converted to ICRS before its phase-centre coordinates are used as
        // pointings. The converted parameters, not the caller's, are attached to the rectangle.
        TargetParameters pointInICRS = TargetParameters.getPointingSourceInICRS(targetParameters);

        Rectangle rectangle = getBoundingRectangle(
                pointInICRS.getFieldCenterCoordinates(),
                pointInICRS.getPointingPattern().getPhaseCenterCoordinates());

        rectangle.setTargetParameters(pointInICRS);

        return rectangle;
    }
}
