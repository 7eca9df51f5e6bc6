package alma.obsprep.services.generator.refactored.sbbuilder;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.schedblock.Range;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;

/**
 * Tells the range of angular resolutions (arcsec) an SB of a goal may be observed at.
 */
public interface AngularResolutionLimitsExpertInterface {

    /**
     * Invalid parameters and VLBI proposals are reported as checked exceptions rather than as a
     * range.
     */
    Range calcResolutionRange(ScienceGoal goal) throws InvalidObsProgramParametersException, ObsProposal.VLBIProposalDetectedException;
}
