/*
 * Runs full and compact-only SB generation for band 7 and band 9 goals against a two-line
 * calibrator catalogue written to a temporary directory and named by a system property. The tests
 * check when the compact C-2 SB and the long-baseline extended SB get DGC, whether band-to-band or
 * bandwidth switching is chosen, the reference tuning and cycle counts, the effect of the DGC
 * override and the outcomes when the catalogue cannot be read. The property is set once before all
 * tests and cleared after them; the one test that points it at a missing file restores it in a
 * finally block, so later tests still see the catalogue.
 */
package alma.obsprep.services.generator.refactored;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.obsprep.bo.obsproject.CalibrationSetupParameters;
import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.schedblock.Range;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.experts.BackgroundCalibratorDatabaseInteractor;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate.SBGenerationSchema;
import alma.obsprep.services.generator.refactored.sbbuilder.TM2ArrayARLimitsExpert;
import alma.obsprep.services.generator.refactored.sbbuilder.TwelveMetreCompactConfigurationSBGenerator;
import alma.valuetypes.Angle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompactConfigurationDGCTest {

    /**
     * Name of the system property from which the calibrator interactor reads its catalogue
     * location.
     */
    private static final String CATALOGUE = BackgroundCalibratorDatabaseInteractor.LOCATION_PROPERTY;

    @TempDir
    static Path dir;

    /**
     * The catalogue holds weak calibrators in band 7, measured today: 0.1 Jy near the fixture's
     * sources and 0.2 Jy at RA 180, Dec -10 degrees.
     */
    @BeforeAll
    static void catalogue() throws Exception {
        Path file = dir.resolve("measurements.txt");
        // Both entries carry today's date, so they count as current measurements whenever the
        // tests run.
        Files.writeString(file, "7 J0541-0541 85.4087 -5.6971 343.5 0.1 " + LocalDate.now() + " 5 -\n"
                + "8 J1200-1000 180 -10 343.5 0.2 " + LocalDate.now() + " 5 -\n");
        // Set before any test runs, since generation queries the catalogue.
        System.setProperty(CATALOGUE, file.toString());
    }

    @AfterAll
    static void noCatalogue() {
        // Cleared so that later test classes don't read this temporary catalogue.
        System.clearProperty(CATALOGUE);
    }

    /**
     * A band 7 goal (CO(3-2), a 469 MHz window) at 0.16 arcsec with scales up to 5 arcsec: C-5,
     * whose 2 arcsec largest scale needs the compact C-2 beside it. The sources are the
     * fixture's, or moved to the position given.
     */
    private static ScienceGoal band7Goal(double... raDec) {
        // 345.796 GHz at 0.16 arcsec.
        return goal(345.796, 0.16, raDec);
    }

    private static ScienceGoal goal(double frequencyGHz, double resolutionArcsec, double... raDec) {
        ScienceGoal goal = GoalFixture.band6Goal();
        SpectralSetupParameters spectralSetup = new SpectralSetupParameters();
        // A single 0.469 GHz window at the given frequency replaces the fixture's whole spectral
        // setup.
        spectralSetup.addScienceSpectralWindow(GoalFixture.window(frequencyGHz, 0.469));
        goal.setSpectralSetupParameters(spectralSetup);
        goal.getPerformanceParameters().setDesiredAngularResolution(Angle.createAngle(resolutionArcsec, Angle.UNIT_ARCSEC));
        goal.getPerformanceParameters().setDesiredLargestScale(Angle.createAngle(5, Angle.UNIT_ARCSEC));
        // Without coordinates the targets keep the fixture's positions; with them, the second
        // target sits one degree further in RA than the first.
        if (raDec.length > 0) {
            goal.getTargetParameters()[0].setSourceCoordinates(GoalFixture.target("a", raDec[0], raDec[1]).getSourceCoordinates());
            goal.getTargetParameters()[1].setSourceCoordinates(GoalFixture.target("b", raDec[0] + 1, raDec[1]).getSourceCoordinates());
        }
        return goal;
    }

    /** Band 9 at 0.014 arcsec near the 0.2 Jy calibrator: the long-baseline C-8, where band-to-band is offered */
    private static ScienceGoal longBaselineGoal() {
        return goal(691.473, 0.014, 180, -10);
    }

    private static SchedBlock generatedSB(ScienceGoal goal, Predicate<SchedBlock> kind) throws Exception {
        ObsUnitSet ous = ObsUnitSet.createObsUnitSet();
        // The generator writes into the given ObsUnitSet; the SBs are read from the first child of
        // its first child.
        new ScienceGoalSchedBlockGenerator(goal, ous, false).generate();
        List<SchedBlock> sbs = ous.getObsUnitSet(0).getObsUnitSet(0).findSchedBlocks();
        // Every generated programme must hold exactly one extended SB, and orElseThrow fails the
        // test when no SB of the wanted kind exists.
        assertEquals(1, sbs.stream().filter(SchedBlock::is12mExtendedArraySB).count());
        return sbs.stream().filter(kind).findFirst().orElseThrow();
    }

    private static Set<SBGenerationSchema> schemas(SchedBlock sb) {
        return sb.getSbGenerationContext().getSchemaToUseForSBGeneration();
    }

    @Test
    void aGoalNeedingASecondConfigurationGetsACompactSBWithDGCWhenTheCatalogueHasACalibrator() throws Exception {
        ScienceGoal goal = band7Goal();
        SchedBlock sb = generatedSB(goal, SchedBlock::is12mCompactArraySB);

        assertEquals("C-2", sb.getSbGenerationContext().getConfiguration().getName());
        // C-2's achievable resolution at the goal's representative frequency, the basis of the
        // scheduling range.
        double resolution = sb.getSbGenerationContext().getConfiguration()
                .getAchievableResolution(goal.getRepresentativeFrequencyInSky().getContentInGHz(), goal, RequestedArray.TWELVE_M);
        Range range = sb.getSchedulingConstraints().getAngularResolutionRange();
        // The range is 20 percent either side of that resolution; 0.9 arcsec, say, gives 0.72 to
        // 1.08 arcsec.
        assertEquals(0.8 * resolution, range.low(), 1e-12);
        assertEquals(1.2 * resolution, range.high(), 1e-12);
        // The weak in-band calibrator needs the wide reference set-up: bandwidth switching
        assertTrue(schemas(sb).containsAll(EnumSet.of(SBGenerationSchema.DGC, SBGenerationSchema.DGC_BWSW)));
        // Exactly one DGC reference target and one DGC science target.
        assertEquals(1, sb.getAllTargets(Target::hasDGCReferenceCalParameters).size());
        assertEquals(1, sb.getAllTargets(Target::hasDGCScienceCalParameters).size());

        // No calibrator within the search radius: no DGC
        SchedBlock far = generatedSB(band7Goal(200, -40), SchedBlock::is12mCompactArraySB);
        assertFalse(schemas(far).contains(SBGenerationSchema.DGC));
        assertTrue(far.getAllTargets(t -> t.hasDGCReferenceCalParameters() || t.hasDGCScienceCalParameters()).isEmpty());
    }

    @Test
    void aLongBaselineGoalWithAWeakCalibratorGetsAnExtendedSBWithBandToBandDGC() throws Exception {
        SchedBlock sb = generatedSB(longBaselineGoal(), SchedBlock::is12mExtendedArraySB);

        // The 0.014 arcsec band 9 goal needs the long-baseline C-8.
        assertEquals("C-8", sb.getSbGenerationContext().getConfiguration().getName());
        // Exactly DGC with band-to-band, and no bandwidth switching.
        assertEquals(EnumSet.of(SBGenerationSchema.DGC, SBGenerationSchema.DGC_B2B), schemas(sb));
        // The reference target is tuned in band 7.
        assertEquals(ReceiverBand.ALMA_RB_07, sb.getAllTargets(Target::hasDGCReferenceCalParameters).get(0).getSpectralSpec().getReceiverBand());
        assertEquals(1, sb.getAllTargets(Target::hasDGCScienceCalParameters).size());
        assertEquals(1, sb.getAllTargets(Target::isDGCBandpassCal).size());
    }

    @Test
    void theCompactConfigurationDecidesBandToBandApartFromTheExtendedOne() {
        // With false the expert answers for the extended configuration and schedules band-to-band;
        // with true it answers for the compact one and does not.
        assertTrue(DGCExpert.getExpert(false).isB2BScheduled(longBaselineGoal(), false).isB2BToBeScheduled());
        // The compact partner is no long-baseline configuration
        assertEquals(DGCExpert.B2BSchedulingOutcome.NotScheduled, DGCExpert.getExpert(true).isB2BScheduled(longBaselineGoal(), false));
    }

    @Test
    void theDGCOverrideKeepsDGCOutOfTheExtendedSB() throws Exception {
        ScienceGoal goal = longBaselineGoal();
        goal.getCalibrationSetupParameters().setIsDGCOverride(true);
        SchedBlock sb = generatedSB(goal, SchedBlock::is12mExtendedArraySB);

        assertFalse(schemas(sb).contains(SBGenerationSchema.DGC));
        // Under the override the extended SB has no DGC reference, science or bandpass target at
        // all.
        assertTrue(sb.getAllTargets(t -> t.hasDGCReferenceCalParameters() || t.hasDGCScienceCalParameters() || t.isDGCBandpassCal()).isEmpty());
    }

    @Test
    void theCompactResolutionRangeNeedsASecondConfigurationAndNoVLBI() throws Exception {
        // Computes the scheduling resolution range for the compact 12 m SB.
        TM2ArrayARLimitsExpert expert = new TM2ArrayARLimitsExpert();
        // The fixture's 1 arcsec in band 6 is C-2 alone
        assertThrows(InvalidObsProgramParametersException.class, () -> expert.calcResolutionRange(GoalFixture.band6Goal()));
        ScienceGoal vlbi = band7Goal();
        // A VLBI proposal is refused with its own exception rather than given a range.
        vlbi.getObsProposal().setVLBIorPhasedArray(true);
        assertThrows(ObsProposal.VLBIProposalDetectedException.class, () -> expert.calcResolutionRange(vlbi));
    }

    @Test
    void theDGCOverrideKeepsDGCOutOfTheCompactSB() throws Exception {
        ScienceGoal goal = band7Goal();
        goal.getCalibrationSetupParameters().setIsDGCOverride(true);

        // With false as the second argument the override still leaves bandwidth switching
        // required; with true the set is empty, and the compact SB built next has no DGC reference
        // target.
        assertEquals(EnumSet.of(DGCExpert.DGCTypeEnum.DGCBandwidthSwitching), DGCExpert.getExpert(true).dgcObservingStrategiesRequired(goal, false));
        assertTrue(DGCExpert.getExpert(true).dgcObservingStrategiesRequired(goal, true).isEmpty());
        SchedBlock sb = new TwelveMetreCompactConfigurationSBGenerator(goal).generateSB(goal);
        assertTrue(sb.getAllTargets(Target::hasDGCReferenceCalParameters).isEmpty());
    }

    @Test
    void theStrategyChoosesTheSchemaAndTheReferenceSetUp() throws Exception {
        // Band 9 (CO(6-5)) at 0.13 arcsec: C-4 with the compact C-1
        ScienceGoal b2bGoal = goal(691.473, 0.13);
        // Forces band-to-band so that its setup can be compared with the bandwidth-switching one
        // below.
        b2bGoal.getCalibrationSetupParameters().setForcedDGCStrategy(CalibrationSetupParameters.FORCEDDGCSTRATEGY_B2B);
        SchedBlock b2b = new TwelveMetreCompactConfigurationSBGenerator(b2bGoal).generateSB(b2bGoal);
        Target reference = b2b.getAllTargets(Target::hasDGCReferenceCalParameters).get(0);
        Target science = b2b.getAllTargets(Target::hasDGCScienceCalParameters).get(0);

        assertEquals(EnumSet.of(SBGenerationSchema.DGC, SBGenerationSchema.DGC_B2B), schemas(b2b));
        // Half the science LO1 lies in band 7: a harmonic reference tuning, retuned at each switch
        assertEquals(ReceiverBand.ALMA_RB_07, reference.getSpectralSpec().getReceiverBand());
        // The reference LO1 is half the science LO1; a science LO1 of 680 GHz, for instance, would
        // put the reference at 340 GHz in band 7.
        assertEquals(science.getSpectralSpec().getLO1Frequency().getContentInGHz() / 2, reference.getSpectralSpec().getLO1Frequency().getContentInGHz(), 1e-9);
        // The band-to-band cycle count is kept for comparison with bandwidth switching.
        int b2bCycles = science.getFirstDGCScienceParameters().get().getInternalCycleCount();
        // Band-to-band adds one DGC bandpass calibrator and one DGC amplitude calibrator.
        assertEquals(1, b2b.getAllTargets(Target::isDGCBandpassCal).size());
        assertEquals(1, b2b.getAllTargets(Target::isDGCAmplitudeCal).size());

        ScienceGoal bwswGoal = goal(691.473, 0.13);
        bwswGoal.getCalibrationSetupParameters().setForcedDGCStrategy(CalibrationSetupParameters.FORCEDDGCSTRATEGY_BWSW);
        SchedBlock bwsw = new TwelveMetreCompactConfigurationSBGenerator(bwswGoal).generateSB(bwswGoal);
        reference = bwsw.getAllTargets(Target::hasDGCReferenceCalParameters).get(0);
        science = bwsw.getAllTargets(Target::hasDGCScienceCalParameters).get(0);

        assertEquals(EnumSet.of(SBGenerationSchema.DGC, SBGenerationSchema.DGC_BWSW), schemas(bwsw));
        // Bandwidth switching keeps the science tuning and switches fast: more cycles fit
        assertEquals(science.getSpectralSpec().getLO1Frequency().getContentInGHz(), reference.getSpectralSpec().getLO1Frequency().getContentInGHz(), 1e-9);
        assertTrue(science.getFirstDGCScienceParameters().get().getInternalCycleCount() > b2bCycles && b2bCycles > 0);
        // Bandwidth switching adds no DGC bandpass calibrator.
        assertTrue(bwsw.getAllTargets(Target::isDGCBandpassCal).isEmpty());
    }

    @Test
    void aFailedCatalogueQuerySchedulesBandToBandButNotBandwidthSwitching() {
        // Points the catalogue at a file that does not exist, so every calibrator query fails.
        System.setProperty(CATALOGUE, dir.resolve("missing.txt").toString());
        try {
            DGCExpert.BWSWSchedulingOutcome bwsw = DGCExpert.getExpert(true).isBWSWScheduled(band7Goal(250, -30), true);
            assertEquals(DGCExpert.BWSWSchedulingOutcome.FailedToCommunicateWithCalibratorServer, bwsw);
            // A failed query turns bandwidth switching off.
            assertFalse(bwsw.isBWSWToBeScheduled());
            // A long-baseline band 9 goal at the same position, asked of the
            // extended-configuration expert.
            DGCExpert.B2BSchedulingOutcome b2b = DGCExpert.getExpert(false).isB2BScheduled(goal(691.473, 0.014, 250, -30), true);
            assertEquals(DGCExpert.B2BSchedulingOutcome.FailedToCommunicateWithCalibratorServer, b2b);
            // The same failure still leaves band-to-band scheduled.
            assertTrue(b2b.isB2BToBeScheduled());
        } finally {
            // Restored rather than cleared, because the remaining tests need the catalogue and
            // @AfterAll clears the property.
            System.setProperty(CATALOGUE, dir.resolve("measurements.txt").toString());
        }
    }
}
