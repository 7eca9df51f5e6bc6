/*
 * Checks goal-side calculations on goals built by GoalFixture. They cover how a spectral scan is
 * split into tunings, which bandwidth the sensitivity refers to, how source velocity moves the sky
 * frequency and the band, solar and proposal look-ups, and when total power counts as used. Each
 * test builds its own goal, so changes do not carry over between tests.
 */
package alma.obsprep.bo.obsproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

import org.junit.jupiter.api.Test;

/**
 * The goal-side rules generation and the time estimate rest on.
 */
class ScienceGoalTest {

    @Test
    void spectralScanTuningsCoverTheRangeWithFourWindowsEach() throws Exception {
        SpectralScan scan = new SpectralScan();
        scan.setStartFrequency(Frequency.createFrequencyGHZ(211));
        scan.setEndFrequency(Frequency.createFrequencyGHZ(241));
        assertEquals(4, scan.getTunings().getNumberOfTunings()); // 30 GHz over 4 x 1.875 GHz
        // Worked example: four tunings of four 1.875 GHz windows, 7.5 GHz each, cover the 30 GHz
        // span exactly. Ending at 241.1 GHz leaves 0.1 GHz uncovered, which needs a fifth tuning.
        scan.setEndFrequency(Frequency.createFrequencyGHZ(241.1));
        assertEquals(5, scan.getTunings().getNumberOfTunings());

        scan.setEndFrequency(Frequency.createFrequencyGHZ(300)); // across bands 6 and 7
        assertThrows(UnableToFindSolutionException.class, scan::getTunings);
        // A range whose start equals its end has no solution either, just like a range that
        // crosses two bands.
        scan.setEndFrequency(Frequency.createFrequencyGHZ(211));
        assertThrows(UnableToFindSolutionException.class, scan::getTunings);
    }

    @Test
    void sensitivityBandwidthFollowsTheMeasure() {
        ScienceGoal goal = GoalFixture.band6Goal();
        ScienceSpectralWindow representative = GoalFixture.window(232.0, 0.9375);
        representative.setRepresentativeWindow(true);
        goal.getSpectralSetupParameters().addScienceSpectralWindow(representative);
        PerformanceParameters performance = goal.getPerformanceParameters();

        // By default the width is the representative window's own 0.9375 GHz. Aggregate sums both
        // windows, 1.875 + 0.9375 = 2.8125 GHz. User takes the 50 MHz given, which is 0.05 GHz.
        assertEquals(0.9375, performance.getSensitivityFrequencyWidth().getContentInGHz(), 1e-9);
        performance.setDesiredSensitivityFrequencyMeasure(PerformanceParameters.DESIREDSENSITIVITYFREQUENCYMEASURE_AGGREGATE);
        assertEquals(2.8125, performance.getSensitivityFrequencyWidth().getContentInGHz(), 1e-9);
        performance.setDesiredSensitivityFrequencyMeasure(PerformanceParameters.DESIREDSENSITIVITYFREQUENCYMEASURE_USER);
        performance.setDesiredSensitivityReferenceFrequencyWidth(Frequency.createFrequencyMHZ(50));
        assertEquals(0.05, performance.getSensitivityFrequencyWidth().getContentInGHz(), 1e-9);
        // The representative frequency follows the window flagged as representative, 232 GHz, not
        // the fixture's first window at 230.538 GHz.
        assertEquals(232.0, goal.getRepresentativeFrequency().getContentInGHz(), 1e-9);
    }

    @Test
    void skyFrequencyOfTheKeyTargetChoosesTheBand() {
        ScienceGoal goal = GoalFixture.band6Goal();
        assertEquals(ReceiverBand.ALMA_RB_06, goal.getReceiverBand());
        // A receding velocity of 30000 km/s pulls the sky frequency of the 230.538 GHz window down
        // to about 208.5 GHz, which lies in band 5 rather than band 6.
        goal.getKeyTargetParameters().setSourceVelocity(Velocity.createVelocity(30000, Velocity.UNIT_KM_PER_S));
        assertEquals(208.5, goal.getRepresentativeFrequencyInSky().getContentInGHz(), 0.1);
        assertEquals(ReceiverBand.ALMA_RB_05, goal.getReceiverBand());
    }

    @Test
    void solarGoalAndProposalLookUps() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        assertFalse(goal.isSolarScienceGoal());
        goal.getTargetParameters()[1].setSolarSystemObject("Sun");
        assertTrue(goal.isSolarScienceGoal());
        // An object the configuration cannot map is not the Sun
        goal.getTargetParameters()[1].setSolarSystemObject("Halley");
        assertFalse(goal.isSolarScienceGoal());

        // The fixture's proposal is not VLBI, and a goal outside any proposal throws rather than
        // returning null.
        assertFalse(goal.getObsProposal().isVLBIorPhasedArray());
        assertThrows(UnknownEntityException.class, new ScienceGoal()::getObsProposal);
    }

    @Test
    void totalPowerIsUsedOnlyWithTheSevenMetreArray() {
        ScienceGoal goal = GoalFixture.band6Goal();
        PerformanceParameters performance = goal.getPerformanceParameters();
        performance.setUseTP(true);
        // Asking for TP alone does not make it used: it counts only once the 7 m array is in use,
        // which a standalone ACA goal turns on.
        assertFalse(performance.gettrueUseTP());
        goal.setStandAloneACA(true);
        assertTrue(performance.gettrueUseACA());
        assertTrue(performance.gettrueUseTP());
    }
}
