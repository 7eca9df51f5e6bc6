package alma.obsprep.services.experts;

import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.valuetypes.Frequency;

import lombok.NonNull;

/**
 * Static helpers only. The private constructor below stops instances being made.
 */
public final class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    /**
     * @return the extended 12 m configuration that best matches the goal's angular resolution, with
     * its compact partner when the goal's largest scale exceeds what the extended one recovers.
     * C-1 to C-3 have no 12 m partner: the 7 m array recovers their larger scales.
     */
    public static RequiredConfigurations getRecommended12mConfigurations(@NonNull ScienceGoal goal, @NonNull Frequency frequency) throws InvalidConfigurationParametersException {
        PerformanceParameters performanceParameters = goal.getPerformanceParameters();
        // The extended configuration is chosen from the desired angular resolution alone. The
        // largest scale only decides whether a compact partner is added.
        Configuration extended = Configuration.getBestConfiguration(performanceParameters.getDesiredAngularResolution(),
                frequency, RequestedArray.TWELVE_M, goal);
        boolean compactNeeded = extended.needsSecondCompactConfiguration(performanceParameters.getDesiredLargestScale(), frequency, goal);
        // A null partner makes has12mCompactConfiguration false, and getTwelveMetreCompactConfig
        // then throws.
        return new RequiredConfigurations(extended, compactNeeded ? Configuration.getSecondCompactConfiguration(extended) : null);
    }
}
