package alma.obsprep.ot.gui.toplevel;

import alma.obsprep.bo.obsproject.ObsProject;

/**
 * The top-level view of the running program, holding the primary project: the one being edited.
 */
public class OTGui {

    /**
     * This is null until a project is set, so callers must allow for there being no project.
     */
    private ObsProject primaryProject;

    public ObsProject getPrimaryProject() {
        return primaryProject;
    }

    public void setPrimaryProject(ObsProject primaryProject) {
        this.primaryProject = primaryProject;
    }
}
