/*
 * Computes the angular-resolution range for the second, more compact 12 m configuration of a
 * science goal, on top of the twelve-metre limits expert it extends. The goal is first rejected if
 * it is VLBI or phased-array, or if it has just one 12 m configuration. Then the best 12 m
 * configuration for the desired resolution at the representative sky frequency is chosen. Only if
 * that configuration needs a second compact one is the second configuration's achievable
 * resolution widened into a range. Apart from the VLBI case, which raises
 * VLBIProposalDetectedException, the failures shown end in InvalidObsProgramParametersException.
 */
package alma.obsprep.services.generator.refactored.sbbuilder;

import alma.hla.runtime.obsprep.util.Log;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.schedblock.Range;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.valuetypes.Frequency;

import lombok.NonNull;

public class TM2ArrayARLimitsExpert extends TwelveMetreArrayARLimitsExpert implements
		 AngularResolutionLimitsExpertInterface {

	/**
	 * VLBI detection runs before any configuration lookup, so such goals never reach
	 * Configuration.
	 */
	@Override
	public Range calcResolutionRange(@NonNull ScienceGoal goal) throws InvalidObsProgramParametersException, ObsProposal.VLBIProposalDetectedException {
		try {
        if (goal.getObsProposal().isVLBIorPhasedArray()) {
            throw new ObsProposal.VLBIProposalDetectedException();
        }
    } catch (UnknownEntityException e) {
			// An UnknownEntityException from the proposal lookup is logged and rewrapped, so
			// callers see one exception type for goals that cannot be checked.
			Log.logger( TwelveMetreCompactConfigurationSBGenerator.class).warning("Unable to determine if project is a VLBI project");
			throw new InvalidObsProgramParametersException(e);
    }
		// Only a count of exactly one is rejected here; the second-configuration check further
		// down decides the remaining cases.
		if (goal.getNumberOf12mConfigurations() == 1) {
			throw new InvalidObsProgramParametersException("No second 12m configuration detected");
		}
		PerformanceParameters performanceParameters = goal.getPerformanceParameters();
		Frequency frequency = goal.getRepresentativeFrequencyInSky();
		Configuration config = null;
		try {
			config = Configuration.getBestConfiguration(performanceParameters.getDesiredAngularResolution(),
								frequency, RequestedArray.TWELVE_M, goal);
		} catch (InvalidConfigurationParametersException e) {
			Log.logger( this).severe("Cannot establish the best array configuration for a desired angular resolution of " +
						performanceParameters.getDesiredAngularResolution() +
						" with a rep. freq of " + frequency);
			throw new InvalidObsProgramParametersException(e);
		}
		Double rangeAngResLow = null, rangeAngResHigh = null;
		boolean isSecondCompactRequired = Configuration.getIsSecondConfigurationRequired(config, performanceParameters.
								getDesiredLargestScale(), frequency, goal);
		if (isSecondCompactRequired) {
                try {
					rangeAngResLow = Configuration.getSecondCompactConfiguration(config).getAchievableResolution(frequency.getContentInGHz(), goal, RequestedArray.TWELVE_M);
                    // The upper bound is taken from the unscaled resolution, before the lower
                    // bound is scaled below; an achievable resolution of 1.0 gives the range 0.8
                    // to 1.2.
                    rangeAngResHigh = rangeAngResLow * 1.2;
                } catch (InvalidConfigurationParametersException e) {
                    throw new InvalidObsProgramParametersException("A second 12m compact configuration is expected");
                }
			rangeAngResLow = 0.8 * rangeAngResLow;
		} else {
			// With no second compact configuration required there is no resolution to bound, so
			// the goal is rejected instead of returning a range.
			throw new InvalidObsProgramParametersException("A second 12m compact configuration is expected");
		}
        assert rangeAngResLow != null;
		return new Range(rangeAngResLow, rangeAngResHigh);
	}
}
