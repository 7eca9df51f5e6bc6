package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.obsproposal.ObsProposal;

/**
 * A Phase 2 project, the root of its tree, kept in the archive under its entity ID.
 */
@SuppressWarnings("serial")
public class ObsProject extends BusinessObject {

    /**
     * Null until set.
     */
    private String entityID;
    private ObsProgram obsProgram;
    /** The proposal the project comes from: a reference, the proposal is the root of its own tree. */
    private ObsProposal obsProposal;

    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public ObsProgram getObsProgram() {
        return obsProgram;
    }

    public void setObsProgram(ObsProgram obsProgram) {
        this.obsProgram = adopt(obsProgram);
    }

    public ObsProposal getObsProposal() {
        return obsProposal;
    }

    public void setObsProposal(ObsProposal obsProposal) {
        // Not adopted: the proposal stays the root of its own tree.
        this.obsProposal = obsProposal;
    }
}
