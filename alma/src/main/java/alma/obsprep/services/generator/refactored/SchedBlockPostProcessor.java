/*
 * Finishes wizard-generated scheduling blocks for one clustered science goal. Callers configure it
 * through its Builder and then call postProcessSBGroup. That call first stretches execution times
 * across the OUS tree, then post-processes each SB in turn (timings, correlator setup,
 * quantization, sensitivity, shares, flags), then runs any array-group step, and finally sets
 * dynamic-range constraints across all clusters. The PI-defined goal and the root OUS are shared
 * by every step: they drive the TDM timing reset, the OUS lookup, the AQUA flags and the DGC
 * decision. Most failures are rethrown as WizardSBGenerationException. Sensitivity, check-source
 * and counterpart-sensitivity failures are only logged.
 */
package alma.obsprep.services.generator.refactored;

import alma.entity.xmlbinding.obsproject.types.ControlBlockTArrayRequestedType;
import alma.hla.runtime.obsprep.util.Log;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.observatorycharacteristics.policies.AlmaPolicies;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.ExpectedPropertiesElements;
import alma.obsprep.bo.obsproject.OUSLocator;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.obsproject.UnableToFindSolutionException;
import alma.obsprep.bo.obsproposal.ExecutiveFraction;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.obsproposal.ProposalFeedback;
import alma.obsprep.bo.obsproposal.TimeAllocationBreakdown;
import alma.obsprep.bo.schedblock.FieldPattern;
import alma.obsprep.bo.schedblock.ObservingGroup;
import alma.obsprep.bo.schedblock.PhaseCalParameters;
import alma.obsprep.bo.schedblock.PointingCalParameters;
import alma.obsprep.bo.schedblock.PolarizationCalParameters;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.bo.schedblock.RectanglePattern;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.SchedulingConstraints;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.ot.models.sciencegoals.TechnicalJustificationModel;
import alma.obsprep.services.etc.ObservingTimeCalculator;
import alma.obsprep.services.etc.Phase1DataRateCalculator;
import alma.obsprep.services.etc.SolarExecutionTimeCalculator;
import alma.obsprep.services.etc.SourceNeverVisibleException;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.experts.InvalidFrequencyException;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.obsprep.services.experts.ScienceGoalConfigurations;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.intermediatetarget.CheckSourceIntermediateTarget;
import alma.obsprep.services.generator.refactored.obsparams.AbstractObservingParametersFactory;
import alma.obsprep.services.generator.refactored.obsparams.CalibrationTimerInterface;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate;
import alma.obsprep.services.generator.refactored.spectralspec.SpectralSpecFactory;
import alma.obsprep.services.generator.refactored.spectralspec.Walsh90DegConfiguratorFactory;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.KeywordValue;
import alma.valuetypes.Sensitivity;
import alma.valuetypes.Time;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances are built only through the nested Builder, because the constructor is private. Each
 * instance holds one goal and one root OUS, so it should be used only for SBs of that generation
 * run.
 */
public class SchedBlockPostProcessor {

    /**
     * Logger tied to this instance; it is also passed to the execution-time adjuster so both
     * report through the same logger.
     */
    private final Log.Logger logger = Log.logger(this);
    /**
     * When true, postProcessSB tags each SB as in sync with the PI goal through StaleSBDetector;
     * when false, no tag is written.
     */
    private final boolean isSBGenerationUserInitiated;
    /**
     * Goal as the PI defined it, as opposed to the clustered goal passed into each method. It
     * feeds the AQUA flags, the DGC override check, the sensitivity calculation and the TDM timing
     * reset, and must be non-null for any non-Walsh SB.
     */
    private final ScienceGoal piDefinedScienceGoal;
    /**
     * Top of the OUS tree; used to locate OUSes for the time calculator and as the start of the SB
     * walk in setCorrelatorTimingsToTDMDefaults.
     */
    private final ObsUnitSet rootOUS;

    /**
     * Created once in the constructor and reused by every time-enforcement path below.
     */
    private SchedblockExecutionTimeAdjuster schedblockExecutionTimeAdjuster;


    /**
     * Order matters: execution times are enforced on the OUS tree before any SB is quantized, and
     * dynamic range is set only after every cluster is processed, because smaller-array SBs read
     * sensitivities from the 12m extended SB in any cluster.
     */
    public void postProcessSBGroup(final Integer clusterCount, PerformanceParameters performanceParameters, Boolean groupable, int timeCompletelyCovered, ScienceGoal goal, ObsUnitSet obsUnitSet, Collection<Collection<SchedBlock>> schedBlocksClusters, Optional<Map<ObsUnitSet, Collection<SchedBlock>>> ousesToBeProcessed) {
        final Stopwatch stopWatch = Stopwatch.createStarted();

        /*

            Time budgeting

         */

        enforceMinimumExecutionTimes(groupable, timeCompletelyCovered, obsUnitSet, goal);

        /*

            Parameter Quantization/setup

         */

        // post-process each SB, then each array group
        for (Collection<SchedBlock> schedBlockCollection : schedBlocksClusters) {

            for(SchedBlock schedBlock : schedBlockCollection) {
                try {
                    // Any failure, checked or not, aborts the whole group. It is printed and
                    // wrapped, so the caller sees a single WizardSBGenerationException.
                    postProcessSB(goal, schedBlock);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    throw new WizardSBGenerationException(e);
                }
            }

            // The group step runs only when the factory returns a processor for this collection;
            // otherwise the cluster is left as the per-SB pass produced it.
            ArraySBGroupPostProcessorFactory.getSBGroupPostProcessor(schedBlockCollection)
                    .ifPresent(arraySBGroupPostProcessor -> arraySBGroupPostProcessor.postProcessSBArrayGroup(schedBlockCollection, goal));
        }

        // set the dynamic range over all clusters
        setSBSchedulingConstraintsDynamicRange(schedBlocksClusters, goal, ousesToBeProcessed);

        // Elapsed time is logged at fine level under the generator's logger, not this class's.
        stopWatch.stop();
        Log.logger(ScienceGoalSchedBlockGenerator.class).fine("Time to post process SB group " + stopWatch.toString());
    }

    /**
     * Picks the SB whose own sensitivities anchor the dynamic range, then writes dynamic-range
     * constraints into each SB. Simultaneous 12m+7m goals use a separate search because their
     * anchor SB lives in other OUSes.
     */
    private void setSBSchedulingConstraintsDynamicRange(@NonNull final Collection<Collection<SchedBlock>> schedblockGroups, @NonNull ScienceGoal clusteredScienceGoal, @NonNull Optional<Map<ObsUnitSet, Collection<SchedBlock>>> ousesToBeProcessed) {
        // figure out the dynamic calibrators.
        Optional<SchedBlock> dynamicCalsSB = Optional.empty();

        if(clusteredScienceGoal.getPerformanceParameters().isSimultaneous12and7Observation()) {
            setDynamicRangeForSim12m7mSGs(schedblockGroups, ousesToBeProcessed);
        }
        else {
            // non-sim12+7m SGs find the SB that will be 12m or ACA-7m
            for (Collection<SchedBlock> schedBlockCollection : schedblockGroups) {
                for (SchedBlock schedBlock : schedBlockCollection) {
                    // For stand-alone ACA the anchor is the ACA 7m SB, otherwise the 12m extended
                    // SB. The break leaves only the inner loop, so the result is the first match
                    // in the last cluster that holds one.
                    if(clusteredScienceGoal.isStandAloneACA()? schedBlock.isACA7mArraySB() : schedBlock.is12mExtendedArraySB()) {
                        dynamicCalsSB = Optional.of(schedBlock);
                        break;
                    }
                }
            }

            // not sim12+7m: apply the dynamic range to every SB
            for (Collection<SchedBlock> schedBlockCollection : schedblockGroups) {
                for (SchedBlock schedBlock : schedBlockCollection) {
                    // The anchor may still be empty here. That is only a problem for 12m compact
                    // or 7m SBs of a non-stand-alone goal, where setDynamicRangeAttributes throws
                    // when it needs the anchor.
                    setDynamicRangeAttributes(schedblockGroups, schedBlock, dynamicCalsSB);
                }
            }
        }
    }

    /**
     * For 12m compact and ACA 7m SBs, finds the 12m extended SB whose entity ID appears in the
     * SB's simultaneous-SB UID list, searching every SB in the supplied OUS map. The anchor found
     * is kept for later SBs in the iteration, so an SB without a match reuses the previous one.
     */
    private void setDynamicRangeForSim12m7mSGs(@NonNull Collection<Collection<SchedBlock>> schedblockGroups, @NonNull Optional<Map<ObsUnitSet, Collection<SchedBlock>>> ousesToBeProcessed) {
        // SG is simultaneous 12m 7m
        // Now is it 12m Extended OR 7m ACA SB?
        Optional<SchedBlock> dynamicCalsSB = Optional.empty();
        for (Collection<SchedBlock> schedBlockCollection : schedblockGroups) {
            for (SchedBlock schedBlock : schedBlockCollection) {
                if(schedBlock.is12mCompactArraySB() || schedBlock.isACA7mArraySB()) {
                    // need to apply dynamic cal from source specified
                    String[] simultaneousSBUIDs = schedBlock.getSchedulingConstraints().getSimultaneousSbUid();
                    // An empty map optional is a hard error here, since simultaneous observations
                    // cannot be anchored without the other OUSes.
                    Optional<SchedBlock> foundSB = ousesToBeProcessed
                            .orElseThrow(() -> new WizardSBGenerationException("No OUSes provided for sim12+7m"))
                            .values()
                            .stream()
                            .flatMap(sbCollection -> sbCollection.stream())
                            .filter(sb -> Stream.of(simultaneousSBUIDs).anyMatch(i -> sb.getEntityID().equals(i) && sb.is12mExtendedArraySB()))
                            .findFirst();
                    // use the matching simultaneous 12m extended SB
                    if(foundSB.isPresent()) {
                        dynamicCalsSB = foundSB;
                    }
                }
                // Called for every SB, including 12m extended and TP ones, which take their own
                // dynamic range or zero in setDynamicRangeAttributes.
                setDynamicRangeAttributes(schedblockGroups, schedBlock, dynamicCalsSB);
            }
        }
    }


