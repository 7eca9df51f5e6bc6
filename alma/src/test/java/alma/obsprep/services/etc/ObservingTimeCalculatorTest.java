/*
 * Checks the observing-time calculator on fixture science goals. Each test takes a band 6 goal
 * from GoalFixture, changes its performance, spectral or target parameters, builds an
 * ObservingTimeCalculator over it and asserts relations between the times it reports, mostly
 * rather than fixed numbers. The relations cover on-source against requested time, spectral scans,
 * radiometer-equation scaling, the builder's no-generation mode, the SB cache, compact-array time,
 * calibration summaries, the polarisation minimum, visit and monitoring constraints, sensitivity
 * checks and the solar and VLBI cases. Several methods take boolean flags, which the tests pass as
 * given without relying on their meaning.
 */
package alma.obsprep.services.etc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.entity.xmlbinding.obsproject.types.PerformanceParametersTTimingConstraintsTypeType;
import alma.observatorycharacteristics.policies.AlmaPolicies;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.MonitoringConstraint;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.services.calibration.CalType;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.InvalidFrequencyException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.ShadowingExpert;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.Time;
import alma.valuetypes.UserSensitivity;

import org.junit.jupiter.api.Test;

/**
 * The time estimate of a science goal and the rules of the calculator.
 */
class ObservingTimeCalculatorTest {

    /**
     * One hour, used both as a desired-time override and as an extended-array time; the solar and
     * VLBI checks expect it back as 3600 s.
     */
    private static final Time HOUR = Time.createTime(1, Time.UNIT_H);

    @Test
    void estimatesAGoalFromItsGeneratedSBs() throws Exception {
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(GoalFixture.band6Goal());

        Time onSource = calculator.getTotalArraySBScienceIntegrationTime(true, Array.ARRAY_12M);
        // Requested time for one array; the assertions below require it to exceed the science time
        // plus one SB execution overhead.
        Time requested = calculator.getTotalRequestedTime(Array.ARRAY_12M);

        assertTrue(onSource.getSecs() > 0);
        // Calibrations, latencies and slews come on top of the science time.
        assertTrue(requested.getSecs() > onSource.getSecs() + ObservingTimeCalculator.SB_EXEC_OVERHEAD.getSecs());
        // The summary is filled as a side effect of the time calls above, so it is read only after
        // them.
        assertTrue(calculator.getCalibrationTimeSummary().containsKey(CalType.Phase));
        // The goal total must be no less than the 12 m requested time alone.
        assertTrue(calculator.getTotalTimeForScienceGoal(true).getSecs() >= requested.getSecs());
        assertTrue(calculator.getSBExecutionCount(Array.ARRAY_12M) >= 1);
        // The volume is the average rate over the whole requested time
        double gigabytes = calculator.getDataVolume(Array.ARRAY_12M).getContentInUnits("GB");
        assertTrue(gigabytes > 0);
        // Rebuilds the volume by hand: bytes per second times requested seconds over all
        // configurations, divided by 1e9 to give GB; for example 1e6 B/s over 3600 s is 3.6 GB,
        // compared with a relative tolerance of 1e-9.
        assertEquals(calculator.getAverageDataRate(Array.ARRAY_12M).getContentInUnits("B/s")
                * calculator.getRequestedTimeForAllConfigurations(Array.ARRAY_12M, true).getSecs() / 1e9, gigabytes, 1e-9 * gigabytes);
    }

    @Test
    void aSpectralScanObservesEachTuningForTheSensitivity() throws Exception {
        ScienceGoal threeTunings = GoalFixture.band6Goal();
        // The three-tuning scan replaces the fixture's spectral setup; the LO1 count further down
        // confirms it has three tunings.
        threeTunings.setSpectralSetupParameters(GoalFixture.band3Scan());
        // One tuning's 7.5 GHz about the same 94 GHz centre
        ScienceGoal oneTuning = GoalFixture.band6Goal();
        oneTuning.setSpectralSetupParameters(GoalFixture.band3Scan());
        // 90.25 to 97.75 GHz spans 7.5 GHz about 94 GHz, so the narrowed scan needs a single
        // tuning.
        oneTuning.getSpectralSetupParameters().getSpectralScan().setStartFrequency(Frequency.createFrequencyGHZ(90.25));
        oneTuning.getSpectralSetupParameters().getSpectralScan().setEndFrequency(Frequency.createFrequencyGHZ(97.75));

        ObservingTimeCalculator calculator = new ObservingTimeCalculator(threeTunings);
        double perTuning = new ObservingTimeCalculator(oneTuning).getTotalOnSourceTime(Array.ARRAY_12M, false).getSecs();
        assertTrue(perTuning > 0);
        // Each tuning must reach the sensitivity on its own, so on-source time grows linearly:
        // three tunings take exactly three single-tuning times.
        assertEquals(3 * perTuning, calculator.getTotalOnSourceTime(Array.ARRAY_12M, false).getSecs(), 1e-9 * perTuning);
        // The data rates come per correlator set-up: the scan has three
        assertEquals(3, calculator.getInstantaneousBaseBandBasedDataRates(RequestedArray.TWELVE_M).stream()
                .map(rate -> rate.spectralSpec().getLO1Frequency().getContentInGHz()).distinct().count());
    }

