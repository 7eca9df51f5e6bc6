package alma.obsprep.bo.obsproposal;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.obsproject.ObsProgram;

/**
 * A Phase 1 proposal, the root of its tree.
 */
@SuppressWarnings("serial")
public class ObsProposal extends BusinessObject {

    private ObsProgram obsProgram;

    public void setObsProgram(ObsProgram obsProgram) {
        this.obsProgram = adopt(obsProgram);
    }
}