    /**
     * Finds the OUS holding the SB type whose time must be enforced (ACA 7m for stand-alone ACA,
     * otherwise 12m extended), then applies exactly one rule. The rules are tried in this order:
     * continuous monitoring, multiple 12m configurations, explicit time override, polarization
     * minimum. If none applies, nothing changes.
     */
    private void enforceMinimumExecutionTimes(final boolean groupable, int timeCompletelyCovered, ObsUnitSet obsUnitSet, ScienceGoal clusteredScienceGoal) {

        /* Find the type of SB of interest and the number of configurations */


        ObsUnitSet ousToEnforceMinSBTimeOn = null;
        ObsUnitSet ousWithCompactArray = null;

        Integer numberOfArrayConfigurations = null;
        SBGeneratorTemplate.SchedBlockType minimumSBTimeType = null;
        // Stand-alone ACA always counts as a single configuration, so it never takes the
        // multiple-configuration branch.
        if(clusteredScienceGoal.isStandAloneACA()) {
            numberOfArrayConfigurations = 1;
            minimumSBTimeType = SBGeneratorTemplate.SchedBlockType.ACA7M;
        }
        else {
            minimumSBTimeType = SBGeneratorTemplate.SchedBlockType.TWELVEMEXTENDEDCONFIGURATION;
            try {
                numberOfArrayConfigurations = clusteredScienceGoal.getNumberOf12MAntennaConfigurations();
            } catch (InvalidObsProgramParametersException e) {
                logger.warning("Unable to determine number of 12m antenna configurations");
                throw new WizardSBGenerationException(e);
            }
        }
        // Both branches above set these values or throw, so the assertion holds whenever this line
        // is reached.
        assert numberOfArrayConfigurations != null && minimumSBTimeType != null;

        /* Find the SB in question */

        try {
            // Depth-first search from the given OUS; it returns null when no SB of that type
            // exists anywhere below it.
            ousToEnforceMinSBTimeOn = findOUS(obsUnitSet, minimumSBTimeType);
        } catch (UnknownEntityException e) {
            logger.warning("Unable to find SBs in OUS structure");
            throw new WizardSBGenerationException(e);
        }
        // A null OUS means no SB of the sought type exists, so time enforcement is skipped.
        if(ousToEnforceMinSBTimeOn == null) {
            return;
        }

        // A groupable goal takes precedence over every other rule, including time overrides and
        // polarization.
        if(groupable) {
            // then apply continuous monitoring logic ...
            schedblockExecutionTimeAdjuster.enforceSBExecutionTimesForContinuousMonitoring(timeCompletelyCovered, ousToEnforceMinSBTimeOn, clusteredScienceGoal);
        }
        else if(numberOfArrayConfigurations > 1) {
            try {
                // A second configuration requires a 12m compact SB. When the lookup returns null
                // without an exception, the finally block reports this as an error.
                ousWithCompactArray = findOUS(obsUnitSet, SBGeneratorTemplate.SchedBlockType.TWELVEMCOMPACTCONFIGURATION);
            } catch (UnknownEntityException e) {
                logger.warning("Unable to find SBs in OUS structure");
                throw new WizardSBGenerationException(e);
            } finally {
                if(ousWithCompactArray == null) {
                    throw new WizardSBGenerationException("Unable to find 12m compact array SBs in OUS structure");
                }
            }

            // multiple 12m configurations
            enforceSBExecutionTimesForMultiple12mConfigurations(ousWithCompactArray, ousToEnforceMinSBTimeOn, clusteredScienceGoal);
        }
        else if(clusteredScienceGoal.getPerformanceParameters().getNeedsMoreTime()) {
            // enforce specified execution time
            enforceSBExecutionTimeForTimeOverrides(ousToEnforceMinSBTimeOn, clusteredScienceGoal);
        }
        else if(clusteredScienceGoal.isPolarizationObservation()) {
            // Uses the whole OUS passed in, not the located one, so all array SBs beneath it get
            // the polarization minimum.
            enforcePolarizationTime(clusteredScienceGoal, obsUnitSet);
        }
    }

    /**
     * Collects the SBs that SchedBlockWorker finds under the OUS and keeps the 12m compact, 12m
     * extended and ACA 7m ones, leaving out total power. If any remain, all of them are raised to
     * the policy minimum for polarization SBs in one call.
     */
    private void enforcePolarizationTime(@NonNull ScienceGoal scienceGoal, ObsUnitSet ous) {
        final List<SchedBlock> schedBlocksUnderOUS = new ArrayList<>();
        SchedBlockWorker.findSBsUnderOUS(schedBlocksUnderOUS, ous);
        List<SchedBlock> arraySchedBlocks = schedBlocksUnderOUS.stream().filter(sb -> sb.is12mCompactArraySB() || sb.isACA7mArraySB() || sb.is12mExtendedArraySB()).toList();
        assert arraySchedBlocks != null;
        if(!arraySchedBlocks.isEmpty()) {
            schedblockExecutionTimeAdjuster.enforceMinSBExecutionTime(AlmaPolicies.getInstance().getMinTimeForPolarisationSB(), arraySchedBlocks, scienceGoal);
        }
    }

    /**
     * Applies the PI's desired time to the OUS. For polarization goals it is floored at the
     * polarization minimum: for example, a desired 30 min against a 45 min minimum becomes 45 min.
     * A zero desired time is an error, not a no-op.
     */
    private void enforceSBExecutionTimeForTimeOverrides(ObsUnitSet ous, @NonNull ScienceGoal scienceGoal) {
        // enforce specified execution time
        Time minExecutionTime = AlmaPolicies.getInstance().getMinTimeForPolarisationSB();
        // The copy keeps Time.max and the adjuster from working on the goal's own Time object.
        Time desiredTime = scienceGoal.getPerformanceParameters().getDesiredTime().deepCopy();
        if(null != desiredTime && !desiredTime.isZero()) {
            if(scienceGoal.isPolarizationObservation()) {
                // Time.max returns the larger of the two, so a desired time above the minimum
                // passes through unchanged.
                schedblockExecutionTimeAdjuster.enforceProjectExecutionTime(Time.max(desiredTime, minExecutionTime), ous, scienceGoal);
            }
            else {
                schedblockExecutionTimeAdjuster.enforceProjectExecutionTime(desiredTime, ous, scienceGoal);
            }
        }
        else {
            throw new WizardSBGenerationException("Time override requested is either not specified or zero");
        }
    }

    /**
     * Three cases for goals with more than one 12m configuration: a time override sets both arrays
     * explicitly; polarization floors each OUS separately; otherwise only the compact OUS is
     * adjusted, from the extended SB's estimated time.
     */
    private void enforceSBExecutionTimesForMultiple12mConfigurations(@NonNull ObsUnitSet ousContaining12mCompactArray, @NonNull ObsUnitSet ousContaining12mExtendedArray, @NonNull ScienceGoal scienceGoal) {
        Time minExecutionTime = AlmaPolicies.getInstance().getMinTimeForPolarisationSB();
        // The needsMoreTime flag is checked before polarization, so an override on a polarization
        // goal goes through the override path, which applies the polarization floor itself.
        if(scienceGoal.getPerformanceParameters().getNeedsMoreTime()) {
            // do time override logic
          enforceSBExecutionTimesForMultipleTMConfigurationsWithTimeOverride(ousContaining12mCompactArray, ousContaining12mExtendedArray, scienceGoal, minExecutionTime);
        }
        else if(scienceGoal.isPolarizationObservation()) {
            enforcePolarizationTime(scienceGoal, ousContaining12mCompactArray);
            enforcePolarizationTime(scienceGoal, ousContaining12mExtendedArray);
        }
        else {
            // The compact time is derived as extended time × compact multiplier × shadowing. For
            // example, 60 min × 0.5 × 1.2 gives 36 min; these numbers only illustrate the
            // arithmetic.
            Time minimumSchedblockExecutionTime = null;

            // base the 12m compact array time on the 12m extended array SB
            try {
                // If the OUS held several 12m extended SBs, the last one would set the value,
                // because each match overwrites it.
                for (SchedBlock schedBlock : ousContaining12mExtendedArray.getSchedBlock()) {
                    if(schedBlock.is12mExtendedArraySB()) {
                        double shadowingFactor = 1.0;
                        try {
                            // When the shadowing factor cannot be computed it stays at 1.0, so the
                            // compact time falls back to extended time × multiplier.
                            shadowingFactor = ShadowingExpert.getShadowingFactor(scienceGoal, RequestedArray.TWELVE_M);
                        } catch (InvalidConfigurationParametersException | InvalidObsProgramParametersException e) {
                            Log.logger(Phase1DataRateCalculator.class).warning("Cannot calculate the shadowing factor " + e.getMessage());
                        }
                        minimumSchedblockExecutionTime = ObservingTimeCalculator.getExecutionTimeForSB(schedBlock, scienceGoal).multiply(Configuration.getArrayTimeMultiplier(Configuration.MultiplierEnumType.COMPACT12M, scienceGoal)).multiply(shadowingFactor);
                    }
                }
            } catch (final Exception e) {
                logger.warning("Unable to determine execution time 12m extended array");
                throw new WizardSBGenerationException(e);
            } finally {
                // Reaching this point with no value means no 12m extended SB was found in the OUS,
                // which is treated as fatal.
                if (null == minimumSchedblockExecutionTime) {
                    logger.warning("Unable to determine the minimum execution time for the 12m compact array");
                    throw new WizardSBGenerationException("Unable to determine the minimum execution time for the 12m compact array");
                }
            }

            assert minimumSchedblockExecutionTime != null;
            schedblockExecutionTimeAdjuster.enforceProjectExecutionTime(minimumSchedblockExecutionTime, ousContaining12mCompactArray, scienceGoal);
        }
    }

