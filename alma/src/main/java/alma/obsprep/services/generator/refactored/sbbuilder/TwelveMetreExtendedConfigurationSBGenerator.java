/*
 * Sets up schedule-block generation for the extended 12 m configuration. That configuration is the
 * single best one for the goal's desired angular resolution at its representative sky frequency.
 * The constructor stores the block type, the 12 m array and that configuration on the inherited
 * context. VLBI or phased-array goals get the most compact 12 m configuration instead. Array time
 * is not scaled, and resolution limits come from the expert for the extended block type.
 */
package alma.obsprep.services.generator.refactored.sbbuilder;

import alma.hla.runtime.obsprep.util.Log;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.valuetypes.Frequency;

import lombok.NonNull;

public class TwelveMetreExtendedConfigurationSBGenerator extends TwelveMetreSBGenerator {

	@Override
	public double getAntennaMultiplier(ScienceGoal clusterScienceGoal) throws InvalidObsProgramParametersException {
		// A fixed 1.0 regardless of the goal, so array time is not scaled for this block type.
		return 1.0;
	}

	public TwelveMetreExtendedConfigurationSBGenerator(ScienceGoal clusterScienceGoal) throws InvalidObsProgramParametersException, InvalidConfigurationParametersException {
		sbContext.setSBType( SchedBlockType.TWELVEMEXTENDEDCONFIGURATION)
				.setArray( RequestedArray.TWELVE_M);
        // Only the working configuration is set; unlike the compact generator, no primary
        // configuration is stored.
        sbContext.setConfiguration(determineConfigurationToBeUsed(clusterScienceGoal));
    }

	private Configuration determineConfigurationToBeUsed(@NonNull ScienceGoal goal) throws InvalidObsProgramParametersException, InvalidConfigurationParametersException {
		try {
			ObsProposal obsProposal = goal.getObsProposal();
			// A null proposal counts as non-VLBI and falls through to the best-configuration
			// search.
			if (obsProposal!= null && obsProposal.isVLBIorPhasedArray()) {
				return Configuration.getMostCompactConfiguration(RequestedArray.TWELVE_M);
			}
		} catch (UnknownEntityException | Configuration.UnableToDetermineConfigurationException e) {
			Log.logger( TwelveMetreExtendedConfigurationSBGenerator.class).warning("Unable to determine if project is a VLBI project");
			throw new InvalidObsProgramParametersException(e);
		}
		PerformanceParameters performanceParameters = goal.getPerformanceParameters();
		Frequency frequency = goal.getRepresentativeFrequencyInSky();
		Configuration configuration = null;
		try {
            configuration = Configuration.getBestConfiguration(performanceParameters.getDesiredAngularResolution(),
                    frequency, RequestedArray.TWELVE_M, goal);
        } catch (InvalidConfigurationParametersException ace) {
            Log.logger(this).severe("Cannot establish the best array configuration for a desired angular resolution of " +
                    performanceParameters.getDesiredAngularResolution() +
                    " with a rep. freq of " + frequency);
            // The desired resolution and frequency are logged first, then the original exception
            // is kept as the cause of the wrapped one.
            throw new InvalidObsProgramParametersException(ace);
        }
		return configuration;
	}

	@Override
	protected AngularResolutionLimitsExpertInterface getSBAngularResolutionLimitsExpert() {
		return AngularResolutionLimitsExpertFactory.getARLimitsExpert( SchedBlockType.TWELVEMEXTENDEDCONFIGURATION);
	}
}
