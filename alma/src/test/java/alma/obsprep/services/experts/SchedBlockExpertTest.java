/*
 * Checks two SB-generation rules in SchedBlockExpert: which nominal execution-to-on-source ratio
 * applies when several generation schemas are present, and when the total-power array is added,
 * given a flag and the goal's desired largest scale.
 */
package alma.obsprep.services.experts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate.SBGenerationSchema;
import alma.valuetypes.Angle;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

/**
 * The execution-time ratio and the total-power decision of SB generation.
 */
class SchedBlockExpertTest {

    @Test
    void oneRatioAppliesByPrecedence() {
        // The 7 m ratio wins over band-to-band DGC and polarisation, a spectral scan wins over
        // polarisation, and polarisation alone gets its own ratio.
        assertEquals(SchedBlockExpert.NOMINAL_TOTAL_TO_SCIENCE_ACA_7M_RATIO, SchedBlockExpert.getNominalExecutionTimeToTOSRatio(
                EnumSet.of(SBGenerationSchema.ACA_7M, SBGenerationSchema.DGC_B2B, SBGenerationSchema.POLARISATION)));
        assertEquals(SchedBlockExpert.NOMINAL_TOTAL_TO_SCIENCE_MULTIPLE_TUNINGS_RATIO, SchedBlockExpert.getNominalExecutionTimeToTOSRatio(
                EnumSet.of(SBGenerationSchema.SPECTRAL_SCAN, SBGenerationSchema.POLARISATION)));
        assertEquals(SchedBlockExpert.NOMINAL_TOTAL_TO_POLARIZATION_RATIO, SchedBlockExpert.getNominalExecutionTimeToTOSRatio(
                EnumSet.of(SBGenerationSchema.POLARISATION)));
    }

    @Test
    void totalPowerOnlyForScalesThe7mArrayCannotRecover() {
        ScienceGoal goal = GoalFixture.band6Goal();
        // The 7 m array recovers some 30" at 230 GHz.
        goal.getPerformanceParameters().setDesiredLargestScale(Angle.createAngle(60, Angle.UNIT_ARCSEC));
        // A 60 arcsec scale exceeds what the 7 m array recovers, so total power is used, but only
        // when the first argument is true.
        assertTrue(SchedBlockExpert.determineIfTPArrayIsToBeUsed(true, goal));
        assertFalse(SchedBlockExpert.determineIfTPArrayIsToBeUsed(false, goal));

        goal.getPerformanceParameters().setDesiredLargestScale(Angle.createAngle(20, Angle.UNIT_ARCSEC));
        // 20 arcsec is within the 7 m array's reach, so no total power even with the flag set.
        assertFalse(SchedBlockExpert.determineIfTPArrayIsToBeUsed(true, goal));
    }
}