    /**
     * Splits an explicit desired time between arrays: the extended array gets the desired time,
     * and the compact array gets desired × multiplier × shadowing. For example, 120 min × 0.5 ×
     * 1.0 gives 60 min. For polarization goals each share is then floored at the polarization
     * minimum.
     */
    private void enforceSBExecutionTimesForMultipleTMConfigurationsWithTimeOverride(@NonNull ObsUnitSet ousContaining12mCompactArray, @NonNull ObsUnitSet ousContaining12mExtendedArray, @NonNull ScienceGoal scienceGoal, @NonNull Time minTimeForPolarizationSB) {

        // work out a ratio for 12m compact and 12m extended
        Time desiredTime = scienceGoal.getPerformanceParameters().getDesiredTime();
        desiredTime = desiredTime.deepCopy();
        if(null != desiredTime && !desiredTime.isZero()) {
            // Unlike the non-override path, this factor has no fallback: if it cannot be computed,
            // the goal fails.
            double shadowingFactor = 0.0;
            Time minimumSBExecutionTime12mCompactArray = null;
            try {
               shadowingFactor = ShadowingExpert.getShadowingFactor(scienceGoal, RequestedArray.TWELVE_M);
               minimumSBExecutionTime12mCompactArray = desiredTime.multiply(Configuration.getArrayTimeMultiplier(Configuration.MultiplierEnumType.COMPACT12M, scienceGoal)).multiply(shadowingFactor);
            } catch (InvalidObsProgramParametersException | InvalidConfigurationParametersException e) {
                throw new WizardSBGenerationException("Unable to determine 12m compact array time multiplier: " + e.getMessage());
            }

            assert minimumSBExecutionTime12mCompactArray != null;

            Time minSBExecutionTime12mExtendedArray = null;
            Time minSBExecutionTime12mCompactArray = null;
            if(scienceGoal.isPolarizationObservation()) {
                // enforce minimum time
                minSBExecutionTime12mExtendedArray = Time.max(desiredTime, minTimeForPolarizationSB);
                // Only the compact share is floored separately; the extended share was floored on
                // the line above, so each array meets the minimum independently.
                minSBExecutionTime12mCompactArray = Time.max(minimumSBExecutionTime12mCompactArray, minTimeForPolarizationSB);
            }
            else {
                minSBExecutionTime12mExtendedArray = desiredTime;
                minSBExecutionTime12mCompactArray = minimumSBExecutionTime12mCompactArray;
            }
            assert minSBExecutionTime12mCompactArray != null;
            assert minSBExecutionTime12mExtendedArray != null;

            // The extended OUS is adjusted before the compact OUS. The two calls touch different
            // OUSes, so neither result feeds the other.
            schedblockExecutionTimeAdjuster.enforceProjectExecutionTime(minSBExecutionTime12mExtendedArray, ousContaining12mExtendedArray, scienceGoal);
            schedblockExecutionTimeAdjuster.enforceProjectExecutionTime(minSBExecutionTime12mCompactArray, ousContaining12mCompactArray, scienceGoal);
        }
        else {
            throw new WizardSBGenerationException("Time override requested is either not specified or zero");
        }
    }


    /**
     * Runs the per-SB pipeline. Array-specific timing comes first (7m based on 12m, high-band
     * flag), then spectral scan, solar and Walsh setup, then OUS assembly for the time calculator,
     * then quantization or TP setup, calibrator and check-source tuning, time estimates,
     * sensitivity, shares, tags, DGC, clean-up, AQUA flags, expert parameters and final control
     * timings. Later steps read values the earlier ones write, so the order should be kept.
     */
    private void postProcessSB(@NonNull final ScienceGoal clusteredSG, @NonNull final SchedBlock sb) throws WizardSBGenerationException, Exception {

        final SBGenerationContext sbGenerationContext = sb.getSbGenerationContext();
        // 7m SBs of goals that also use the 12m array take their integration times from the
        // matching 12m extended targets before any other step.
        if (sbGenerationContext.is7mSB() && !clusteredSG.isStandAloneACA()) {
            baseACA7mScienceParameterTimingsBasedOnTMTimings(sb, clusteredSG);
        }

        if (sbGenerationContext.is7mSB()) {
            flag7mHighFrequencySBs(sb);
        }

        // TP science SBs are left out because the phase-cal rewrite expects interferometric
        // observing groups with phase calibrators.
        if (!sbGenerationContext.isTPScienceSB()) {
            if (clusteredSG.isSpectralScan()) {
                ensureSpectralScanPhaseCalsUseScienceSpectralSpecs(sb);
            }
        }


        // Solar goals replace the normal timing path: integration times come from the solar
        // calculator, split over the science targets, and the later quantization block is skipped.
        final boolean isSolarScienceGoal = clusteredSG.isSolarScienceGoal();
        if (isSolarScienceGoal) {
            final SolarExecutionTimeCalculator solarExecutionTimeCalculator = new SolarExecutionTimeCalculator();
            final int numberOfScienceTargets = sb.getAllTargets(ScienceParameters.scienceParametersFilter).size();

            // populate the integration times
            final SolarExecutionTimeCalculator.SolarExecutionTimeResult sbIntegrationTimes = solarExecutionTimeCalculator.calculateSolarIntegrationTimes(clusteredSG.getPerformanceParameters().getDesiredTime(),
                    clusteredSG.getReceiverBand().getNumber(),
                    numberOfScienceTargets,
                    clusteredSG.getIsTPSolarRegionalMappingEnabled()
            );
            // configure the SB for solar observing
            final SolarSBConfigurator solarSBConfigurator = new SolarSBConfigurator(sb, sbIntegrationTimes);
            // The SB is configured for solar observing before the TP square-law step, which works
            // on the SB as configured.
            solarSBConfigurator.configureSBForSolar();
            (new TPSquareLawGenerator(sb)).process();
        }

        // if it is a 90 deg Walsh function
        final boolean is90DegreeWalshSB = sb.getSbGenerationContext().getGoal().getSpectralSetupParameters().isWalshSwitching();
        // The Walsh check reads the goal held in the SB's context, while the TDM reset in the else
        // branch reads the PI-defined goal and walks every SB under the root OUS.
        if (is90DegreeWalshSB) {
            // deal with 90 deg Walsh function switching
            walshSwitching90DegreePostProcessing(sb);
        } else {
            // ensure the settings are back to normal
            setCorrelatorTimingsToTDMDefaults();
        }


        // get the superstructure used
        final boolean simultaneous12and7Observation = clusteredSG.getPerformanceParameters().isSimultaneous12and7Observation();

        /*

            locate OUS

         */

        final List<ObsUnitSet> obsUnitSetList;

        // The located OUS list feeds both the structure assembler and, later, the TP
        // execution-count calculation.
        try {
            final OUSLocator.Builder ousLocatorBuilder = new OUSLocator.Builder();
            ousLocatorBuilder.rootOUS(rootOUS).scienceGoal(clusteredSG).simultaneousArrayOperation(simultaneous12and7Observation);
            final OUSLocator ousLocator = new OUSLocator(ousLocatorBuilder);
            obsUnitSetList = ousLocator.locateOUS();
        } catch (OUSLocator.UnableToLocateObsUnitSetException e) {
            throw new WizardSBGenerationException(e);
        }

        // assemble standard structure
        final StandardOUSStructureAssemblerFactory.OUSStructureFormat ousStructureFormat = simultaneous12and7Observation ?
                StandardOUSStructureAssemblerFactory.OUSStructureFormat.SIMULTANEOUS_12M_ACA :
                StandardOUSStructureAssemblerFactory.OUSStructureFormat.STANDARD_FORMAT;

        // The assembler builds a temporary standard-format OUS tree from the located OUSes. It is
        // reset near the end of this method, so the tree is only valid while this SB is processed.
        final StandardOUSStructureAssemblerInterface standardOUSStructureAssembler =
                StandardOUSStructureAssemblerFactory.getStandardOUSStructureAssembler(ousStructureFormat);

        final ObsUnitSet standardOUSStructure = standardOUSStructureAssembler.assembleStandardOUSStructure(obsUnitSetList);

        final ObservingTimeCalculator.Builder observingTimeCalculatorBuilder = new ObservingTimeCalculator.Builder();
        // noSBGeneration(true) makes the calculator work from the existing SBs in the assembled
        // structure rather than producing new ones.
        observingTimeCalculatorBuilder.noSBGeneration(true).obsUnitSet(standardOUSStructure).scienceGoal(clusteredSG);
        ObservingTimeCalculator observingTimeCalculator = new ObservingTimeCalculator(observingTimeCalculatorBuilder);

        final EnumSet<SBGeneratorTemplate.SBGenerationSchema> sbGenerationSchema;
        try {
            // The schema depends on both the clustered goal and the SB's requested array, so 12m,
            // 7m and TP SBs of the same goal can get different schemas.
            sbGenerationSchema = SBGeneratorTemplate.determineSBGenerationSchema(clusteredSG, sb.getObsUnitControl().getArrayRequested());
        } catch (UnknownEntityException e) {
            Log.logger(ScienceGoalSchedBlockGenerator.class).info("Unable to post-process SBs : " + e.getMessage());
            throw new WizardSBGenerationException(e);
        }

        final RequestedArray requestedArray = RequestedArray.valueOf(ControlBlockTArrayRequestedType.valueOf(sb.getObsUnitControl().getArrayRequested()));
        // Only 12m SBs of non-solar, non-stand-alone goals can be long-baseline; everything else
        // is false.
        boolean isLongbaselineConfigurationScheduled = isLongbaselineConfigurationScheduled(clusteredSG, sb, isSolarScienceGoal, requestedArray);

        // if not a Solar SG

        if (!isSolarScienceGoal) {

            // TP science SBs get their execution count from the 7m time; every other non-solar SB
            // goes through mosaic enforcement and integration-time quantization.
            if (sb.isTotalPowerScienceSB()) {
                setupNonSolarTPSB(clusteredSG, sb, obsUnitSetList, observingTimeCalculator);
            } else {
                quantizeParametersInInterferometricSBs(sb, requestedArray, sbGenerationSchema, isLongbaselineConfigurationScheduled);
            }


        }

        // set up the TP spectral scan SBs
        setupTPSpectralScanSBs(sb);
        // set the polarisation calibrator subscan durations
        setupPolarizationCalibratorSubscanDurations(clusteredSG, sb);
        // adjust the check source observing parameters
        try {
            // A missing parent goal is only logged, so the check-source parameters stay as
            // generated and processing goes on.
            CheckSourceIntermediateTarget.postProcessCheckSourceObservingParameters(sb);
        } catch (SchedBlock.UnableToFindParentScienceGoalException e) {
            logger.warning("Unable to adjust check source cycle: " + e);
        }

        // copy time estimates into obsUnitControl
        setEstimatedTimeForSBInOUS(sb, observingTimeCalculator, requestedArray);

        // set sensitivity again on SB Science parameters

        try {
            new ScienceParametersSensitivityCalculator().setScienceParametersSensitivity(sb, requestedArray, observingTimeCalculator, clusteredSG, piDefinedScienceGoal);
        } catch (ScienceGoalSchedBlockGenerator.UnableToDetermineSensitivityException e) {
            Log.logger(ScienceGoalSchedBlockGenerator.class).warning("Error when determining the sensitivity: " + e.getMessage());
        }

        // now copy the time allocations

        copyExecutiveSharesIntoSB(clusteredSG, sb);

        // User-initiated generation marks the SB as matching the PI goal, so later changes to that
        // goal can be detected against it.
        if (isSBGenerationUserInitiated) {
            // now set the tag
            StaleSBDetector.getInstance().setSBInSyncWithGeneratingSG(sb, piDefinedScienceGoal);
        }

        // DGC specifics
        if (isSBDGCCompatible(sb))
            new DGCPostProcessor(sb).postProcessDGCTargets();

        // Runs after all steps that may swap spectral specs on targets, so only specs that no
        // target still uses are removed.
        removeUnusedP2Components(sb);

        // be tidy and delete anything which was created.
        standardOUSStructureAssembler.resetOUSStructure();

        // Configure in the AQUA processing flags
        final AQUADataProcessingFlagGenerator aquaDataProcessingFlagGenerator = new AQUADataProcessingFlagGenerator(piDefinedScienceGoal);
        // The DGC check is evaluated again here with the same inputs, so the AQUA flags agree with
        // the DGC processing above.
        aquaDataProcessingFlagGenerator.setAQUASBDataProcessingFlags(sb, isSBDGCCompatible(sb));

        // Every SB gets the onSourceATM expert parameter, whatever its array or goal type.
        additionalOnSourceScan(sb);


        // fix the maximum time calculation
        setSchedBlockControlOUSTimings(sb);

        // make sure the observing group indexes are sequential from 1.
        ensureOGIndexesAreSequential(sb);

        // fix the VLBI pointing cal correlator integration time
        correctVLBIPointingCalCorrelatorIntegrationTime(sb);
    }

