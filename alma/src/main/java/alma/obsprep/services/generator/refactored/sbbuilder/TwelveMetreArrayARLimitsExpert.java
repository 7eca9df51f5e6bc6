/*
 * Works out the resolution range of an extended 12 m SB in three steps. VLBI and phased-array
 * goals are turned away first. Next, the 12 m configuration that best matches the goal's desired
 * resolution is looked up. Its achievable resolution at the sky representative frequency then sets
 * the range, and checked lookup errors come out as one exception type.
 */
package alma.obsprep.services.generator.refactored.sbbuilder;

import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.schedblock.Range;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.valuetypes.Frequency;

import lombok.NonNull;

/**
 * The resolution range of the extended 12 m SB: 20 % either side of the resolution the best
 * configuration for the goal achieves at its representative sky frequency.
 */
public class TwelveMetreArrayARLimitsExpert implements AngularResolutionLimitsExpertInterface {

    @Override
    public Range calcResolutionRange(@NonNull ScienceGoal goal) throws InvalidObsProgramParametersException, ObsProposal.VLBIProposalDetectedException {
        try {
            // The VLBI check comes before any configuration lookup, and its exception reaches the
            // caller unwrapped.
            if (goal.getObsProposal().isVLBIorPhasedArray()) {
                throw new ObsProposal.VLBIProposalDetectedException();
            }
            Frequency frequency = goal.getRepresentativeFrequencyInSky();
            // The same sky frequency picks the configuration and gives the resolution, so both
            // steps work at one frequency.
            double resolution = Configuration.getBestConfiguration(goal.getPerformanceParameters().getDesiredAngularResolution(),
                    frequency, RequestedArray.TWELVE_M, goal).getAchievableResolution(frequency.getContentInGHz(), goal, RequestedArray.TWELVE_M);
            // Example: an achievable resolution of 0.5 arcsec gives the range 0.4 to 0.6 arcsec.
            return new Range(0.8 * resolution, 1.2 * resolution);
        } catch (UnknownEntityException | InvalidConfigurationParametersException e) {
            // A goal without a proposal (UnknownEntityException) and a failed configuration lookup
            // both reach the caller as InvalidObsProgramParametersException.
            throw new InvalidObsProgramParametersException(e);
        }
    }
}
