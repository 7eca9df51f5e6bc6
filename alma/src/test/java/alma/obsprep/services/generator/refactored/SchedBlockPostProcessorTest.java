/*
 * Tests the post-processing that generation applies to each scheduling block built from a science
 * goal: execution counts that meet a time override or a minimum length, renumbered groups, expert
 * parameters, dynamic ranges, copied executive fractions and removal of unused spectral specs.
 * Each test builds a goal from GoalFixture and runs ScienceGoalSchedBlockGenerator into a fresh
 * ObsUnitSet. It then reads the SBs by position: the 12 m one first, then the 7 m one (or the
 * compact 12 m one), then total power. Some tests then change an SB and call one post-processing
 * step directly, to check that step on its own.
 */
package alma.obsprep.services.generator.refactored;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.observatorycharacteristics.policies.AlmaPolicies;
import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.obsproposal.ExecutiveFraction;
import alma.obsprep.bo.obsproposal.ProposalFeedback;
import alma.obsprep.bo.schedblock.ObservingGroup;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.etc.ObservingTimeCalculator;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.valuetypes.Angle;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.Sensitivity;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.Time;
import alma.valuetypes.UserSensitivity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SchedBlockPostProcessorTest {

    /**
     * Runs the whole generator on a new root ObsUnitSet and returns every SB found beneath it;
     * userInitiated is passed straight through, and the polarisation test shows that true leaves
     * the generating-goal hash on the SB.
     */
    private static List<SchedBlock> generate(ScienceGoal goal, boolean userInitiated) throws Exception {
        ObsUnitSet ous = ObsUnitSet.createObsUnitSet();
        new ScienceGoalSchedBlockGenerator(goal, ous, userInitiated).generate();
        return ous.findSchedBlocks();
    }

    /**
     * Band 6 goal that also asks for the 7 m array and total power, with 4 mJy wanted of the ACA;
     * generating it yields the three SBs the first test indexes as 12 m, 7 m and total power.
     */
    private static ScienceGoal acaGoal() {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.getPerformanceParameters().setUseACA(true);
        goal.getPerformanceParameters().setUseTP(true);
        goal.getPerformanceParameters().setDesiredACASensitivity(UserSensitivity.createUserSensitivity(4, UserSensitivity.UNIT_MJY));
        return goal;
    }

    /**
     * Estimated execution time of the whole SB in hours, so it follows the execution count; tests
     * lower the count by one to show the count is the smallest that meets a target.
     */
    private static double hours(SchedBlock sb, ScienceGoal goal) throws Exception {
        return ObservingTimeCalculator.getExecutionTimeForSB(sb, goal).getContentInUnits(Time.UNIT_H);
    }

    /**
     * Value of the first expert parameter with this keyword, or empty when the SB has none.
     */
    private static Optional<String> expertParameter(SchedBlock sb, String keyword) {
        return Stream.of(sb.getExpertParameter()).filter(k -> k.getKeyword().equals(keyword)).map(k -> k.getValue()).findFirst();
    }

    @Test
    void generationEnforcesTheTimeOverrideAndTidiesEachSB() throws Exception {
        ScienceGoal goal = acaGoal();
        // The 10 hour override is what should push the 12 m SB past a single execution.
        goal.getPerformanceParameters().setNeedsMoreTime(true);
        goal.getPerformanceParameters().setDesiredTime(Time.createTime(10, Time.UNIT_H));
        List<SchedBlock> sbs = generate(goal, false);

        // Without the override one execution does; with it the 12 m SB executes to fill 10 hours
        SchedBlock twelve = sbs.get(0);
        assertTrue(twelve.getSchedBlockControl().getExecutionCount() > 1 && hours(twelve, goal) >= 10, hours(twelve, goal) + " h");
        // Control case: the same ACA goal without the override keeps one 12 m execution, so the
        // higher count above comes from the override alone.
        assertEquals(1, generate(acaGoal(), false).get(0).getSchedBlockControl().getExecutionCount());
        // The total-power SB's one group is renumbered from 2 to 1
        assertEquals(List.of(1), Stream.of(sbs.get(2).getObservingGroup()).map(ObservingGroup::getIndex).toList());
        // Every SB, whatever its array, gets the on-source ATM flag and a positive execution-time
        // estimate, and carries no goal hash because this run was not user initiated.
        for (SchedBlock sb : sbs) {
            assertEquals(Optional.of("1"), expertParameter(sb, "onSourceATM"));
            assertTrue(sb.getObsUnitControl().getEstimatedExecutionTime().getSecs() > 0);
            assertFalse(expertParameter(sb, StaleSBDetector.GENERATING_GOAL_HASH).isPresent());
        }
        // The 7 m SB is limited to the 7M nominal configuration.
        assertEquals(List.of("7M"), sbs.get(1).getSchedulingConstraints().getNominalConfigurations());
        // The fewest executions that do, by the estimate of the finished SB
        twelve.getSchedBlockControl().setExecutionCount(twelve.getSchedBlockControl().getExecutionCount() - 1);
        assertTrue(hours(twelve, goal) < 10, hours(twelve, goal) + " h");
        // The 7 m SB observes the 12 m science time times the policy's 7 m time multiplier and the
        // square of the sensitivities asked (1 and 4 mJy), rounded up to whole subscans of its two
        // sources per execution
        int sevenMetreExecutions = sbs.get(1).getSchedBlockControl().getExecutionCount();
        // On-source seconds of the 7 m SB over all its executions.
        double sevenMetre = SchedBlockExpert.getTotalTOSForSB(sbs.get(1)).getTime().getSecs() * sevenMetreExecutions;
        // The 12 m count is raised by one again to undo the decrement above; dividing by 16 is the
        // square of 4 mJy over 1 mJy, and the shadowing factor adjusts for the 7 m configuration.
        double expected = AlmaPolicies.getInstance().getArrayTimeMultiplier("ACA7M") / 16 * ShadowingExpert.getShadowingFactor(sbs.get(1))
                * SchedBlockExpert.getTotalTOSForSB(twelve).getTime().getSecs() * (twelve.getSchedBlockControl().getExecutionCount() + 1);
        // The 7 m total may not fall short of the target and may exceed it by less than two
        // minutes per execution, the slack left by rounding up to whole subscans.
        assertTrue(sevenMetre >= expected - 1e-6 && sevenMetre < expected + 2 * 60 * sevenMetreExecutions, sevenMetre + " s for " + expected);
    }

    @Test
    void theCompactConfigurationIsGivenItsShareOfTheExtendedTime() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        // A 0.2 arcsec resolution with a 10 arcsec largest scale needs a compact 12 m
        // configuration besides the extended one, and the compact SB comes second.
        goal.getPerformanceParameters().setDesiredAngularResolution(Angle.createAngle(0.2, Angle.UNIT_ARCSEC));
        goal.getPerformanceParameters().setDesiredLargestScale(Angle.createAngle(10, Angle.UNIT_ARCSEC));
        // The share is the compact-array time multiplier for this goal times the 12 m shadowing
        // factor; the compact SB must get at least that fraction of the extended SB's hours.
        double share = Configuration.getArrayTimeMultiplier(Configuration.MultiplierEnumType.COMPACT12M, goal)
                * ShadowingExpert.getShadowingFactor(goal, RequestedArray.TWELVE_M);
        List<SchedBlock> sbs = generate(goal, false);
        assertTrue(sbs.get(1).is12mCompactArraySB());
        assertTrue(hours(sbs.get(1), goal) >= share * hours(sbs.get(0), goal), hours(sbs.get(1), goal) + " " + hours(sbs.get(0), goal) + " " + share);

        // With a time override the extended configuration takes the time asked, the compact one its share
        goal.getPerformanceParameters().setNeedsMoreTime(true);
        goal.getPerformanceParameters().setDesiredTime(Time.createTime(20, Time.UNIT_H));
        sbs = generate(goal, false);
        assertTrue(hours(sbs.get(0), goal) >= 20, hours(sbs.get(0), goal) + " h");
        assertTrue(hours(sbs.get(1), goal) >= 20 * share, hours(sbs.get(1), goal) + " h");
        // The compact SB reaches its share with fewer executions than the extended SB needs for
        // the full 20 hours.
        assertTrue(sbs.get(1).getSchedBlockControl().getExecutionCount() < sbs.get(0).getSchedBlockControl().getExecutionCount());
    }

    @Test
    void polarisationSBsLastTheMinimumAndUserGeneratedSBsAreTagged() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        // Full polarisation is what triggers both the minimum SB length and the POLARIZATION
        // data-processing flag checked below.
        goal.getSpectralSetupParameters().setPolarisation(SpectralSetupParameters.Polarisation.FULL);
        // Without DGC, which the shipped catalogue's weak calibrator near the sources would call for
        goal.getCalibrationSetupParameters().setIsDGCOverride(true);
        // Generated as user initiated, which is why the goal hash is expected to stay on this SB.
        SchedBlock sb = generate(goal, true).get(0);

        // The shipped policy asks 3 hours of a full-polarisation SB
        assertTrue(hours(sb, goal) >= 3, hours(sb, goal) + " h");
        // One execution fewer falls under 3 hours, so the generated count is the smallest that
        // reaches the minimum.
        sb.getSchedBlockControl().setExecutionCount(sb.getSchedBlockControl().getExecutionCount() - 1);
        assertTrue(hours(sb, goal) < 3, hours(sb, goal) + " h");
        assertTrue(expertParameter(sb, StaleSBDetector.GENERATING_GOAL_HASH).isPresent());
        assertEquals(Optional.of("POLARIZATION"), expertParameter(sb, AQUADataProcessingFlagGenerator.FLAGS_KEYWORD));
    }

    @Test
    void aTimeOverrideOfZeroIsRefused() {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.getPerformanceParameters().setNeedsMoreTime(true);
        // A zero desired time with needsMoreTime set must be refused; the message is compared
        // exactly, so rewording it breaks this test.
        goal.getPerformanceParameters().setDesiredTime(Time.createTimeSec(0));

        WizardSBGenerationException e = assertThrows(WizardSBGenerationException.class, () -> generate(goal, false));
        assertEquals("Time override requested is either not specified or zero", e.getMessage());
    }

    @Test
    void aMosaicOutsideLongBaselinesKeepsItsTimeInShorterSubscans() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        // A mosaic of four pointings 12 arcsec apart
        for (int i = 0; i < 4; i++) {
            SkyCoordinates offset = SkyCoordinates.createOffsetCoordinates();
            // Offsets lie along latitude only, at 0, 12, 24 and 36 arcsec.
            offset.setCoordinates(Latitude.createLatitude(12 * i, Angle.UNIT_ARCSEC), Longitude.createLongitude(0, Angle.UNIT_ARCSEC));
            goal.getTargetParameters()[0].getPointingPattern().addPhaseCenterCoordinates(offset);
        }
        SchedBlock sb = generate(goal, false).get(0);
        ScienceParameters parameters = sb.getScienceTargets().get(0).getFirstScienceParameters().get();
        // 6 s of integration in 60 s subscans cannot give each of the four pointings a whole
        // subscan.
        parameters.setIntegrationTime(IntTimeSource.createIntTimeSource(6, Time.UNIT_S));
        parameters.setSubScanDuration(Time.createTimeSec(60));

        // The variable-subscan enforcer keeps the 6 s and shortens the subscans instead: 6 s over
        // 4 pointings gives 1.5 s each.
        IntegerMosaicEnforcerFactory.getIntegerMosaicEnforcer(IntegerMosaicEnforcerFactory.MosaicEnforcer.VARIABLE_SUBSCAN_MOSAIC_ENFORCER)
                .enforceCompleteMosaicScansPerSBExec(sb, RequestedArray.TWELVE_M, sb.getSbGenerationContext().getSchemaToUseForSBGeneration());
        // One pass of the 4 pointings in 1.5 s subscans
        assertEquals(6, parameters.getIntegrationTime().getSecs(), 1e-9);
        assertEquals(1.5, parameters.getSubScanDuration().getSecs(), 1e-9);
    }

    @Test
    void dynamicRangesScaleToTheSmallerArraysSensitivity() throws Exception {
        ScienceGoal goal = acaGoal();
        // Continuum peak on source B and line peak on source A.
        goal.getTargetParameters()[1].setExpectedPeakFlux(Sensitivity.createSensitivity(10, Sensitivity.UNIT_MJY));
        goal.getTargetParameters()[0].setExpectedPeakLineFlux(Sensitivity.createSensitivity(30, Sensitivity.UNIT_MJY));
        List<SchedBlock> sbs = generate(goal, false);

        // 10 mJy over the 1 mJy asked of the 12 m array; the 7 m array is asked 4 mJy
        assertEquals(10, sbs.get(0).getSchedulingConstraints().getDynamicRange(), 1e-9);
        // Spectral dynamic range from the 30 mJy line peak: 30 over 1 mJy.
        assertEquals(30, sbs.get(0).getSchedulingConstraints().getSpectralDynamicRange(), 1e-9);
        // The 7 m SB divides the same peaks by its 4 mJy: 10 / 4 = 2.5 and 30 / 4 = 7.5.
        assertEquals(2.5, sbs.get(1).getSchedulingConstraints().getDynamicRange(), 1e-9);
        assertEquals(7.5, sbs.get(1).getSchedulingConstraints().getSpectralDynamicRange(), 1e-9);
        // The total-power SB gets no dynamic range at all.
        assertEquals(0, sbs.get(2).getSchedulingConstraints().getDynamicRange());
    }

    @Test
    void executiveSharesOfTheProposalAreCopiedAndUnusedSpecsRemoved() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        ProposalFeedback feedback = new ProposalFeedback();
        // Every known executive gets 0.1 except EU with 0.7, so the copied EU value can only have
        // come from this feedback.
        for (String name : ExecutiveFraction.getKnownNameList()) {
            ExecutiveFraction fraction = new ExecutiveFraction();
            fraction.setName(name);
            fraction.setFraction(name.equals("EU") ? 0.7 : 0.1);
            feedback.getTimeAllocationBreakdown().addExecutiveFraction(fraction);
        }
        goal.getObsProposal().setProposalFeedback(feedback);
        // The generator runs inline rather than through generate because the root OUS is needed
        // again for the direct post-processing call below.
        ObsUnitSet ous = ObsUnitSet.createObsUnitSet();
        new ScienceGoalSchedBlockGenerator(goal, ous, false).generate();
        SchedBlock sb = ous.findSchedBlocks().get(0);
        assertEquals(0.7, sb.getTimeAllocationBreakdown().getExecutiveFraction("EU").getFraction());

        // A spec no target observes with goes when the SB is post-processed again
        int specs = sb.getSpectralSpec().length;
        sb.addSpectralSpec(SpectralSpec.createSpectralSpecWithBLCorrelatorConfiguration(Optional.empty()));
        // Builds a post-processor over the same goal and root OUS and reruns the group step on
        // this one SB, mapped to the root OUS.
        new SchedBlockPostProcessor.Builder().userDefinedScienceGoal(goal).rootOUS(ous).build()
                .postProcessSBGroup(1, goal.getPerformanceParameters(), false, 0, goal, ous, List.of(List.of(sb)), Optional.of(Map.of(ous, List.of(sb))));
        // Back to the original count: the added spec was removed and none of the generated specs
        // went with it.
        assertEquals(specs, sb.getSpectralSpec().length);
    }
}