    /**
     * For VLBI SBs only, every pointing-calibrator correlator configuration gets a 2.016 s
     * integration duration, overriding whatever earlier steps set.
     */
    private void correctVLBIPointingCalCorrelatorIntegrationTime(@NonNull SchedBlock sb) {

        if(sb.getSbGenerationContext().isVLBI()) {
            sb.getAllTargets(PointingCalParameters.pointingCalParametersFilter).forEach(target -> {
                target.getSpectralSpec().getAbstractCorrelatorConfiguration().setIntegrationDuration(Time.createTimeSec(2.016));
            });
        }
    }

    /**
     * Renumbers observing groups in list order. For example, three groups get indexes 1, 2 and 3
     * whatever they held before. With zero groups the range is empty and nothing changes.
     */
    private void ensureOGIndexesAreSequential(@NonNull SchedBlock sb) {
        IntStream.rangeClosed(1, sb.getObservingGroupCount()).forEach(i -> sb.getObservingGroup(i-1).setIndex(i));
    }

    private void setSchedBlockControlOUSTimings(@NonNull SchedBlock sb) {
        // Done at the end so the maximum time reflects the execution count and timings set by the
        // earlier steps.
        sb.getObsUnitControl().setMaximumTime(sb.getSchedBlockControl().calcMaxTime());
    }



    /**
     * 7m SBs observing in receiver band 8, 9 or 10 are marked as needing total power antennas;
     * other bands clear the flag. Calling it for a non-7m SB is a programming error.
     */
    private void flag7mHighFrequencySBs(@NonNull SchedBlock schedBlock) {
        if(!schedBlock.getSbGenerationContext().is7mSB()) {
            throw new WizardSBGenerationException("schedBlock should be a 7m SB");
        }

        final ReceiverBand rx = schedBlock.getSbGenerationContext().getGoal().getReceiverBand();
        schedBlock.getSchedulingConstraints().setSbRequiresTPAntennas(ReceiverBand.isReceiverBandInSet(rx, 8, 9, 10));
    }

    /**
     * DGC processing applies only to non-TP SBs whose generation schema is DGC, and only when the
     * PI goal does not override DGC. The override is read from the PI-defined goal, not the
     * clustered one.
     */
    private boolean isSBDGCCompatible(@NonNull SchedBlock sb) {
        // work out if a DGC
        final EnumSet<SBGeneratorTemplate.SBGenerationSchema> sbGenerationSchemaUsed = sb.getSbGenerationContext().getSchemaToUseForSBGeneration();
        return !sb.isTP()
                && SBGeneratorTemplate.SBGenerationSchema.isDGC(sbGenerationSchemaUsed)
                && !piDefinedScienceGoal.getCalibrationSetupParameters().getIsDGCOverride();
    }

    /**
     * In a spectral scan each observing group after the first is one tuning. It must hold exactly
     * one phase calibrator, which is then made to share the first science target's spectral spec
     * object, so both observe with the same tuning. Group index 1 is never changed.
     */
    private void ensureSpectralScanPhaseCalsUseScienceSpectralSpecs(@NonNull SchedBlock sb) {
        for(ObservingGroup observingGroup : sb.getObservingGroup()) {
            if(observingGroup.getIndex() != 1) {
                List<Target> scienceTargets = observingGroup.getAllOrderedTargets(ScienceParameters.scienceParametersFilter);
                List<Target> phaseCals = observingGroup.getAllOrderedTargets(PhaseCalParameters.phaseCalParametersFilter);
                // Zero or several phase calibrators in a tuning stop generation, since there would
                // be no single target to retune.
                if(phaseCals.size() != 1) {
                    throw new WizardSBGenerationException("Expected a single phase cal per tuning in a spectral scan setup, found " + phaseCals.size());
                }
                else if(scienceTargets.isEmpty()) {
                    throw new WizardSBGenerationException("Expected to find a science target in a spectral scan tuning");
                }
                else {
                    Target phaseCal = phaseCals.get(0);
                    Target scienceTarget = scienceTargets.get(0);
                    phaseCal.setSpectralSpec(scienceTarget.getSpectralSpec());
                }
            }
        }
    }

    /**
     * Holds the imaging and spectral sensitivity goals taken from the 12m extended SB.
     * scaleDRForSmallerArray scales the smaller array's dynamic range by these.
     */
    private static class SensitivityArrayCounterparts {
        private Sensitivity imagingSensitivity;
        private Sensitivity spectralSensitivity;

        public Sensitivity getImagingSensitivity() {
            return imagingSensitivity;
        }

        public Sensitivity getSpectralSensitivity() {
            return spectralSensitivity;
        }

        public void setImagingSensitivity(Sensitivity imagingSensitivity) {
            this.imagingSensitivity = imagingSensitivity;
        }

        public void setSpectralSensitivity(Sensitivity spectralSensitivity) {
            this.spectralSensitivity = spectralSensitivity;
        }

        /**
         * Field-by-field equality that treats two null sensitivities as equal. canEqual keeps the
         * check symmetric with subclasses.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SensitivityArrayCounterparts)) return false;
            final SensitivityArrayCounterparts other = (SensitivityArrayCounterparts) o;
            if (!other.canEqual(this)) return false;
            final Object this$imagingSensitivity = this.getImagingSensitivity();
            final Object other$imagingSensitivity = other.getImagingSensitivity();
            if (this$imagingSensitivity == null ? other$imagingSensitivity != null : !this$imagingSensitivity.equals(other$imagingSensitivity))
                return false;
            final Object this$spectralSensitivity = this.getSpectralSensitivity();
            final Object other$spectralSensitivity = other.getSpectralSensitivity();
            if (this$spectralSensitivity == null ? other$spectralSensitivity != null : !this$spectralSensitivity.equals(other$spectralSensitivity))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof SensitivityArrayCounterparts;
        }

        /**
         * Mixes both fields with multiplier 59, using 43 for a null field. Equal objects get equal
         * hashes, consistent with equals.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $imagingSensitivity = this.getImagingSensitivity();
            result = result * PRIME + ($imagingSensitivity == null ? 43 : $imagingSensitivity.hashCode());
            final Object $spectralSensitivity = this.getSpectralSensitivity();
            result = result * PRIME + ($spectralSensitivity == null ? 43 : $spectralSensitivity.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SchedBlockPostProcessor.SensitivityArrayCounterparts(imagingSensitivity=" + this.getImagingSensitivity() + ", spectralSensitivity=" + this.getSpectralSensitivity() + ")";
        }

        public SensitivityArrayCounterparts(Sensitivity imagingSensitivity, Sensitivity spectralSensitivity) {
            this.imagingSensitivity = imagingSensitivity;
            this.spectralSensitivity = spectralSensitivity;
        }
    }

    /**
     * Checked signal that no 12m extended counterpart sensitivity was found. The only catcher logs
     * it and skips the scaling.
     */
    public class UnableToFindCounterPartSensitivityException extends Exception {
    }