    @Test
    void radiometerEquationGivesTimeForSensitivity() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(goal);
        TargetParameters target = goal.getTargetParameters()[0];
        // A fixed 1.875 GHz bandwidth, so only sensitivity, array and sampling vary across the
        // calls.
        Frequency width = Frequency.createFrequencyGHZ(1.875);
        ETCTimeCalculator.CorrelatorModeConversionEnum none = ETCTimeCalculator.CorrelatorModeConversionEnum.NoCorrelatorConversion;

        Time oneMilliJansky = calculator.singlePointOnSourceTime(Array.ARRAY_12M, sensitivity(1), target, width, true, none);
        Time halfMilliJansky = calculator.singlePointOnSourceTime(Array.ARRAY_12M, sensitivity(0.5), target, width, true, none);
        // Noise falls as one over the square root of time, so halving the target noise quadruples
        // the time: t for 1 mJy becomes 4t for 0.5 mJy.
        assertEquals(4 * oneMilliJansky.getSecs(), halfMilliJansky.getSecs(), 1e-9 * halfMilliJansky.getSecs());
        // Fewer, smaller dishes and coarser sampling all need longer.
        assertTrue(calculator.singlePointOnSourceTime(Array.ARRAY_7M, sensitivity(1), target, width, true, none).isGreaterThan(oneMilliJansky));
        assertTrue(calculator.singlePointOnSourceTime(Array.ARRAY_12M, sensitivity(1), target, width, true,
                ETCTimeCalculator.CorrelatorModeConversionEnum.Convert4BitModeTo2Bit).isGreaterThan(oneMilliJansky));

