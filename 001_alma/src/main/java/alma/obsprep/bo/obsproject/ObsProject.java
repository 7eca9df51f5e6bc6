package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;

/**
 * A Phase 2 project, the root of its tree, kept in the archive under its entity ID.
 */
@SuppressWarnings("serial")
public class ObsProject extends BusinessObject {

    private String entityID;
    private ObsProgram obsProgram;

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
}
