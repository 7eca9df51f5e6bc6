package alma.obsprep.services.generator.refactored.sbbuilder;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.services.experts.ConfigurationHelper;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;

import lombok.NonNull;

/**
 * Generates the 7 m array SB. Unless the goal is stand-alone ACA, it complements the 12 m array
 * SB, whose best configuration is its primary configuration (for the shadowing factor).
 */
public class SevenMetreSBGenerator extends SBGeneratorTemplate {

    /**
     * Fails with InvalidObsProgramParametersException when the 12 m configuration for the goal
     * cannot be worked out. The configuration exceptions are wrapped, not passed on.
     */
    public SevenMetreSBGenerator(@NonNull ScienceGoal goal) throws InvalidObsProgramParametersException {
        sbContext.setSBType(SchedBlockType.ACA7M).setArray(RequestedArray.SEVEN_M);
        try {
            // The 7 m SB always uses the ACA configuration, whether or not the goal is
            // stand-alone.
            sbContext.setConfiguration(Configuration.getACAConfiguration());
            if (!goal.isStandAloneACA()) {
                // Stand-alone ACA goals leave the primary configuration unset, since there is no
                // 12 m SB to complement.
                sbContext.setPrimaryConfiguration(ConfigurationHelper.getRecommended12mConfigurations(goal, goal.getRepresentativeFrequency()).getBest12mExtConfig());
            }
        } catch (Configuration.UnableToDetermineConfigurationException | InvalidConfigurationParametersException e) {
            throw new InvalidObsProgramParametersException(e);
        }
    }

    /**
     * Returns 1.0 for every goal; the argument is not read.
     */
    @Override
    public double getAntennaMultiplier(ScienceGoal clusterScienceGoal) {
        return 1.0;
    }
}