    /**
     * Writes imaging and spectral dynamic range and the spectral DR bandwidth into the SB's
     * scheduling constraints. TP, solar and VLBI SBs get zeros. 12m compact or 7m SBs of
     * non-stand-alone goals are scaled from the principal array's consolidated properties. All
     * other SBs use consolidated properties computed from their own targets.
     */
    private void setDynamicRangeAttributes(@NonNull Collection<Collection<SchedBlock>> schedblockGroups, @NonNull SchedBlock sbToProcess, @NonNull Optional<SchedBlock> principalArray) {

        final ScienceGoal sg = sbToProcess.getSbGenerationContext().getGoal();
        boolean isSolarOrVLBI = false;
        try {
            // If the solar or VLBI check fails, the SB is treated as neither and goes on to get a
            // dynamic range.
            isSolarOrVLBI = sg.isSolarScienceGoal() || sg.getObsProposal().isVLBIorPhasedArray();
        } catch (UnknownEntityException e) {
            Log.logger(SchedBlockPostProcessor.class).warning("Unable to determine if solar/VLBI: " + e.getMessage());
        }


        final SchedulingConstraints sbSchedulingConstraints = sbToProcess.getSchedulingConstraints();


        // TP, solar and VLBI SBs get no dynamic range.
        // For non stand-alone ACA goals the 12m compact and ACA 7m SBs get the dynamic range
        // scaled from the principal array SB; all other SBs use their own.
        if (sbToProcess.isTP() || isSolarOrVLBI) {
            sbSchedulingConstraints.setSpectralDynamicRange(0);
            sbSchedulingConstraints.setDynamicRange(0);
            sbSchedulingConstraints.setSpectralDynamicRangeBandwidth(Frequency.createFrequencyMHZ(0));
        } else {
            // Stand-alone ACA goals have no larger array, so their 7m SBs take the else branch and
            // use their own properties.
            boolean isSmallerArraysSBToProcess = (!sg.isStandAloneACA() && ((sbToProcess.is12mCompactArraySB() || sbToProcess.isACA7mArraySB())));
            // Now if SB = 12m compact or ACA 7m ...
            if (isSmallerArraysSBToProcess) {
                // now recalculate the SG consolidated properties taking into account the principal array SB
                ExpectedPropertiesElements consolidatedProperties = sg.getConsolidatedExpectedProperties(SchedBlockWorker.createTargetParametersSBMap(principalArray.orElseThrow(WizardSBGenerationException::new)));
                // and then scale the DR for the smaller array
                scaleDRForSmallerArray(sbToProcess, consolidatedProperties, schedblockGroups);
                // set bandwidth for dynamic range (Spectral)
                sbSchedulingConstraints.setSpectralDynamicRangeBandwidth(Frequency
                        .createFrequencyMHZ(consolidatedProperties
                                .getBandwidthForSpectralDynamicRange()
                                .getContentInMHz()));

            } else {
                // The consolidated properties are computed from this SB's own target-to-SB map, so
                // each 12m extended SB gets values for its own targets.
                final ExpectedPropertiesElements consolidatedProperties = sg.getConsolidatedExpectedProperties(SchedBlockWorker.createTargetParametersSBMap(sbToProcess));
                sbSchedulingConstraints.setSpectralDynamicRange(consolidatedProperties.getSpectralDynamicRange());
                sbSchedulingConstraints.setDynamicRange(consolidatedProperties.getImagingDynamicRange());
                // set bandwidth for dynamic range (Spectral)
                sbSchedulingConstraints.setSpectralDynamicRangeBandwidth(Frequency
                        .createFrequencyMHZ(consolidatedProperties
                                .getBandwidthForSpectralDynamicRange()
                                .getContentInMHz()));
            }
        }
    }

    /**
     * Scales each dynamic range by the ratio of sensitivity goals: DR_small = DR × sensitivity of
     * the larger array ÷ sensitivity of this SB. For example, DR 100 with 0.1 mJy on the 12m
     * extended target and 0.5 mJy here gives 20. A value is written only when this SB has a
     * science target with the same source name.
     */
    private void scaleDRForSmallerArray(@NonNull SchedBlock sbToProcess, @NonNull ExpectedPropertiesElements consolidatedExpectedProperties, @NonNull Collection<Collection<SchedBlock>> schedblockGroups) {


        final TargetParameters imagingTarget = consolidatedExpectedProperties.getTargetUsedForImagingDynamicRange();
        final TargetParameters spectralTarget = consolidatedExpectedProperties.getTargetUsedForSpectralDynamicRange();

        // both targets need a source name
        if (StringUtils.isAllEmpty(imagingTarget.getSourceName()) || StringUtils.isAllEmpty(spectralTarget.getSourceName())) {
            throw new WizardSBGenerationException("A source has been defined in the field setup without a source name");
        }


        // Without both counterpart sensitivities, the method returns early; the spectral DR
        // bandwidth is still set by the caller, but no scaled DR is written.
        SensitivityArrayCounterparts largerArrayCounterparts = null;
        try {
            largerArrayCounterparts = findSensitivityGoalForCorrespondingTargetInTM1SB(consolidatedExpectedProperties, schedblockGroups);
        } catch (UnableToFindCounterPartSensitivityException e) {
            Log.logger(SchedBlockPostProcessor.class).warning("Unable to scale dynamic range for the smaller array");
            return;
        }

        // now get the targets that we require the DR for
        List<Target> currentSBTargets = sbToProcess.getAllTargets(ScienceParameters.scienceParametersFilter);
        // Targets are matched to the consolidated targets by source name only, and the first match
        // is used.
        Optional<Target> matchingSpectralTarget = currentSBTargets
                .stream()
                .filter(target -> target.getFieldSource().getSourceName().equals(spectralTarget.getSourceName()))
                .findFirst();
        Optional<Target> matchingImagingTarget = currentSBTargets
                .stream()
                .filter(target -> target.getFieldSource().getSourceName().equals(imagingTarget.getSourceName()))
                .findFirst();

        // get the sensitivities.

        SchedulingConstraints sbSchedulingConstraints = sbToProcess.getSchedulingConstraints();
        if (matchingSpectralTarget.isPresent()) {
            final Target spectralSBTarget = matchingSpectralTarget.get();
            Sensitivity sensitivityGoal = spectralSBTarget.getFirstScienceParameters().orElseThrow(WizardSBGenerationException::new).getSensitivityGoal();
            // Both sensitivities are converted to the same flux unit, so the ratio is unitless.
            double dynamicRangeSmaller = consolidatedExpectedProperties.getSpectralDynamicRange() * largerArrayCounterparts.getSpectralSensitivity().getContentInUnits(TechnicalJustificationModel.FLUX_CALC_UNIT) / sensitivityGoal.getContentInUnits(TechnicalJustificationModel.FLUX_CALC_UNIT);
            Log.logger(SchedBlockPostProcessor.class).fine("spectral DR is " + dynamicRangeSmaller + " using " + spectralSBTarget.getFieldSource().getSourceName() + " for array " + sbToProcess.getSbGenerationContext().getSBType());
            sbSchedulingConstraints.setSpectralDynamicRange(dynamicRangeSmaller);
        }
        if (matchingImagingTarget.isPresent()) {
            final Target imagingSBTarget = matchingImagingTarget.get();
            Sensitivity sensitivityGoal = imagingSBTarget.getFirstScienceParameters().orElseThrow(WizardSBGenerationException::new).getSensitivityGoal();
            double dynamicRangeSmaller = consolidatedExpectedProperties.getImagingDynamicRange() * largerArrayCounterparts.getImagingSensitivity().getContentInUnits(TechnicalJustificationModel.FLUX_CALC_UNIT) / sensitivityGoal.getContentInUnits(TechnicalJustificationModel.FLUX_CALC_UNIT);
            Log.logger(SchedBlockPostProcessor.class).fine("imaging DR is " + dynamicRangeSmaller + " using " + imagingSBTarget.getFieldSource().getSourceName() + " for array " + sbToProcess.getSbGenerationContext().getSBType());
            sbSchedulingConstraints.setDynamicRange(dynamicRangeSmaller);
        }
    }

    /**
     * Searches every 12m extended SB in all clusters for science targets named like the
     * consolidated spectral and imaging DR targets, and returns the first sensitivity goal of
     * each. An empty name throws at once once an extended SB is reached. A name that matches
     * nothing leaves that sensitivity null, which raises the checked exception at the end.
     */
    private SensitivityArrayCounterparts findSensitivityGoalForCorrespondingTargetInTM1SB(@NonNull ExpectedPropertiesElements consolidatedExpectedProperties, @NonNull Collection<Collection<SchedBlock>> schedblockGroups) throws UnableToFindCounterPartSensitivityException {
        final TargetParameters spectralTarget = consolidatedExpectedProperties.getTargetUsedForSpectralDynamicRange();
        // retrieve the spectral target sensitivity from the larger array
        Sensitivity spectralTargetSensitivity = null;
        Sensitivity imagingTargetSensitivity = null;
        // The labelled break stops all clusters at the first hit, so the earliest matching target
        // in iteration order wins.
        spectralSearch:
        for(Collection<SchedBlock> schedBlocks : schedblockGroups) {
            for (SchedBlock schedBlock : schedBlocks) {
                if(schedBlock.is12mExtendedArraySB()) {
                    List<Target> currentSBTargets = schedBlock.getAllTargets(ScienceParameters.scienceParametersFilter);
                    String spectralTargetName = spectralTarget.getSourceName();
                    if(!StringUtils.isAllEmpty(spectralTargetName)) {
                        final Optional<Target> spectralTargetObtained = currentSBTargets.stream().filter(t -> t.getFieldSource().getSourceName().equals(spectralTargetName)).findFirst();
                        if(spectralTargetObtained.isPresent()) {
                            spectralTargetSensitivity = spectralTargetObtained.get().getFirstScienceParameters().get().getSensitivityGoal();
                            break spectralSearch;
                        }
                    }
                    else {
                        throw new WizardSBGenerationException("A source name has not been defined in the field setup");
                    }
                }
            }
        }
        // retrieve the imaging target sensitivity from the larger array
        imagingSearch:
        for(Collection<SchedBlock> schedBlocks : schedblockGroups) {
            for (SchedBlock schedBlock : schedBlocks) {
                if(schedBlock.is12mExtendedArraySB()) {
                    List<Target> currentSBTargets = schedBlock.getAllTargets(ScienceParameters.scienceParametersFilter);
                    final TargetParameters imagingTarget = consolidatedExpectedProperties.getTargetUsedForImagingDynamicRange();
                    String imagingTargetName = imagingTarget.getSourceName();
                    if(!StringUtils.isAllEmpty(imagingTargetName)) {
                        final Optional<Target> imagingTargetObtained = currentSBTargets.stream().filter(t -> t.getFieldSource().getSourceName().equals(imagingTargetName)).findFirst();
                        if(imagingTargetObtained.isPresent()) {
                            imagingTargetSensitivity = imagingTargetObtained.get().getFirstScienceParameters().get().getSensitivityGoal();
                            break imagingSearch;
                        }
                    }
                    else {
                        throw new WizardSBGenerationException("A source name has not been defined in the field setup");
                    }
                }
            }
        }
        // Both values are needed because scaleDRForSmallerArray may use either ratio.
        if(imagingTargetSensitivity == null || spectralTargetSensitivity == null) {
            throw new UnableToFindCounterPartSensitivityException();
        }
        return new SensitivityArrayCounterparts(imagingTargetSensitivity, spectralTargetSensitivity);
    }

