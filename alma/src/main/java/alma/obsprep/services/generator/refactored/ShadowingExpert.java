/*
 * Computes a multiplier on integration time that corrects for antenna shadowing when a secondary
 * array (12m compact or 7m) is paired with a primary 12m configuration. Both public entry points
 * find the two configurations and read each one's shadowing percentage for the science goal. They
 * then pass the two percentages to the private two-argument method, which applies a single
 * squared-ratio formula. Stand-alone ACA goals, unhandled array types and other SB types yield 1,
 * and the class holds no state and cannot be instantiated.
 */
package alma.obsprep.services.generator.refactored;

import alma.hla.runtime.obsprep.util.Log;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.ConfigurationHelper;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.experts.RequiredConfigurations;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;

import lombok.NonNull;

public final class ShadowingExpert {
    /**
     * Label shared by the fine-level log lines that report each configuration's shadowing
     * percentage.
     */
    private static final String SHADOWING_FACTOR = " shadowing factor: ";

    /**
     * @param scienceGoal the science goal
     * @param secondaryArrayType the secondary array (7m array or 12m compact array)
     * @return the shadowing factor calculated for the best extended 12m configuration and the secondary array configuration.
     * This shadowing factor is a multiplier on the total integration time calculated for the science goal.
     * @throws InvalidConfigurationParametersException
     * @throws InvalidObsProgramParametersException 
     */
    public static double getShadowingFactor(@NonNull ScienceGoal scienceGoal, @NonNull RequestedArray secondaryArrayType) throws InvalidConfigurationParametersException, InvalidObsProgramParametersException {
        // A stand-alone ACA goal has no 12m primary to compare against, so no correction is
        // applied; Lombok's @NonNull checks have already rejected null arguments with
        // NullPointerException.
        if (scienceGoal.isStandAloneACA()) return 1;
        Configuration secondaryConfiguration = null;
        // The recommended 12m set supplies the best extended configuration, which is the primary,
        // and for TWELVE_M also the compact configuration, which is the secondary.
        RequiredConfigurations requiredConfigurations = ConfigurationHelper.getRecommended12mConfigurations(scienceGoal, scienceGoal.getRepresentativeFrequency());
        Configuration best12mExtendedConfiguration = requiredConfigurations.getBest12mExtConfig();
        switch (secondaryArrayType) {
        case TWELVE_M:
            try {
                secondaryConfiguration = requiredConfigurations.getTwelveMetreCompactConfig();
            } catch (SchedBlockExpert.UnableToDetermine12mCompactConfiguration e) {
                // If the compact configuration cannot be determined, or turns out null on the next
                // line, the factor falls back to 1 instead of failing.
                return 1;
            }
            if (secondaryConfiguration == null) return 1;
            break;
        case SEVEN_M:
            try {
                // The 7m case must find a configuration; failure aborts with
                // InvalidObsProgramParametersException rather than defaulting to 1.
                secondaryConfiguration = Configuration.getACAConfiguration();
            } catch (Configuration.UnableToDetermineConfigurationException e) {
                // We cannot calculate
                throw new InvalidObsProgramParametersException(e);
            }
            break;
        default:
            // Any other requested array type gets no correction.
            return 1;
        }
        double primaryShadowingFactor = best12mExtendedConfiguration.getShadowingFactorForArray(scienceGoal);
        double secondaryShadowingFactor = secondaryConfiguration.getShadowingFactorForArray(scienceGoal);
        double shadowingFactor = getShadowingFactor(primaryShadowingFactor, secondaryShadowingFactor);
        // The guard skips building the log strings unless fine logging is enabled on the
        // SchedBlockWorker logger, which this class writes to.
        if (Log.logger(SchedBlockWorker.class).fine()) {
            Log.logger(SchedBlockWorker.class).fine("primaryConfiguration: " + best12mExtendedConfiguration.getName() + SHADOWING_FACTOR + primaryShadowingFactor);
            Log.logger(SchedBlockWorker.class).fine("secondaryConfiguration: " + secondaryConfiguration.getName() + ShadowingExpert.SHADOWING_FACTOR + secondaryShadowingFactor);
            Log.logger(SchedBlockWorker.class).fine("shadowingMultiplier: " + shadowingFactor);
        }
        return shadowingFactor;
    }

    /*
     * Squared ratio of the unshadowed fractions of the primary and secondary configurations (factors given in percent).
     */
    private static double getShadowingFactor(double primaryShadowingFactor, double secondaryShadowingFactor) {
        // Example: primary 10 and secondary 20 give (0.90 / 0.80)^2 = 1.125^2 = 1.265625, so more
        // shadowing in the secondary lengthens the time, and equal percentages give exactly 1.
        return Math.pow((1 - primaryShadowingFactor/100.0) / (1 - secondaryShadowingFactor/100.0), 2.0);
    }
    
    /**
     * @param sb the SchedBlock we are interested in.
     * @return the shadowing factor to apply to the integration time specified by the SchedBlock request.
     */
    public static double getShadowingFactor(final @NonNull SchedBlock sb) {
        // Starts at 1 so that a stand-alone ACA goal in a compact or 7m SB, for which the inner
        // block is skipped, returns no correction.
        double shadowingMultiplier = 1.0;
        
        SBGenerationContext sbGenerationContext = sb.getSbGenerationContext();
        // Only the SB types for a secondary array (12m compact and 7m) are corrected; every other
        // type returns 1.
        switch (sbGenerationContext.getSBType()) {
        case TWELVEMCOMPACTCONFIGURATION:
        case ACA7M:
            if (!sbGenerationContext.getGoal().isStandAloneACA()) {
                // These SB types must carry the primary 12m configuration in their generation
                // context, and without it generation stops with WizardSBGenerationException; the
                // SB's own configuration is the secondary.
                Configuration primaryConfiguration = sbGenerationContext.getPrimaryConfiguration().orElseThrow(() -> new WizardSBGenerationException("Primary configuration expected"));
                Configuration secondaryConfiguration = sbGenerationContext.getConfiguration();
                try {
                    ScienceGoal scienceGoal = sbGenerationContext.getGoal();
                    double primaryShadowingFactor = primaryConfiguration.getShadowingFactorForArray(scienceGoal);
                    double secondaryShadowingFactor = secondaryConfiguration.getShadowingFactorForArray(scienceGoal);
                    shadowingMultiplier = getShadowingFactor(primaryShadowingFactor, secondaryShadowingFactor);
                    if (Log.logger(SchedBlockWorker.class).fine()) {
                        Log.logger(SchedBlockWorker.class).fine("primaryConfiguration: " + primaryConfiguration.getName() + SHADOWING_FACTOR + primaryShadowingFactor);
                        Log.logger(SchedBlockWorker.class).fine("secondaryConfiguration: " + secondaryConfiguration.getName() + SHADOWING_FACTOR + secondaryShadowingFactor);
                        Log.logger(SchedBlockWorker.class).fine("shadowingMultiplier: " + shadowingMultiplier);
                    }
                } catch (InvalidObsProgramParametersException e) {
                    // A failure reading a shadowing factor is rethrown as the generation
                    // exception, so this method declares no checked exceptions.
                    throw new WizardSBGenerationException(e);
                }
            }
            break;
        default:
            shadowingMultiplier = 1;
        }
        return shadowingMultiplier;
    }

    private ShadowingExpert() {
        // Throwing here also stops construction through reflection, not just through ordinary
        // calls.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
