/*
 * Sets up schedule-block generation for the compact member of a two-configuration 12 m
 * observation. The constructor records the block type and the array on the inherited context. It
 * then calls determineConfigurationToBeUsed twice: once for the primary configuration, which is
 * the best 12 m configuration for the goal's resolution and frequency, and once for the second
 * compact configuration derived from it. VLBI or phased-array goals get the most compact
 * configuration for both. addDGCCalibrators rewrites the caller's schema set before delegating to
 * the parent, and resolution limits come from the expert for the compact block type.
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
import alma.obsprep.services.generator.refactored.DGCExpert;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.intermediatetarget.IntermediateTarget;
import alma.valuetypes.Frequency;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

public class TwelveMetreCompactConfigurationSBGenerator extends TwelveMetreSBGenerator {

	/**
	 * Array time is scaled by the compact-12m multiplier that Configuration computes for the goal,
	 * unlike the extended generator's fixed 1.0.
	 */
	@Override
	public double getAntennaMultiplier(@NonNull ScienceGoal clusterScienceGoal) throws InvalidObsProgramParametersException {
		return Configuration.getArrayTimeMultiplier( Configuration.MultiplierEnumType.COMPACT12M, clusterScienceGoal);
	}

	public TwelveMetreCompactConfigurationSBGenerator(@NonNull ScienceGoal clusterScienceGoal) throws InvalidObsProgramParametersException, InvalidConfigurationParametersException {
		sbContext.setSBType( SchedBlockType.TWELVEMCOMPACTCONFIGURATION)
			.setArray( RequestedArray.TWELVE_M);
		// Primary and secondary come from the same goal, so the secondary is the second compact
		// configuration of this primary; each call repeats the best-configuration search.
		sbContext.setPrimaryConfiguration(determineConfigurationToBeUsed(clusterScienceGoal,ArrayPriority.PRIMARY));
		sbContext.setConfiguration(determineConfigurationToBeUsed(clusterScienceGoal,ArrayPriority.SECONDARY));
	}

	@Override
	protected void addDGCCalibrators(@NonNull ScienceGoal scienceGoal, @NonNull Integer tuningIndex, @NonNull List<IntermediateTarget> intermediateTargets, EnumSet<SBGeneratorTemplate.SBGenerationSchema> sbGenerationSchemas) {

		// When the calibration setup overrides DGC, no DGC calibrators are added and the schema
		// set is left exactly as the caller passed it.
		if (scienceGoal.getCalibrationSetupParameters().getIsDGCOverride()) {
			return;
		}

		//Determine which DGC observing strategies the science goal requires.
		Set<DGCExpert.DGCTypeEnum> dgcStrategiesRequired = DGCExpert.getExpert(true).dgcObservingStrategiesRequired( scienceGoal, true );
		// All three DGC schemas are cleared first, so only the branch chosen below decides which
		// of them the parent sees; the set belongs to the caller and stays changed after return.
		sbGenerationSchemas.remove( SBGeneratorTemplate.SBGenerationSchema.DGC_BWSW );
		sbGenerationSchemas.remove( SBGeneratorTemplate.SBGenerationSchema.DGC_B2B );
		sbGenerationSchemas.remove( SBGeneratorTemplate.SBGenerationSchema.DGC );
		// When neither branch matches, no DGC schema remains in the set and the parent method is
		// not called at all.
		if( dgcStrategiesRequired.containsAll(DGCExpert.allDGCStrategies) ||
			dgcStrategiesRequired.equals( EnumSet.of(DGCExpert.DGCTypeEnum.DGCBandwidthSwitching) ) ) {
			//All strategies possible, or bandwidth switching only: use the bandwidth-switching schema.
			sbGenerationSchemas.add( SBGeneratorTemplate.SBGenerationSchema.DGC_BWSW );
			sbGenerationSchemas.add( SBGeneratorTemplate.SBGenerationSchema.DGC );
			super.addDGCCalibrators(scienceGoal, tuningIndex, intermediateTargets, sbGenerationSchemas);
		} else if( dgcStrategiesRequired.contains(DGCExpert.DGCTypeEnum.DGCBandToBand) ) {
			//Band-to-band required: use the band-to-band schema.
			sbGenerationSchemas.add( SBGeneratorTemplate.SBGenerationSchema.DGC_B2B );
			sbGenerationSchemas.add( SBGeneratorTemplate.SBGenerationSchema.DGC );
			super.addDGCCalibrators(scienceGoal, tuningIndex, intermediateTargets, sbGenerationSchemas);
		}
	}

	/**
	 * Both priorities share the VLBI shortcut and the best-configuration search; only SECONDARY
	 * then maps the result to its second compact configuration.
	 */
	private Configuration determineConfigurationToBeUsed(@NonNull ScienceGoal goal, @NonNull ArrayPriority arrayPriority) throws InvalidObsProgramParametersException, InvalidConfigurationParametersException {

		try {
			ObsProposal obsProposal = goal.getObsProposal();
			if (obsProposal!= null && obsProposal.isVLBIorPhasedArray()) {
				return Configuration.getMostCompactConfiguration(RequestedArray.TWELVE_M);
			}
		} catch (UnknownEntityException | Configuration.UnableToDetermineConfigurationException e) {
			Log.logger( TwelveMetreCompactConfigurationSBGenerator.class).warning("Unable to determine if project is a VLBI project");
			throw new InvalidObsProgramParametersException(e);
		}
		PerformanceParameters performanceParameters = goal.getPerformanceParameters();
		Frequency frequency = goal.getRepresentativeFrequencyInSky();
		Configuration primaryConfiguration = null;
		try {
			primaryConfiguration = Configuration.getBestConfiguration(performanceParameters.getDesiredAngularResolution(),
								frequency, RequestedArray.TWELVE_M, goal);
		} catch (InvalidConfigurationParametersException e) {
			Log.logger( this).severe("Cannot establish the best array configuration for a desired angular resolution of " +
						performanceParameters.getDesiredAngularResolution() +
						" with a rep. freq of " + frequency);
			throw new InvalidObsProgramParametersException(e);
		}
		// This lookup sits outside the try blocks, so its InvalidConfigurationParametersException
		// reaches the constructor's caller unwrapped; VLBI goals returned earlier and never get a
		// second compact configuration.
		return arrayPriority.equals( ArrayPriority.SECONDARY) ? Configuration.getSecondCompactConfiguration(primaryConfiguration) : primaryConfiguration;
	}

	@Override
	protected AngularResolutionLimitsExpertInterface getSBAngularResolutionLimitsExpert() {
		// Keyed by the same block type the constructor stores, so the limits used match this
		// generator's block type.
		return AngularResolutionLimitsExpertFactory.getARLimitsExpert( SchedBlockType.TWELVEMCOMPACTCONFIGURATION);
	}
}