    /**
     * Deletes spectral specs that no target in the SB refers to, comparing with equals. The
     * matches are collected into a list first, so removing them does not disturb the stream over
     * the SB's spec array.
     */
    private void removeUnusedP2Components(@NonNull SchedBlock sb) {
        final List<Target> targets = sb.getAllTargets(Optional.empty());
        Stream.of(sb.getSpectralSpec()).filter(spec -> {
            return targets
                    .stream()
                    .noneMatch(target -> target.getSpectralSpec().equals(spec));
        }).toList().stream()
                .forEach(sb::removeSpectralSpec);
    }

    /**
     * For each polarization target, a calibration timer for its spectral spec and array turns the
     * first polarization parameter set's default integration time into a subscan duration. Later
     * parameter sets on the same target are not touched.
     */
    private void setupPolarizationCalibratorSubscanDurations(@NonNull ScienceGoal clusteredSG, @NonNull SchedBlock sb) {
        final SBGenerationContext sbGenerationContext = sb.getSbGenerationContext();

        for (Target target : sb.getTargets(ObsType.POLARIZATION)) {
            CalibrationTimerInterface calibrationTimer = AbstractObservingParametersFactory.CalibrationTimerFactory.getCalibrationTimer(clusteredSG, target.getSpectralSpec(), ObsType.POLARIZATION, sbGenerationContext.getArray(), sbGenerationContext);
            PolarizationCalParameters polarizationCalParameter = target.getPolarizationCalParametersList()[0];
            polarizationCalParameter.setSubScanDuration(calibrationTimer.getScanDuration(polarizationCalParameter.getDefaultIntegrationTime()));
        }
    }

    /**
     * Sets each 7m science integration time from the matching 12m extended target: 12m time ×
     * antenna multiplier × shadowing factor × extended SB execution count. For example, 10 min × 2
     * × 1.0 × 3 gives 60 min. It then rebuilds the 7m SB control and quantizes the new times.
     */
    private void baseACA7mScienceParameterTimingsBasedOnTMTimings(@NonNull SchedBlock sb, @NonNull ScienceGoal clusteredSG) throws TargetCache.TargetNotFoundException {
        // stand-alone ACA has no 12m timings to base on
        if (clusteredSG.isStandAloneACA())
            return;

        Time sbTOSTotal = null;

        // Total on-source time is computed only when fine logging is on, since it is needed only
        // for the three progress messages.
        boolean isFine = Log.logger(SchedBlockWorker.class).fine();
        if (isFine) {
            sbTOSTotal = SchedBlockExpert.getTotalTOSForSB(sb).getTime();
            Log.logger(SchedBlockWorker.class).fine("SB (start) total time for " + sb.getName() + " is " + sbTOSTotal);
        }

        final TargetCache targetCache = TargetCache.getInstance();

        // Targets can share one ScienceParameters object. The set makes sure each one is scaled
        // only once, not multiplied again for every target that uses it.
        HashSet<ScienceParameters> updatedSciParams = new HashSet<>();

        for (Target target : sb.getAllTargets(ScienceParameters.scienceParametersFilter)) {
            final ScienceParameters currentTargetSciParams = target.getFirstScienceParameters().orElseThrow(WizardSBGenerationException::new);

            if (updatedSciParams.contains(currentTargetSciParams)) {
                continue;
            }

            // base the 7m TOS on the 12m extended timings

            final double timeAdjusterFactor = sb.getSbGenerationContext().getAntennaRelatedTOSTimeMultiplier();
            final Target extendedTarget = targetCache.getTarget(target, SBGeneratorTemplate.SchedBlockType.TWELVEMEXTENDEDCONFIGURATION);
            final ScienceParameters extendedTargetSciParams = extendedTarget.getFirstScienceParameters().orElseThrow(WizardSBGenerationException::new);
            // The parent of the extended parameters is taken to be the 12m extended SB, so its
            // execution count folds every 12m execution into one 7m time.
            final int executionCount = ((SchedBlock) extendedTargetSciParams.getParent()).getSchedBlockControl().getExecutionCount();

            double shadowingFactor = ShadowingExpert.getShadowingFactor(sb);
            currentTargetSciParams.setIntegrationTime((IntTimeSource) extendedTargetSciParams.getIntegrationTime().multiply(timeAdjusterFactor).multiply(shadowingFactor).multiply(executionCount));


            updatedSciParams.add(currentTargetSciParams);
        }

        if (isFine) {
            sbTOSTotal = SchedBlockExpert.getTotalTOSForSB(sb).getTime();
            Log.logger(SchedBlockWorker.class).fine("SB (1) total time for " + sb.getName() + " is " + sbTOSTotal);
        }

        // now quantize these timings
        try {
            // The control block is rebuilt for the 7m array before quantizing, so quantization
            // works against the new per-execution limits.
            SchedBlockWorker.setupSchedBlockControl(SchedBlockExpert.getInstance(clusteredSG), sb.getSchedBlockControl(), RequestedArray.SEVEN_M, sb.getSbGenerationContext().getSchemaToUseForSBGeneration());

            // so the integration times may be too fine
            if (isFine) {
                sbTOSTotal = SchedBlockExpert.getTotalTOSForSB(sb).getTime();
                Log.logger(SchedBlockWorker.class).fine("SB (2) total time for " + sb.getName() + " is " + sbTOSTotal);
            }

            SchedBlockWorker.quantizeScienceIntegrationTimes(sb, sb.getSbGenerationContext().getSchemaToUseForSBGeneration());
        } catch (InvalidFrequencyException | SourceNeverVisibleException | UnableToFindSolutionException e) {
            Log.logger(SchedBlockPostProcessor.class).warning("Unable to revise the ACA 7-m SB " + e.getMessage());
            throw new WizardSBGenerationException(e);
        }

        if (isFine) {
            sbTOSTotal = SchedBlockExpert.getTotalTOSForSB(sb).getTime();
            Log.logger(SchedBlockWorker.class).fine("SB (3) total time for " + sb.getName() + " is " + sbTOSTotal);
        }
    }

    /**
     * Returns true only for 12m SBs of non-stand-alone, non-solar goals whose first scheduled
     * configuration is long-baseline. Compact SBs check the TM2 configuration and extended SBs
     * check TM1. A missing configuration becomes NO_CONFIG.
     */
    private boolean isLongbaselineConfigurationScheduled(ScienceGoal clusteredSG, SchedBlock sb, boolean isSolarScienceGoal, RequestedArray requestedArray) throws InvalidObsProgramParametersException {
        boolean isLongbaselineConfigurationScheduled = false;

        /* Check whether the first scheduled configuration of the SB's 12m array is a long baseline configuration. */

        if ((requestedArray.equals(RequestedArray.TWELVE_M)) && (!clusteredSG.isStandAloneACA() && !isSolarScienceGoal)) {
            // Having no scheduled configurations is fatal here, since index 0 is read next.
            ScienceGoalConfigurations scheduledConfigurations = Configuration.getConfigurationsToBeScheduled(clusteredSG);
            if (scheduledConfigurations.isEmpty()) {
                throw new WizardSBGenerationException("Unable to determine configurations");
            }
            // and finally check the first SG configuration
            Configuration configuration = (sb.is12mCompactArraySB() ? scheduledConfigurations.get(0).getTM2Configuration() : scheduledConfigurations.get(0).getTM1Configuration()).orElse(Configuration.NO_CONFIG);
            isLongbaselineConfigurationScheduled = Configuration.isLongBaselineConfiguration(configuration);
        }

        return isLongbaselineConfigurationScheduled;
    }

    /**
     * Long-baseline SBs use the fixed-subscan mosaic enforcer, others the variable one. When the
     * enforcer cannot make mosaic scans complete per execution, integration times are quantized by
     * subscan duration instead.
     */
    private void quantizeParametersInInterferometricSBs(@NonNull SchedBlock sb, @NonNull RequestedArray arrayRequested, @NonNull EnumSet<SBGeneratorTemplate.SBGenerationSchema> sbGenerationSchema, boolean isLongbaselineConfigurationScheduled) throws UnknownEntityException, InvalidObsProgramParametersException {

        /*

            Enforce complete mosaic scans per SB execution; if that is not done,
            quantize the on-source integration times by the subscan duration.

         */


        final IntegerMosaicEnforcerFactory.MosaicEnforcer mosaicEnforcer = isLongbaselineConfigurationScheduled? IntegerMosaicEnforcerFactory.MosaicEnforcer.FIXED_SUBSCAN_MOSAIC_ENFORCER : IntegerMosaicEnforcerFactory.MosaicEnforcer.VARIABLE_SUBSCAN_MOSAIC_ENFORCER;
        if(!IntegerMosaicEnforcerFactory.getIntegerMosaicEnforcer(mosaicEnforcer).enforceCompleteMosaicScansPerSBExec(sb, arrayRequested, sbGenerationSchema)) {
            try {
                // A quantization failure is logged at fine level only, and the SB keeps its
                // unquantized times.
                SchedBlockWorker.quantizeIntegrationTimesOnSourceBySubscanDuration(sb, sbGenerationSchema);
            } catch (SchedBlockWorker.UnableToQuantizeIntegrationTimeException e) {
                Log.logger(ScienceGoalSchedBlockGenerator.class).fine("Unable to quantize integration time");
            }

        }
    }

