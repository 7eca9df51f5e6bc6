/*
 * Tests ScienceGoalSchedBlockGenerator end to end. From a GoalFixture goal it checks which SBs are
 * built for each array, the calibrator and science groups in them, spectral-scan tunings,
 * stand-alone ACA, shadowing factors and how execution counts are rounded. The generate helper
 * returns the SBs from the first child of the root's first child ObsUnitSet, and the tests index
 * them as 12 m, 7 m and total power. The last test skips generation and calls
 * SchedBlockWorker.setupSchedBlockControl on a hand-built SB, so that the execution-count
 * arithmetic is tested alone.
 */
package alma.obsprep.services.generator.refactored;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.ObservingGroup;
import alma.obsprep.bo.schedblock.OrderedTarget;
import alma.obsprep.bo.schedblock.PhaseCalParameters;
import alma.obsprep.bo.schedblock.RectanglePattern;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate.SBGenerationSchema;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.KeywordValue;
import alma.valuetypes.Time;
import alma.valuetypes.UserSensitivity;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ScienceGoalSchedBlockGeneratorTest {

    /**
     * Reads only the SBs of the root's first grandchild ObsUnitSet; SBs placed elsewhere in the
     * tree are not returned.
     */
    private static List<SchedBlock> generate(ScienceGoal goal) throws Exception {
        ObsUnitSet ous = ObsUnitSet.createObsUnitSet();
        new ScienceGoalSchedBlockGenerator(goal, ous, false).generate();
        return ous.getObsUnitSet(0).getObsUnitSet(0).findSchedBlocks();
    }

    /**
     * ACA goal with the 7 m sensitivity as a parameter, with total power on and DGC overridden.
     */
    private static ScienceGoal acaGoal(double acaSensitivityMJy) {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.getPerformanceParameters().setUseACA(true);
        goal.getPerformanceParameters().setUseTP(true);
        goal.getPerformanceParameters().setDesiredACASensitivity(UserSensitivity.createUserSensitivity(acaSensitivityMJy, UserSensitivity.UNIT_MJY));
        // Without DGC, which the shipped catalogue's weak calibrator near the sources would call for
        goal.getCalibrationSetupParameters().setIsDGCOverride(true);
        return goal;
    }

    /**
     * Source names of the ordered targets in every group with this name, group by group in target
     * order; empty when no group has the name.
     */
    private static List<String> names(SchedBlock sb, String group) {
        return Stream.of(sb.getObservingGroup()).filter(g -> g.getName().equals(group)).flatMap(g -> Stream.of(g.getOrderedTarget()))
                .map(t -> t.getTarget().getFieldSource().getSourceName()).toList();
    }

    /**
     * Adds up the integration time of each science target's first science parameters; Optional.get
     * throws if a target has none.
     */
    private static double scienceSecondsPerExecution(SchedBlock sb) {
        return sb.getScienceTargets().stream().mapToDouble(t -> t.getFirstScienceParameters().get().getIntegrationTime().getSecs()).sum();
    }

    @Test
    void generatesAnSBPerArrayWithTargetsCalibratorsAndExecutions() throws Exception {
        List<SchedBlock> sbs = generate(acaGoal(4));

        // Only the first SB is the extended 12 m one; the next line confirms 7 m second and total
        // power third.
        assertEquals(List.of(true, false, false), sbs.stream().map(SchedBlock::is12mExtendedArraySB).toList());
        assertTrue(sbs.get(1).isACA7mArraySB() && sbs.get(2).isTotalPowerScienceSB());
        assertEquals(List.of("Bandpass calibrator", "Amplitude calibrator"), names(sbs.get(0), "Calibrators"));
        // The 12 m science group carries a phase and a check-source calibrator, the 7 m one only a
        // phase calibrator, and total power no calibrator.
        assertEquals(List.of("source A", "source B", "Phase calibrator", "CheckSource calibrator"), names(sbs.get(0), "Science"));
        assertEquals(List.of("source A", "source B", "Phase calibrator"), names(sbs.get(1), "Science"));
        assertEquals(List.of("source A", "source B"), names(sbs.get(2), "Science"));
        // Total power has the science group alone, with no calibrators group.
        assertEquals(1, sbs.get(2).getObservingGroup().length);
        // The check source must be given a positive cycle time.
        assertTrue(sbs.get(0).getAllTargets(Target::hasCheckSourceCalParameters).get(0).getFirstCheckSourceCalParameters().get().getCycleTime().getSecs() > 0);
        for (SchedBlock sb : sbs) {
            // Executions of 50 min at twice the science time (the shipped policies), rounded up
            int executions = sb.getSchedBlockControl().getExecutionCount();
            // Fractional count of 3000 s executions for twice the total science time; e.g. 1000 s
            // per execution over 2 executions needs 2 × 2000 / 3000 ≈ 1.33, which rounds up to the
            // 2 found, so the count must satisfy executions − 1 < needed ≤ executions.
            double needed = 2 * scienceSecondsPerExecution(sb) * executions / 3000;
            assertTrue(needed <= executions + 1e-6 && needed > executions - 1, sb.getName() + " " + executions + " for " + needed);
        }
    }

    @Test
    void aSpectralScanHasAGroupAndASpectralSpecPerTuning() throws Exception {
        ScienceGoal goal = acaGoal(4);
        // A band 3 scan setup replaces the fixture's single-tuning setup.
        goal.setSpectralSetupParameters(GoalFixture.band3Scan());
        List<SchedBlock> sbs = generate(goal);

        // 16 GHz in tunings of four 1.875 GHz windows: 3 tunings, each a science group (after the
        // calibrators of the interferometers) whose targets share its set-up
        for (SchedBlock sb : sbs) {
            assertTrue(sb.getSbGenerationContext().getSchemaToUseForSBGeneration().contains(SBGenerationSchema.SPECTRAL_SCAN));
            List<ObservingGroup> tunings = Stream.of(sb.getObservingGroup()).filter(g -> g.getName().startsWith("Science")).toList();
            assertEquals(3, tunings.size(), sb.getName());
            // Each tuning has its own LO1, so the three first targets give three distinct
            // frequencies.
            assertEquals(3, tunings.stream().map(g -> g.getOrderedTarget()[0].getTarget().getSpectralSpec().getLO1Frequency().getContentInGHz())
                    .distinct().count());
            for (ObservingGroup tuning : tunings) {
                List<Target> targets = Stream.of(tuning.getOrderedTarget()).map(OrderedTarget::getTarget).toList();
                assertEquals(List.of("source A", "source B"), tuning.getAllOrderedTargets(ScienceParameters.scienceParametersFilter).stream()
                        .map(t -> t.getFieldSource().getSourceName()).toList());
                // Within one tuning every target uses the same LO1.
                assertEquals(1, targets.stream().map(t -> t.getSpectralSpec().getLO1Frequency().getContentInGHz()).distinct().count());
                // Total power has no phase calibrator; the interferometer SBs must share the very
                // same spec object between science target and phase calibrator, not just an equal
                // copy.
                if (!sb.isTotalPowerScienceSB()) {
                    assertSame(targets.get(0).getSpectralSpec(), tuning.getAllOrderedTargets(PhaseCalParameters.phaseCalParametersFilter).get(0).getSpectralSpec());
                }
            }
        }
        // The total-power maps: whole rasters of the subscans' rows per tuning
        SchedBlock tp = sbs.get(2);
        ScienceParameters parameters = tp.getScienceTargets().get(0).getFirstScienceParameters().get();
        int rows = ((RectanglePattern) tp.getScienceTargets().get(0).getFieldSource().getFieldPattern()).getRowCount();
        // nTuningCycle must appear once and equal integration time over subscan duration times
        // rows, rounded; e.g. 600 s in 10 s subscans over 5 rows gives 12 passes.
        assertEquals(List.of(Long.toString(Math.round(parameters.getIntegrationTime().getSecs() / (parameters.getSubScanDuration().getSecs() * rows)))),
                Stream.of(tp.getExpertParameter()).filter(k -> k.getKeyword().equals("nTuningCycle")).map(KeywordValue::getValue).toList());
    }

    @Test
    void standAloneACAWithoutTotalPowerHasOnlyASevenMetreSB() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.setStandAloneACA(true);
        List<SchedBlock> sbs = generate(goal);

        // With stand-alone ACA and no total power, only the 7 m SB is built.
        assertEquals(1, sbs.size());
        assertTrue(sbs.get(0).isACA7mArraySB());
        // There is no primary configuration to compare against, so both forms of the shadowing
        // factor fall back to 1.
        assertTrue(sbs.get(0).getSbGenerationContext().getPrimaryConfiguration().isEmpty());
        assertEquals(1.0, ShadowingExpert.getShadowingFactor(sbs.get(0)));
        assertEquals(1.0, ShadowingExpert.getShadowingFactor(goal, RequestedArray.SEVEN_M));
    }

    @Test
    void shadowingFactorsCompareTheUnshadowedFractions() throws Exception {
        ScienceGoal goal = acaGoal(4);
        // A northern source transits low, where the compact dishes shadow one another
        goal.getTargetParameters()[0].setSourceCoordinates(GoalFixture.target("north", 84, 30).getSourceCoordinates());
        // Both sources are moved far north, next to each other.
        goal.getTargetParameters()[1].setSourceCoordinates(GoalFixture.target("north", 85, 30).getSourceCoordinates());
        List<SchedBlock> sbs = generate(goal);
        SBGenerationContext context = sbs.get(1).getSbGenerationContext();
        // Shadowing percentages of the 12 m primary and of the 7 m configuration for this goal.
        double primary = context.getPrimaryConfiguration().get().getShadowingFactorForArray(goal);
        double secondary = context.getConfiguration().getShadowingFactorForArray(goal);
        // The squared ratio of unshadowed fractions; e.g. 2% and 10% give (0.98 / 0.90)² ≈ 1.186.
        double expected = Math.pow((1 - primary / 100) / (1 - secondary / 100), 2);

        // The 7 m array must shadow more, so the factor comes out above 1.
        assertTrue(secondary > primary, secondary + " " + primary);
        assertEquals(expected, ShadowingExpert.getShadowingFactor(sbs.get(1)), 1e-12);
        assertEquals(expected, ShadowingExpert.getShadowingFactor(goal, RequestedArray.SEVEN_M), 1e-12);
        // The 12 m and total-power SBs keep a factor of 1.
        assertEquals(1.0, ShadowingExpert.getShadowingFactor(sbs.get(0)));
        assertEquals(1.0, ShadowingExpert.getShadowingFactor(sbs.get(2)));
    }

    @Test
    void executionCountsRoundUpTheNominalSBLength() {
        ScienceGoal goal = GoalFixture.band6Goal();
        // 25 min at a ratio of 2 fills one 50 min execution exactly; a second more needs two;
        // the polarisation ratio of 3 needs two
        assertEquals(1, executions(goal, 1500, EnumSet.noneOf(SBGenerationSchema.class)));
        assertEquals(2, executions(goal, 1501, EnumSet.noneOf(SBGenerationSchema.class)));
        assertEquals(2, executions(goal, 1500, EnumSet.of(SBGenerationSchema.POLARISATION)));
        // Zero science time still gives one execution rather than zero.
        assertEquals(1, executions(goal, 0, EnumSet.noneOf(SBGenerationSchema.class)));
    }

    /**
     * Bare SB with one target that integrates for the given seconds; setupSchedBlockControl then
     * sets its execution count for the 12 m array under the given schemas.
     */
    private static int executions(ScienceGoal goal, double seconds, EnumSet<SBGenerationSchema> schemas) {
        SchedBlock sb = SchedBlock.createSchedBlock();
        Target target = new Target();
        ScienceParameters parameters = new ScienceParameters();
        parameters.setIntegrationTime(IntTimeSource.createIntTimeSource(seconds, Time.UNIT_S));
        target.addScienceParameters(parameters);
        sb.addTarget(target);
        SchedBlockWorker.setupSchedBlockControl(SchedBlockExpert.getInstance(goal), sb.getSchedBlockControl(), RequestedArray.TWELVE_M, schemas);
        return sb.getSchedBlockControl().getExecutionCount();
    }
}
