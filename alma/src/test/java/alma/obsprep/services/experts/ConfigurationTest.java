/*
 * Checks how Configuration picks 12 m and 7 m configurations from resolution, frequency and source
 * declination, which requests it refuses with exceptions, and how ConfigurationHelper pairs an
 * extended 12 m configuration with a compact partner. A compact partner is expected only when the
 * desired largest scale exceeds what the extended configuration recovers, and only where such a
 * partner exists.
 */
package alma.obsprep.services.experts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;

import org.junit.jupiter.api.Test;

/**
 * The choice of array configurations that generation and time estimates rest on.
 */
class ConfigurationTest {

    /**
     * Representative band 6 sky frequency used for most choices below.
     */
    private static final Frequency BAND6 = Frequency.createFrequencyGHZ(230.538);

    private static Angle arcsec(double value) {
        return Angle.createAngle(value, Angle.UNIT_ARCSEC);
    }

    /**
     * A bare goal with a single target at RA 0 and the given declination, so declination is the
     * only thing that varies.
     */
    private static ScienceGoal goalAt(double declination) {
        ScienceGoal goal = new ScienceGoal();
        goal.addTargetParameters(GoalFixture.target("source", 0, declination));
        return goal;
    }

    @Test
    void bestConfigurationFollowsFrequencyAndDeclination() throws Exception {
        // At the zenith (site latitude) and 100 GHz the published resolutions apply: 0.545" is C-5.
        assertEquals("C-5", Configuration.getBestConfiguration(arcsec(0.5), Frequency.createFrequencyGHZ(100), RequestedArray.TWELVE_M, goalAt(-23.02)).getName());
        // At 230 GHz resolutions shrink: 1" is C-2 for sources near the equator...
        assertEquals("C-2", Configuration.getBestConfiguration(arcsec(1), BAND6, RequestedArray.TWELVE_M, GoalFixture.band6Goal()).getName());
        // ...but the beam of a northern source is stretched, so a longer-baseline one is needed.
        assertEquals("C-3", Configuration.getBestConfiguration(arcsec(1), BAND6, RequestedArray.TWELVE_M, goalAt(40)).getName());
        // The 7 m array has a single configuration, whatever the source position.
        assertEquals("7M", Configuration.getBestConfiguration(arcsec(1), BAND6, RequestedArray.SEVEN_M, goalAt(40)).getName());
    }

    @Test
    void configurationsRefuseWhatTheyCannotServe() throws Exception {
        // A resolution of zero cannot be served and is refused.
        assertThrows(InvalidConfigurationParametersException.class,
                () -> Configuration.getBestConfiguration(arcsec(0), BAND6, RequestedArray.TWELVE_M, goalAt(-23)));
        // The total-power array has no most compact configuration to return.
        assertThrows(Configuration.UnableToDetermineConfigurationException.class, () -> Configuration.getMostCompactConfiguration(RequestedArray.TP));
        Configuration aca = Configuration.getACAConfiguration();
        TargetParameters[] neverRises = goalAt(70).getTargetParameters();
        // A source that never rises, and an empty target list, both leave no recoverable scale to
        // compute.
        assertThrows(InvalidConfigurationParametersException.class, () -> aca.getRecoverableScale(230, neverRises, RequestedArray.SEVEN_M));
        assertThrows(InvalidConfigurationParametersException.class, () -> aca.getRecoverableScale(230, new TargetParameters[0], RequestedArray.TWELVE_M));
    }

    @Test
    void compactConfigurationOnlyWhenTheLargestScaleExceedsTheExtendedOne() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.getPerformanceParameters().setDesiredAngularResolution(arcsec(0.2));
        // C-5 recovers some 3" at 230 GHz: a 10" scale needs its partner C-2.
        goal.getPerformanceParameters().setDesiredLargestScale(arcsec(10));
        // Returns the extended choice together with any compact partner.
        RequiredConfigurations required = ConfigurationHelper.getRecommended12mConfigurations(goal, BAND6);
        assertEquals("C-5", required.getBest12mExtConfig().getName());
        assertEquals("C-2", required.getTwelveMetreCompactConfig().getName());

        goal.getPerformanceParameters().setDesiredLargestScale(arcsec(2));
        // A 2 arcsec scale lies within what C-5 recovers, so no compact configuration is added.
        assertFalse(ConfigurationHelper.getRecommended12mConfigurations(goal, BAND6).has12mCompactConfiguration());

        // C-3 has no 12 m partner: the 7 m array recovers its larger scales.
        goal.getPerformanceParameters().setDesiredAngularResolution(arcsec(0.6));
        goal.getPerformanceParameters().setDesiredLargestScale(arcsec(30));
        RequiredConfigurations c3 = ConfigurationHelper.getRecommended12mConfigurations(goal, BAND6);
        assertEquals("C-3", c3.getBest12mExtConfig().getName());
        // Asking C-3's result for a compact configuration throws instead of returning null.
        assertThrows(SchedBlockExpert.UnableToDetermine12mCompactConfiguration.class, c3::getTwelveMetreCompactConfig);
    }
}