    /**
     * TP execution count comes from the 7m array. The total 7m science integration time is divided
     * by the 7m shadowing factor, and the SB's raster times and minimum on-source time are
     * adjusted. The count is then derived with the single ACA 7m SB found under the located OUSes.
     */
    private void setupNonSolarTPSB(@NonNull ScienceGoal clusteredSG, @NonNull SchedBlock tpSB, List<ObsUnitSet> obsUnitSetList, @NonNull ObservingTimeCalculator observingTimeCalculator) throws UnknownEntityException, Exception {
        if (clusteredSG.isSolarScienceGoal())
            throw new IllegalArgumentException("Logic error: this method should not be run with a solar science goal");

        Time tpSBTime = null;

        try {
            // Dividing by the shadowing factor turns the 7m time back into time without shadowing
            // before it is compared with TP time.
            tpSBTime = observingTimeCalculator.getTotalArraySBScienceIntegrationTime(true, Array.ARRAY_7M).divide(ShadowingExpert.getShadowingFactor(clusteredSG, RequestedArray.SEVEN_M));
        } catch (InvalidObsProgramParametersException | UnknownEntityException e) {
            Log.logger(ScienceGoalSchedBlockGenerator.class).info("Unable to post-process SBs : " + e.getMessage());
            throw new WizardSBGenerationException(e);
        }

        /* adjust the source raster times */

        TotalPowerIntegrationTimeCalculator.adjustSourceRasterTimes(tpSB);

        // enforce the minimum on-source time per SB
        SBGeneratorTemplate.enforceMinimumOnSourceTimePerSB(tpSB);


        // Searches the located OUSes, not the root, so only the 7m SB for this goal is seen. The
        // assertion expects exactly one, and get(0) fails if there is none.
        List<SchedBlock> schedBlockList = new ArrayList<>();
        SchedBlockWorker.findSBsUnderOUS(schedBlockList, obsUnitSetList);
        List<SchedBlock> schedBlocks = schedBlockList.stream().filter(sbx -> sbx.isACA7mArraySB()).toList();

        assert (schedBlocks.size() == 1);

        SchedBlock sevenMSB = schedBlocks.get(0);
        int tpSBExecutionCount = TotalPowerIntegrationTimeCalculator.getTPSBExecutionCount(tpSB, tpSBTime, clusteredSG, obsUnitSetList, sevenMSB);

        /* set the execution count */

        tpSB.getSchedBlockControl().setExecutionCount(tpSBExecutionCount);
    }

    /**
     * Copies the proposal's executive shares and then the phase-1 scheduling parameters into the
     * SB. A proposal lookup failure is logged and rethrown.
     */
    private void copyExecutiveSharesIntoSB(ScienceGoal clusteredSG, SchedBlock sb) {

        try {
            copyExecutiveSharesIntoSBs(sb, clusteredSG.getObsProposal());
        } catch (UnknownEntityException e) {
            String errorString = "Unable to copy across executive fractions to SB : " + e.getMessage();
            Log.logger(ScienceGoalSchedBlockGenerator.class).warning(errorString);
            throw new WizardSBGenerationException(errorString);
        }

        copyPhase1ParametersToSB(sb, clusteredSG);
    }

    /**
     * TP amplitude-calibration SBs get a fixed 45-minute estimate. Other SBs get the calculator's
     * total requested time for their array, with the compact flag passed through. The result is
     * written into the obs unit control in a readable unit.
     */
    public void setEstimatedTimeForSBInOUS(SchedBlock sb, ObservingTimeCalculator observingTimeCalculator, RequestedArray requestedArray) {
        Time estimatedSBTimeNoOverhead = null;
        try {
            if(sb.isTotalPowerAmpcalSB()) {
                estimatedSBTimeNoOverhead = Time.createTime(45.0, Time.UNIT_MIN);
            }
            else {
                estimatedSBTimeNoOverhead = observingTimeCalculator.getTotalRequestedTime(requestedArray.getArray(), true, sb.is12mCompactArraySB(), true);
            }
        } catch (InvalidObsProgramParametersException e) {
            Log.logger(ScienceGoalSchedBlockGenerator.class).info("Unable to post-process SBs : " + e.getMessage());
            throw new WizardSBGenerationException(e.getMessage());
        }

        sb.getObsUnitControl().getEstimatedExecutionTime().setContentAndUnit(estimatedSBTimeNoOverhead.convertToFriendlyUnit());
    }

    /**
     * Copies angular scale and resolution in arcsec (VLBI gets fixed values of 1 mas and 0). It
     * also adds nominal configurations: "TP", "7M", or the names of the scheduled TM2 or TM1
     * configurations in sorted order. For 12m SBs it sets the maximum beam axial ratio from the
     * targets' average declination. Any other SB type is an error.
     */
    private void copyPhase1ParametersToSB(SchedBlock sb, ScienceGoal clusteredScienceGoal) {

        PerformanceParameters performanceParameters = clusteredScienceGoal.getPerformanceParameters();
        SchedulingConstraints schedulingConstraints = sb.getSchedulingConstraints();


        if(sb.getSbGenerationContext().isVLBI()) {
            schedulingConstraints.setScienceGoalLargestAngularScale(Angle.createAngle(1.0, Angle.UNIT_MAS));
            schedulingConstraints.setScienceGoalDesiredResolution(Angle.createAngle(0.0, Angle.UNIT_ARCSEC));
        }
        else {
            // stored in arcsec
            schedulingConstraints.setScienceGoalLargestAngularScale(Angle.createAngle(performanceParameters.getDesiredLargestScale().getContentInUnits(Angle.UNIT_ARCSEC), Angle.UNIT_ARCSEC));
            schedulingConstraints.setScienceGoalDesiredResolution(Angle.createAngle(performanceParameters.getDesiredAngularResolution().getContentInUnits(Angle.UNIT_ARCSEC), Angle.UNIT_ARCSEC));
        }

        if (sb.isTotalPowerAmpcalSB() || sb.isTotalPowerScienceSB()) {
            schedulingConstraints.addNominalConfiguration("TP");
        } else {
            if(sb.isACA7mArraySB()) {
                schedulingConstraints.addNominalConfiguration("7M");
            }
            else if (sb.is12mCompactArraySB() || sb.is12mExtendedArraySB()) {
                // work out array to get the configs.
                ScienceGoalConfigurations clusteredScienceGoalConfigurations = null;
                try {
                    clusteredScienceGoalConfigurations = Configuration.getConfigurationsToBeScheduled(clusteredScienceGoal);
                } catch (InvalidObsProgramParametersException e) {
                    String errorString = "Unable to determine configurations : " + e.getMessage();
                    Log.logger(ScienceGoalSchedBlockGenerator.class).info(errorString);
                    throw new WizardSBGenerationException(errorString);
                }

                assert (clusteredScienceGoalConfigurations != null);
                // Sorting puts the configuration names in a stable order before they are added.
                Collections.sort(clusteredScienceGoalConfigurations);
                // add the nominal configurations of this SB's 12m array

                if(sb.is12mCompactArraySB()) {
                    // A scheduled entry without a configuration for this array adds nothing, so
                    // the list can be shorter than the schedule.
                    clusteredScienceGoalConfigurations.stream().forEach(sc -> sc.getTM2Configuration().ifPresent(p -> schedulingConstraints.addNominalConfiguration(p.getName())));
                }
                else {
                    clusteredScienceGoalConfigurations.stream().forEach(sc -> sc.getTM1Configuration().ifPresent(p -> schedulingConstraints.addNominalConfiguration(p.getName())));
                }
                double maxExpectedAxialRatio = SchedulingConstraints.calculateMaxExpectedAxialRatio(Configuration.determineAverageDeclination(clusteredScienceGoal.getTargetParameters()).getDegs());
                schedulingConstraints.setMaxAllowedBeamAxialRatio(maxExpectedAxialRatio);
            } else {
                throw new WizardSBGenerationException("Unable to determine type of SB");
            }
        }
    }


    /**
     * With proposal feedback present, the SB's executive fractions are replaced by deep copies of
     * the feedback's fraction for each known name, so later edits to the SB do not reach the
     * proposal. Without feedback the SB keeps whatever fractions it had.
     */
    private void copyExecutiveSharesIntoSBs(@NonNull SchedBlock sb, @NonNull ObsProposal obsProposal) {


        final ProposalFeedback feedback = obsProposal.getProposalFeedback();
        if (null != feedback) {
            // now copy the executive fractions
            final TimeAllocationBreakdown timeAllocationBreakdown = sb.getTimeAllocationBreakdown();
            timeAllocationBreakdown.clearExecutiveFraction();
            for (String predefinedExecFractionName : ExecutiveFraction.getKnownNameList()) {
                final ExecutiveFraction executiveFraction = feedback.getTimeAllocationBreakdown().getExecutiveFraction(predefinedExecFractionName);
                timeAllocationBreakdown.addExecutiveFraction(executiveFraction.deepCopy());
            }
        }
    }

