/*
 * Tests how a 7 m pointing pattern is derived for an ACA mosaic and how RectangleMosaic lays out a
 * hexagonal grid. The first two tests give source A a four-corner custom mosaic and generate the
 * SBs through FieldSourceWorkersTest.generate, reading the 7 m SB second. They check which 7 m
 * pointings are kept, and that subscans, pointing counts and on-source time agree with that
 * pattern. The last test builds a rotated rectangle directly and checks the grid, the refusal of a
 * zero spacing, and that a target without a custom mosaic cannot get its own 7 m pattern.
 */
package alma.obsprep.services.generator.refactored.targetcreator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.obsprep.bo.enumerations.Antenna;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.Rectangle;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.schedblock.PointingPattern;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.ot.editors.spatialvisual.RectangleMosaic;
import alma.obsprep.services.etc.ObservingTimeCalculator;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.UserAngle;
import alma.valuetypes.UserSensitivity;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ACACustomMosaicPointingCalculatorTest {

    /**
     * Offset in arcsec; the arguments come longitude first, the reverse of the order
     * setCoordinates takes them.
     */
    private static SkyCoordinates offset(double lonArcsec, double latArcsec) {
        SkyCoordinates offset = SkyCoordinates.createOffsetCoordinates();
        offset.setCoordinates(Latitude.createLatitude(latArcsec, Angle.UNIT_ARCSEC), Longitude.createLongitude(lonArcsec, Angle.UNIT_ARCSEC));
        return offset;
    }

    /**
     * Band 6 goal using the 7 m array at 4 mJy; unlike the generator tests' helper, it does not
     * turn on total power.
     */
    private static ScienceGoal acaGoal() {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.getPerformanceParameters().setUseACA(true);
        goal.getPerformanceParameters().setDesiredACASensitivity(UserSensitivity.createUserSensitivity(4, UserSensitivity.UNIT_MJY));
        return goal;
    }

    /** An ACA goal whose source A is a mosaic of the four corners of a 120 x 60 arcsec rectangle. */
    private static ScienceGoal cornerMosaicGoal() {
        ScienceGoal goal = acaGoal();
        Stream.of(offset(0, 0), offset(120, 0), offset(0, 60), offset(120, 60)).forEach(goal.getTargetParameters()[0].getPointingPattern()::addPhaseCenterCoordinates);
        return goal;
    }

    @Test
    void theSevenMetreSBCoversTheTwelveMetrePointingsOnly() throws Exception {
        ScienceGoal goal = cornerMosaicGoal();
        TargetParameters target = goal.getTargetParameters()[0];
        // The middle of the rectangle is far from every pointing
        List<SchedBlock> sbs = FieldSourceWorkersTest.generate(goal);
        // The derived pattern sits on the 7 m SB's first science target.
        PointingPattern pattern = (PointingPattern) sbs.get(1).getScienceTargets().get(0).getFieldSource().getFieldPattern();

        // The box widened by a 12 m beam is 145.3 x 85.3 arcsec: 45 pointings 22.1 arcsec apart,
        // of which 16 lie within half a 7 m beam (21.7 arcsec) of a corner
        assertEquals(16, pattern.getNumberOfPointings());
        for (SkyCoordinates pointing : pattern.getPhaseCenterCoordinates()) {
            // Each 7 m pointing is made absolute and measured against every 12 m corner; at least
            // one corner must be within 21.66 arcsec.
            SkyCoordinates absolute = pointing.getAbsoluteCoordinates(target.getSourceCoordinates());
            assertTrue(Stream.of(target.getPointingPattern().getPhaseCenterCoordinates())
                    .anyMatch(p -> distanceArcsec(absolute.getOffsetCoordinates(p.getAbsoluteCoordinates(target.getSourceCoordinates()))) <= 21.66));
        }
    }

    @Test
    void theSevenMetreTimesCountTheSevenMetrePointings() throws Exception {
        ScienceGoal goal = cornerMosaicGoal();
        SchedBlock sevenMetre = FieldSourceWorkersTest.generate(goal).get(1);
        Target mosaic = sevenMetre.getScienceTargets().get(0);
        int pointings = ((PointingPattern) mosaic.getFieldSource().getFieldPattern()).getNumberOfPointings();
        // The goal reports the 7 m pattern's size for ARRAY_7M and its own four corners for
        // ARRAY_12M.
        assertEquals(pointings, goal.getTargetParameters()[0].getNumberOfPointings(Array.ARRAY_7M));
        assertEquals(4, goal.getTargetParameters()[0].getNumberOfPointings(Array.ARRAY_12M));

        // Each execution covers the 7 m pattern in whole passes
        ScienceParameters parameters = mosaic.getFirstScienceParameters().get();
        // Subscans per execution; a remainder of zero against the pointings means whole passes,
        // e.g. 32 subscans over 16 pointings is two passes.
        double subscans = parameters.getIntegrationTime().getSecs() / parameters.getSubScanDuration().getSecs();
        assertEquals(0, Math.IEEEremainder(subscans, pointings), 1e-6, subscans + " subscans");
        // The estimate observes each of those pointings, and source B once, as long as a single field
        double singleFields = new ObservingTimeCalculator(acaGoal()).getTotalOnSourceTime(Array.ARRAY_7M, false).getSecs();
        // With 16 pointings the mosaic goal should need 17 × singleFields / 2, within a relative
        // tolerance.
        assertEquals((pointings + 1) * singleFields / 2, new ObservingTimeCalculator(goal).getTotalOnSourceTime(Array.ARRAY_7M, false).getSecs(), 1e-6 * singleFields);
    }

    /**
     * Separation taken as the hypotenuse of the longitude and latitude offsets in arcsec.
     */
    private static double distanceArcsec(SkyCoordinates offset) {
        return Math.hypot(offset.getLongitude().getContentInUnits(Angle.UNIT_ARCSEC), offset.getLatitude().getContentInUnits(Angle.UNIT_ARCSEC));
    }

    @Test
    void aRectangleIsCoveredByAHexagonalGridTurnedWithIt() {
        Rectangle rectangle = Rectangle.createRectangle();
        rectangle.setLong(Angle.createAngle(60, Angle.UNIT_ARCSEC));
        // The short side 15√3 ≈ 25.98 arcsec equals the hexagonal row spacing 30 × √3/2, so the
        // two rows fall at ±12.99 arcsec.
        rectangle.setShort(Angle.createAngle(15 * Math.sqrt(3), Angle.UNIT_ARCSEC));
        // Turned 90 degrees, so the long side lies along latitude and the rows are offset in
        // longitude.
        rectangle.setRotationAngle(Angle.createAngle(90, Angle.UNIT_DEG));
        rectangle.setSpacing(UserAngle.createUserAngle(Angle.createAngle(30, Angle.UNIT_ARCSEC)));
        PointingPattern pattern = new RectangleMosaic(rectangle, Antenna.ANTENNA_7M).getPointingPattern(GoalFixture.target("c", 10, 0).getSourceCoordinates());

        // Rows of 3 and 2 pointings along the long side, which the rotation turns onto the latitude
        Set<String> pointings = new TreeSet<>();
        for (SkyCoordinates p : pattern.getPhaseCenterCoordinates()) {
            // Rounded to hundredths so that floating-point noise cannot tell equal positions
            // apart; the TreeSet makes the order irrelevant.
            pointings.add(Math.round(p.getLongitude().getContentInUnits(Angle.UNIT_ARCSEC) * 100) / 100.0 + " "
                    + Math.round(p.getLatitude().getContentInUnits(Angle.UNIT_ARCSEC) * 100) / 100.0);
        }
        // The row at +12.99 holds 3 pointings at 0 and ±30 arcsec along the 60 arcsec side; the
        // staggered row at −12.99 holds 2 at ±15.
        assertEquals(new TreeSet<>(List.of("12.99 -30.0", "12.99 0.0", "12.99 30.0", "-12.99 -15.0", "-12.99 15.0")), pointings);

        // A spacing of zero beam fractions must be refused with IllegalArgumentException.
        rectangle.setSpacing(UserAngle.createUserAngle(0, UserAngle.USERUNIT_FRACTION_OF_MAIN_BEAM, Frequency.createFrequencyGHZ(230)));
        assertThrows(IllegalArgumentException.class, () -> new RectangleMosaic(rectangle, Antenna.ANTENNA_7M).getPointingPattern(SkyCoordinates.createOffsetCoordinates()));
        // Only custom mosaics get a 7 m pattern of their own
        ScienceGoal goal = GoalFixture.band6Goal();
        // The fixture's first target with an empty PointingPattern is refused, since it has no
        // custom mosaic.
        assertThrows(IllegalArgumentException.class, () -> ACACustomMosaicPointingCalculator.setupMinBoundingBoxACA7mPointingPattern(
                goal.getTargetParameters()[0], new PointingPattern(), goal.getSpectralSetupParameters()));
    }
}