        // A zero bandwidth is refused with InvalidFrequencyException rather than giving an
        // infinite time.
        assertThrows(InvalidFrequencyException.class, () -> calculator.singlePointOnSourceTime(Array.ARRAY_12M, sensitivity(1),
                target, Frequency.createFrequencyGHZ(0), true, none));
        // A source at declination +70 must raise SourceNeverVisibleException instead of returning
        // a time.
        TargetParameters northern = GoalFixture.target("north", 10, 70);
        assertThrows(SourceNeverVisibleException.class, () -> calculator.singlePointOnSourceTime(Array.ARRAY_12M, sensitivity(1),
                northern, width, true, none));
    }

    @Test
    void noGenerationModeUsesTheGivenObsUnitSetAndNeedsOne() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        ObservingTimeCalculator.Builder builder = new ObservingTimeCalculator.Builder().scienceGoal(goal).noSBGeneration(true);
        // With no-generation set but no ObsUnitSet supplied, build fails with a
        // NullPointerException.
        assertThrows(NullPointerException.class, builder::build);

        ObsUnitSet given = ObsUnitSet.createObsUnitSet();
        // In no-generation mode generateSBs hands back the very instance given to the builder.
        assertSame(given, builder.obsUnitSet(given).build().generateSBs(goal));
    }

    @Test
    void sbsOfAnEqualGoalComeFromTheCache() throws Exception {
        ObsUnitSet first = new ObservingTimeCalculator(GoalFixture.band6Goal()).generateSBs(GoalFixture.band6Goal());
        // Two calculators over separately built, equal goals return the same ObsUnitSet instance,
        // so the SB cache is keyed by goal equality and outlives any one calculator.
        assertSame(first, new ObservingTimeCalculator(GoalFixture.band6Goal()).generateSBs(GoalFixture.band6Goal()));
    }

    @Test
    void compactArrayTime() throws Exception {
        ScienceGoal compactNeeded = GoalFixture.band6Goal();
        // C-7 with its compact partner C-4; northern sources transit low, where only C-4 shadows
        compactNeeded.getPerformanceParameters().setDesiredAngularResolution(Angle.createAngle(0.1, Angle.UNIT_ARCSEC));
        compactNeeded.getPerformanceParameters().setDesiredLargestScale(Angle.createAngle(10, Angle.UNIT_ARCSEC));
        // Every target is moved to RA 84, Dec +30, so all of them transit low.
        for (TargetParameters target : compactNeeded.getTargetParameters()) {
            target.setSourceCoordinates(GoalFixture.target("north", 84, 30).getSourceCoordinates());
        }
        // A positive multiplier confirms that the goal needs a compact 12 m configuration at all.
        double multiplier = Configuration.getArrayTimeMultiplier(Configuration.MultiplierEnumType.COMPACT12M, compactNeeded);
        assertTrue(multiplier > 0);
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(compactNeeded);

        // Short of the group-one calibration block, the compact array still runs that block.
        Time floor = calculator.getTimeForSecond12mCompactArray(Time.createTimeSec(1), false);
        // A 1 s extended-array time still yields at least 300 s of compact time.
        assertTrue(floor.getSecs() >= 300);

        // An override time replaces the extended-array time, and the floor no longer applies.
        PerformanceParameters performance = compactNeeded.getPerformanceParameters();
        performance.setNeedsMoreTime(true);
        performance.setDesiredTime(Time.createTimeSec(2));
        double shadowing = ShadowingExpert.getShadowingFactor(compactNeeded, RequestedArray.TWELVE_M);
        assertTrue(shadowing > 1, shadowing + "");
        // Expected value is the 2 s override times the multiplier times the shadowing factor, with
        // the one-hour argument ignored; for example a multiplier of 0.5 and shadowing of 1.2 give
        // 1.2 s, well under the 300 s floor, which shows the floor is skipped.
        assertEquals(2 * multiplier * shadowing, calculator.getTimeForSecond12mCompactArray(HOUR, false).getSecs(), 1e-9);

        // No compact configuration: no time.
        ScienceGoal extendedOnly = GoalFixture.band6Goal();
        // The unchanged fixture has no compact configuration, so its multiplier is 0 and so is its
        // compact time.
        assertEquals(0, Configuration.getArrayTimeMultiplier(Configuration.MultiplierEnumType.COMPACT12M, extendedOnly));
        assertEquals(0, new ObservingTimeCalculator(extendedOnly).getTimeForSecond12mCompactArray(HOUR, false).getSecs());
    }

    @Test
    void longBaselineCalibrationTimeHoldsThePhaseCalsAddedForAtmCalsAndCheckSources() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        // 0.04 arcsec forces a long-baseline goal, which the next assertion confirms before the
        // calibration check depends on it.
        goal.getPerformanceParameters().setDesiredAngularResolution(Angle.createAngle(0.04, Angle.UNIT_ARCSEC));
        goal.getCalibrationSetupParameters().setIsDGCOverride(true);
        assertTrue(goal.isLongBaseline());
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(goal);

        // This call fills the calibration summary read below, so the order of the two matters.
        Time calibration = calculator.getCalibrationExecutionTimeStats(false, Array.ARRAY_12M, goal.getKeyTargetParameters(),
                false, calculator::getSBsViaSBGeneration);
        assertTrue(calculator.getCalibrationTimeSummary().containsKey(CalType.Atmospheric));
        // The returned calibration time must equal the sum, over calibration types, of
        // single-calibration time times execution count, within a microsecond.
        assertEquals(calculator.getCalibrationTimeSummary().values().stream().mapToDouble(
                summary -> summary.getTimeForSingleCalibration().getSecs() * summary.getNumberOfCalibrationExecutions()).sum(),
                calibration.getSecs(), 1e-6);
    }

    @Test
    void fullPolarisationRaisesPositiveTimesToTheMinimum() {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.getSpectralSetupParameters().setPolarisation(SpectralSetupParameters.Polarisation.FULL);
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(goal);
        // The minimum comes from the observatory policies rather than a constant here, so the test
        // follows any change to it.
        Time minimum = AlmaPolicies.getInstance().getMinTimeForPolarisationSB();

        // 60 s is raised to the minimum, 0 s stays 0 and a time 60 s above the minimum comes back
        // unchanged.
        assertEquals(minimum.getSecs(), calculator.adjustForFullPolarization(Time.createTimeSec(60)).getSecs());
        assertEquals(0, calculator.adjustForFullPolarization(Time.createTimeSec(0)).getSecs());
        assertEquals(minimum.getSecs() + 60, calculator.adjustForFullPolarization(minimum.plus(Time.createTimeSec(60))).getSecs());
    }

    @Test
    void visitsMultiplyAndMonitoringReplacesTheTime() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        PerformanceParameters performance = goal.getPerformanceParameters();
        performance.setNeedsMoreTime(true);
        performance.setDesiredTime(HOUR);
        performance.setTimeConstrained(true);
        // Multiple visits: the desired time applies per visit, so three visits of 3600 s give
        // 10800 s on source.
        performance.setTimingConstraintsType(PerformanceParametersTTimingConstraintsTypeType.MULTIPLEVISITS.toString());
        performance.setVisitConstraintCount(3);
        assertEquals(3 * 3600, new ObservingTimeCalculator(goal).getTheoreticalOnSourceTimeForArray(Array.ARRAY_12M).getSecs());

        // Switching to continuous monitoring leaves the visit count of three in place, but the
        // time becomes the sum of the monitoring lengths.
        performance.setTimingConstraintsType(PerformanceParametersTTimingConstraintsTypeType.CONTINUOUSMONITORING.toString());
        for (double minutes : new double[] {30, 45}) {
            MonitoringConstraint constraint = new MonitoringConstraint();
            constraint.setMonitoringLength(Time.createTime(minutes, Time.UNIT_MIN));
            performance.addMonitoringConstraint(constraint);
        }
        // 30 plus 45 minutes of monitoring give 75 × 60 = 4500 s.
        assertEquals(75 * 60, new ObservingTimeCalculator(goal).getTheoreticalOnSourceTimeForArray(Array.ARRAY_12M).getSecs(), 1e-9);
    }

    @Test
    void nonPositiveSensitivityIsRefused() {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.getPerformanceParameters().setDesiredSensitivity(sensitivity(0));
        // The calculator is built inside the lambda, so the refusal may come from construction or
        // from the time call; either passes.
        assertThrows(InvalidObsProgramParametersException.class,
                () -> new ObservingTimeCalculator(goal).getTotalRequestedTime(Array.ARRAY_12M));
    }

    @Test
    void solarGoalsTakeTheSolarTimes() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        // Only the first target becomes solar; the desired time is set without the needs-more-time
        // flag.
        goal.getTargetParameters()[0].setSolarSystemObject("Sun");
        goal.getPerformanceParameters().setDesiredTime(HOUR);
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(goal);

        // The 12 m array takes the desired hour as it stands.
        assertEquals(3600, calculator.getTotalRequestedTime(Array.ARRAY_12M, true, false, true).getSecs());
        // Full-disk maps before each of the two targets and at the end.
        assertEquals(3 * SolarExecutionTimeCalculator.FULL_DISK_MAP_TIME.getSecs(),
                calculator.getTotalRequestedTime(Array.ARRAY_TP, true, false, true).getSecs());
        // The 7 m array gets no time in a solar goal.
        assertEquals(0, calculator.getTotalRequestedTime(Array.ARRAY_7M, true, false, true).getSecs());
    }

    @Test
    void vlbiGoalsTakeTheOverrideOnTheTwelveMetreArrayOnly() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        // The goal's own proposal counts, not the running program's primary project
        goal.getObsProposal().setVLBIorPhasedArray(true);
        goal.getPerformanceParameters().setNeedsMoreTime(true);
        goal.getPerformanceParameters().setDesiredTime(HOUR);
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(goal);
        // The 12 m array takes the one-hour override, while the 7 m array and the compact 12 m
        // array both get zero.
        assertEquals(3600, calculator.getTotalRequestedTime(Array.ARRAY_12M, true, false, true).getSecs());
        assertEquals(0, calculator.getTotalRequestedTime(Array.ARRAY_7M, true, false, true).getSecs());
        assertEquals(0, calculator.getTimeForSecond12mCompactArray(HOUR, false).getSecs());
    }

    /**
     * Builds a user sensitivity in millijansky.
     */
    private static UserSensitivity sensitivity(double milliJansky) {
        return UserSensitivity.createUserSensitivity(milliJansky, UserSensitivity.UNIT_MJY);
    }
}