    /**
     * Depth-first search: it returns the first OUS whose own SBs include the sought type, checking
     * an OUS's SBs before its children and children in array order. It returns null if no match
     * exists. TP science is refused because one type could then match several OUSes.
     */
    private ObsUnitSet findOUS(ObsUnitSet topOUS, SBGeneratorTemplate.SchedBlockType soughtSBType) throws UnknownEntityException {
        // there can be several TP science SBs, so they are not supported here
        if(SBGeneratorTemplate.SchedBlockType.TPSCIENCE.equals(soughtSBType)) {
            throw new RuntimeException("There can be multiple TP science SBs: this method cannot support that");
        }

        ObsUnitSet foundOUS = null;
        SchedBlock[] schedBlocks = topOUS.getSchedBlock();
        for (SchedBlock sb : schedBlocks) {
            if (sb.getSbGenerationContext().getSBType().equals(soughtSBType)) {
                return topOUS;
            }
        }

        ObsUnitSet[] childOUS = topOUS.getObsUnitSet();
        for (ObsUnitSet childObsUnitSet : childOUS) {
            foundOUS = findOUS(childObsUnitSet, soughtSBType);
            if (null != foundOUS) {
                break;
            }
        }

        // Null when no child subtree matched, which tells callers that no SB of this type exists.
        return foundOUS;
    }

    /**
     * Resets TDM correlator timings on every non-TP SB under the root OUS. This happens only when
     * the PI goal is a spectral-line setup whose every science window uses the TDM filter mode; an
     * empty window array also counts as all-TDM. Both the PI goal and the root OUS must be set,
     * otherwise it throws before checking anything.
     */
    void setCorrelatorTimingsToTDMDefaults() {

        // kick out if anything is null
        if (null == piDefinedScienceGoal) {
            throw new NullPointerException("Illegal argument. The argument cannot be null: scienceGoal");
        }

        if (null == rootOUS) {
            throw new NullPointerException("Illegal argument. The argument cannot be null: obsUnitSet");
        }

        final SpectralSetupParameters spectralSetupParameters = this.piDefinedScienceGoal.getSpectralSetupParameters();

        // if not a spectral line, return
        if (false == spectralSetupParameters.isSpectralLine())
            return;

        // all windows have to be TDM
        boolean isTDM = true;
        final ScienceSpectralWindow[] scienceSpectralWindows = spectralSetupParameters.getScienceSpectralWindow();
        for (ScienceSpectralWindow scienceSpectralWindow : scienceSpectralWindows) {
            // The loop stops at the first non-TDM window, so isTDM is false exactly when any
            // window is not TDM.
            isTDM = scienceSpectralWindow.isModeFilterTDM();
            if (false == isTDM)
                break;
        }

        // if non TDM, return
        if (false == isTDM)
            return;

        /*

            - set the timings to the defaults

         */

        final ArrayList<SchedBlock> schedBlocksUnderRootOUS = new ArrayList<>();
        SchedBlockWorker.findSBsUnderOUS(schedBlocksUnderRootOUS, this.rootOUS);
        // for each SB
        for (SchedBlock schedBlock : schedBlocksUnderRootOUS) {
            // ignore TP AMP and TP science
            if (schedBlock.isTotalPowerAmpcalSB() || schedBlock.isTotalPowerScienceSB())
                continue;
            // for each science parameter
            for (Target target : schedBlock.getAllTargets(ScienceParameters.scienceParametersFilter)) {
                SpectralSpec ss = target.getSpectralSpec();
                // Each science target's spectral spec is recalculated in place with that SB's own
                // generation context.
                SpectralSpecFactory.calculateTDMTimeAndDurations(true, ss, schedBlock.getSbGenerationContext());
            }
        }
    }


    /**
     * Collects the three settings the processor needs. Unset fields stay false or null, and a null
     * goal or root OUS only shows up as an exception once an SB reaches the TDM reset.
     */
    public static class Builder {
        private boolean isSBGenerationUserInitiated;
        private ScienceGoal userDefinedScienceGoal;
        private ObsUnitSet rootOUS;

        public Builder isSBGenerationUserInitiated(boolean isSBGenerationUserInitiated) {
            this.isSBGenerationUserInitiated = isSBGenerationUserInitiated;
            return this;
        }

        public Builder userDefinedScienceGoal(ScienceGoal userDefinedScienceGoal) {
            this.userDefinedScienceGoal = userDefinedScienceGoal;
            return this;
        }

        public Builder rootOUS(ObsUnitSet rootOUS) {
            this.rootOUS = rootOUS;
            return this;
        }

        /**
         * Each build call makes a new processor with its own execution-time adjuster.
         */
        public SchedBlockPostProcessor build() {
            return new SchedBlockPostProcessor(this);
        }
    }

    /**
     * For interferometric SBs of a 90° Walsh goal, configures every target's observing parameters
     * and representative windows. The configurator is chosen from the first target's correlator
     * configuration. Only targets whose spectral spec had the 90° Walsh flag on get their field
     * source configured as well.
     */
    private void walshSwitching90DegreePostProcessing(@NonNull SchedBlock sb) {

        // TP SBs keep their settings and are left unchanged.
        if(sb.isTotalPowerAmpcalSB() || sb.isTotalPowerScienceSB()) {
            return;
        }

        final SBGenerationContext sbGenerationContext = sb.getSbGenerationContext();
        boolean is90DegWalsh = sbGenerationContext.getGoal().getSpectralSetupParameters().isWalshSwitching();
        if (!is90DegWalsh) {
            return;
        }

        Walsh90DegConfiguratorFactory.Walsh90DegSpectralSpecConfigurator walsh90DegConfigurator = null;

        // Set membership relies on SpectralSpec equality, so targets that share a spec all count
        // as flagged.
        HashSet<SpectralSpec> updatedWalsh90DegSpectralSpecs = new HashSet<>();

        for (Target target : sb.getAllTargets(ScienceParameters.scienceParametersFilter)) {
            final SpectralSpec spectralSpec = target.getSpectralSpec();
            boolean enable = spectralSpec.getAbstractCorrelatorConfiguration().getEnable90DegreeWalshFunction();
            if (enable) {
                updatedWalsh90DegSpectralSpecs.add(spectralSpec);
            }
        }

        // Covers calibrators too, not only the science targets used to build the flagged set.
        for (Target target : sb.getAllTargets(Optional.empty())) {
            if (null == walsh90DegConfigurator) {
                walsh90DegConfigurator = Walsh90DegConfiguratorFactory.getConfigurator(target.getSpectralSpec().getAbstractCorrelatorConfiguration());
            }

            walsh90DegConfigurator.configureObservingParameters(target, sbGenerationContext);
            walsh90DegConfigurator.setupRepresentativeWindows(sbGenerationContext, target.getSpectralSpec());

            if (updatedWalsh90DegSpectralSpecs.contains(target.getSpectralSpec())) {
                walsh90DegConfigurator.configureFieldSource(target, sbGenerationContext);
            }
        }
    }



    /**
     * Work out the change in time for raster scanning.  The following parameters are affected:
     * nTuningCycle = operationalIntegrationTime (s)/(subScanDuration (s) * nRow (#))
     */
    private void setupTPSpectralScanSBs(@NonNull SchedBlock sb) {

        // TP Science SB only
        if (sb.isTotalPowerScienceSB() && sb.getSbGenerationContext().getGoal().isSpectralScan()) {

            // work out the new value. Therefore, we need a valid subscan duration and n Row
            List<Integer> tuningCycleCounts = new ArrayList<>();
            for (Target t : sb.getAllTargets(ScienceParameters.scienceParametersFilter)) {
                FieldPattern fieldPattern = t.getFieldSource().getFieldPattern();
                // Only rectangle-pattern targets contribute a count. nTuningCycle =
                // round(integration s ÷ (subscan s × rows)); for example, 600 s ÷ (30 s × 4) gives
                // 5.
                if (fieldPattern.isRectanglePattern()) {
                    final int rowCount = ((RectanglePattern) fieldPattern).getRowCount();
                    final List<Integer> targetTuningCycles = Stream.of(t.getScienceParametersList())
                            .map(sp -> (int) Math.round(sp.getIntegrationTime().getSecs() / (sp.getSubScanDuration().getSecs() * rowCount)))
                            .toList();

                    tuningCycleCounts.addAll(targetTuningCycles);
                }
            }

            // this value should be the same for all TP targets. Hence, the distinct operation


            boolean uniqueValue = tuningCycleCounts.stream().distinct().count() == 1;
            // An empty list also fails this test, since it has zero distinct values, so a
            // spectral-scan TP SB without rectangle targets stops generation.
            if (!uniqueValue) {
                String errorMsg = "The nTuningCycle varies in the SB " + sb.getName();
                Log.logger(SchedBlockPostProcessor.class).warning(errorMsg);
                throw new WizardSBGenerationException(errorMsg);
            }

            // create the new nTuningCycle Keyword
            final KeywordValue keywordValue = KeywordValue.createKeywordValue();
            keywordValue.setKeyword("nTuningCycle");
            // All counts are equal at this point, so the first one stands for the whole SB.
            keywordValue.setValue(Integer.toString(tuningCycleCounts.get(0)));
            sb.addExpertParameter(keywordValue);
        }
    }

    /**
     * Adds the onSourceATM expert parameter, set to 1.
     *
     * @param sb the SB
     */
    private void additionalOnSourceScan(@NonNull SchedBlock sb) {
        // The keyword is added without checking for an existing entry, so repeated calls for one
        // SB would add it again.
        final KeywordValue kw = KeywordValue.createKeywordValue();
        kw.setKeyword("onSourceATM");
        kw.setValue("1");
        sb.addExpertParameter(kw);
    }

    /**
     * Copies the builder's settings; the user-defined goal becomes the PI-defined goal used
     * throughout.
     */
    private SchedBlockPostProcessor(Builder builder) {
        this.isSBGenerationUserInitiated = builder.isSBGenerationUserInitiated;
        this.piDefinedScienceGoal = builder.userDefinedScienceGoal;
        this.rootOUS = builder.rootOUS;
        schedblockExecutionTimeAdjuster = new SchedblockExecutionTimeAdjuster(logger);
    }



}
