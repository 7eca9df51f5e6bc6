package alma.obsprep.bo.obsproposal;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsProject;
import alma.obsprep.ot.gui.toplevel.ObservingToolController;

/**
 * A Phase 1 proposal, the root of its tree.
 */
@SuppressWarnings("serial")
public class ObsProposal extends BusinessObject {

    /** A VLBI or phased-array proposal reached a step that does not apply to it. */
    public static class VLBIProposalDetectedException extends Exception {
        /**
         * The message is fixed and does not say which step was reached.
         */
        public VLBIProposalDetectedException() {
            super("The proposal is a VLBI or phased-array proposal");
        }
    }

    private ObsProgram obsProgram;
    /** The proposal asks for VLBI or phased-array observing. */
    private boolean vlbiOrPhasedArray;
    /** The observatory's feedback, or null before there is any. */
    private ProposalFeedback proposalFeedback;

    public void setObsProgram(ObsProgram obsProgram) {
        // Adopted so that the program becomes part of this proposal's tree.
        this.obsProgram = adopt(obsProgram);
    }

    public ProposalFeedback getProposalFeedback() {
        return proposalFeedback;
    }

    public void setProposalFeedback(ProposalFeedback proposalFeedback) {
        // Adopted like the program; the feedback stays null until one is set.
        this.proposalFeedback = adopt(proposalFeedback);
    }

    public boolean isVLBIorPhasedArray() {
        return vlbiOrPhasedArray;
    }

    public void setVLBIorPhasedArray(boolean vlbiOrPhasedArray) {
        this.vlbiOrPhasedArray = vlbiOrPhasedArray;
    }

    /**
     * @return whether the proposal of the running program's primary project is VLBI or phased array
     * @throws UnknownEntityException when there is no primary project or it has no proposal
     */
    public static boolean isVLBIRelated() throws UnknownEntityException {
        // Static, so it reads the running program's primary project rather than any proposal
        // instance.
        ObsProject project = ObservingToolController.getOTGui().getPrimaryProject();
        // A missing project and a project without a proposal raise the same exception.
        if (project == null || project.getObsProposal() == null) {
            throw new UnknownEntityException("The running program has no primary project with a proposal");
        }
        return project.getObsProposal().isVLBIorPhasedArray();
    }
}
