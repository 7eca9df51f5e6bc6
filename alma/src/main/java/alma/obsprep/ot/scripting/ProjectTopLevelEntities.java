package alma.obsprep.ot.scripting;

import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsProject;

import lombok.Getter;
import lombok.NonNull;

/**
 * The entities of a project fetched from the archive: the project, which is stored back whole,
 * and its programme, which holds the science goals.
 */
@Getter
public class ProjectTopLevelEntities {

    private final ObsProject obsProject;
    private final ObsProgram obsProgram;

    ProjectTopLevelEntities(@NonNull ObsProject obsProject) {
        this.obsProject = obsProject;
        // The programme is read once here; a programme set on the project later is not seen.
        this.obsProgram = obsProject.getObsProgram();
    }
}
