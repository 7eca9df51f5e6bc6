/*
 * Checks how the sched-block generator gives each field source a reference position, and how
 * FieldSourceWorkers measures the largest separation of a set of pointings. Each end-to-end test
 * builds a goal from GoalFixture, runs ScienceGoalSchedBlockGenerator into a fresh ObsUnitSet, and
 * reads the field-centre coordinates of the first reference of a target's field source. References
 * are expected as horizon offsets lying wholly in longitude, except for the mosaic, whose
 * reference is absolute. The separation test calls FieldSourceWorkers directly on hand-made
 * points.
 */
package alma.obsprep.services.generator.refactored.targetcreator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.schedblock.RectanglePattern;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.ScienceGoalSchedBlockGenerator;
import alma.obsprep.util.astro.SkyPoint;
import alma.valuetypes.Angle;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.UserSensitivity;

import java.util.List;

import org.junit.jupiter.api.Test;

class FieldSourceWorkersTest {

    /**
     * Generation fills the new ObsUnitSet in place, and the SBs are read from the first OUS of its
     * first OUS, so the tests below rely on that list's order.
     */
    static List<SchedBlock> generate(ScienceGoal goal) throws Exception {
        ObsUnitSet ous = ObsUnitSet.createObsUnitSet();
        new ScienceGoalSchedBlockGenerator(goal, ous, false).generate();
        return ous.getObsUnitSet(0).getObsUnitSet(0).findSchedBlocks();
    }

    /**
     * Only the first reference of the field source is checked.
     */
    static SkyCoordinates reference(Target target) {
        return target.getFieldSource().getReference(0).getFieldCenterCoordinates();
    }

    /** The reference of the first science target of the 12 m SB, for source A as the object named. */
    private static SkyCoordinates referenceOf(String solarSystemObject, ScienceGoal goal) throws Exception {
        goal.getTargetParameters()[0].setSolarSystemObject(solarSystemObject);
        return reference(generate(goal).get(0).getScienceTargets().get(0));
    }

    /**
     * Checks the system and type through the text form of the coordinates, then a longitude of the
     * given arcseconds (to 1e-6) and a latitude of zero.
     */
    private static void assertHorizonOffset(double arcsec, SkyCoordinates reference) {
        assertTrue(reference.toString().startsWith(SkyCoordinates.SYSTEM_HORIZON + " " + SkyCoordinates.TYPE_OFFSET), reference.toString());
        assertEquals(arcsec, reference.getLongitude().getContentInUnits(Angle.UNIT_ARCSEC), 1e-6);
        assertEquals(0, reference.getLatitude().getContentInUnits(Angle.UNIT_ARCSEC), 1e-9);
    }

    @Test
    void generatedSBsGetTheReferencePositionsOfTheirFieldSources() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.getPerformanceParameters().setUseACA(true);
        goal.getPerformanceParameters().setUseTP(true);
        goal.getPerformanceParameters().setDesiredACASensitivity(UserSensitivity.createUserSensitivity(4, UserSensitivity.UNIT_MJY));
        List<SchedBlock> sbs = generate(goal);

        // Single pointings, science or calibrator, take the configured 2 arcmin of band 6
        for (Target target : sbs.get(0).getAllTargets(t -> true)) {
            assertHorizonOffset(120, reference(target));
        }
        // The total-power raster of a single field is one 12 m beam (25.26 arcsec at 230.538 GHz)
        // wide, in rows 11.18 arcsec (lambda / 2D) apart; its reference is that width off in longitude
        Target tpTarget = sbs.get(2).getScienceTargets().get(0);
        RectanglePattern raster = (RectanglePattern) tpTarget.getFieldSource().getFieldPattern();
        assertEquals(25.26, raster.getLatitudeLength().getContentInUnits(Angle.UNIT_ARCSEC), 0.01);
        assertEquals(4, raster.getRowCount());
        // The expected offset is the raster's latitude length as read back, not the rounded 25.26,
        // so the two must match exactly.
        assertHorizonOffset(raster.getLatitudeLength().getContentInUnits(Angle.UNIT_ARCSEC), reference(tpTarget));
    }

    @Test
    void solarSystemObjectsTakeTheirOwnOffsetsOrTheDefault() throws Exception {
        assertHorizonOffset(2400, referenceOf("Sun", GoalFixture.band6Goal()));
        assertHorizonOffset(300, referenceOf("Venus", GoalFixture.band6Goal()));
        // An object the configuration cannot map, and the Sun in band 4 where no solar offset is
        // configured, both take the default
        assertHorizonOffset(120, referenceOf("Ceres", GoalFixture.band6Goal()));
        ScienceGoal band4 = GoalFixture.band6Goal();
        SpectralSetupParameters spectralSetup = new SpectralSetupParameters();
        spectralSetup.addScienceSpectralWindow(GoalFixture.window(145.0, 1.875));
        band4.setSpectralSetupParameters(spectralSetup);
        assertHorizonOffset(120, referenceOf("Sun", band4));
    }

    @Test
    void aMosaicIsReferencedBeyondItsPointingsInLongitude() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        // Each pair is {longitude, latitude} in arcsec; setCoordinates takes latitude first, hence
        // offset[1] before offset[0]. The largest separation is the 60 arcsec between the first
        // two pairs.
        for (double[] offset : new double[][] {{-30, 0}, {30, 0}, {0, 30}}) {
            SkyCoordinates pointing = SkyCoordinates.createOffsetCoordinates();
            pointing.setCoordinates(Latitude.createLatitude(offset[1], Angle.UNIT_ARCSEC), Longitude.createLongitude(offset[0], Angle.UNIT_ARCSEC));
            goal.getTargetParameters()[0].getPointingPattern().addPhaseCenterCoordinates(pointing);
        }
        SkyCoordinates reference = reference(generate(goal).get(0).getScienceTargets().get(0));

        // Half the largest separation (60 arcsec) and 2 arcmin past the mean position (83.82 deg)
        assertTrue(reference.isAbsoluteCoordinates());
        // The expected shift is 30 arcsec (half of 60) plus 120 arcsec, which is 2.5 arcmin, or
        // 2.5 / 60 deg added to the mean longitude.
        assertEquals(83.82 + 2.5 / 60, reference.getLongitude().getDegs(), 1e-5);
    }

    @Test
    void theLargestSeparationIsOverDistinctPoints() {
        // The repeated (10, 0) must not change the result; the widest pair is (10, 1) and (11, 0),
        // about sqrt(2) deg apart near the equator, within 1e-3.
        List<ScienceGoal.SourcePoint> points = List.of(point(10, 0), point(10, 1), point(11, 0), point(10, 0));
        assertEquals(Math.sqrt(2), FieldSourceWorkers.getMaxAngularSeparation(points).getDegs(), 1e-3);

        // Both an empty list and a list of one repeated point must throw, since neither holds two
        // distinct points.
        assertThrows(WizardSBGenerationException.class, () -> FieldSourceWorkers.getMaxAngularSeparation(List.of()));
        assertThrows(WizardSBGenerationException.class, () -> FieldSourceWorkers.getMaxAngularSeparation(List.of(point(10, 0), point(10, 0))));
    }

    private static ScienceGoal.SourcePoint point(double ra, double dec) {
        // Only the sky position matters here, so the first argument is left null.
        return new ScienceGoal.SourcePoint(null, new SkyPoint(ra, dec));
    }
}
