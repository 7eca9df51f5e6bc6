/*
 * Builds a small project in code, with one science goal and two SBs, and stores it in the local
 * archive when asked. It then reads the project back and prints the first reference field centre
 * of each field source. The build links goal, programme and ObsUnitSet along the path that the
 * BatchOT SB searches follow.
 */
package alma.obsprep.ot.scripting;

import alma.archive.LocalArchive;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsProject;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.BandpassCalParameters;
import alma.obsprep.bo.schedblock.CalibratorParameters;
import alma.obsprep.bo.schedblock.FieldSource;
import alma.obsprep.bo.schedblock.PhaseCalParameters;
import alma.obsprep.bo.schedblock.Reference;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.Target;

import java.io.IOException;

/**
 * An example project for BatchOT. With the argument "store" it is put in the archive (folder set
 * by -Darchive.dir); every run prints the reference field centres of the stored project.
 */
public class ExampleProject {

    static final String PROJECT_UID = "uid://A001/X1ee/X1";

    public static void main(String[] args) throws IOException, UnknownEntityException {
        // Without store, the project is only fetched, so it must already be in the archive from an
        // earlier run.
        if (args.length > 0 && args[0].equals("store")) {
            LocalArchive.store(PROJECT_UID, build());
            System.out.println("Stored project " + PROJECT_UID);
        }
        ObsProject project = (ObsProject) LocalArchive.fetch(PROJECT_UID);
        // addTarget gives each field source exactly one reference, so index 0 exists for projects
        // built here.
        for (SchedBlock sb : project.getObsProgram().getObsUnitSet().findSchedBlocks()) {
            for (FieldSource source : sb.getFieldSource()) {
                System.out.println(sb.getName() + " " + sb.getEntityID() + " '" + source.getSourceName() + "' reference: "
                        + source.getReference(0).getFieldCenterCoordinates());
            }
        }
    }

    private static ObsProject build() {
        ObsProject project = new ObsProject();
        project.setEntityID(PROJECT_UID);
        ObsProgram program = new ObsProgram();
        project.setObsProgram(program);
        ScienceGoal goal = new ScienceGoal();
        program.addScienceGoal(goal);
        ObsUnitSet obsUnitSet = ObsUnitSet.createObsUnitSet();
        obsUnitSet.setGeneratingScienceGoal(goal);
        // getAllSBs reaches SBs from a goal through the goal's parent programme and that
        // programme's ObsUnitSet, so both go into this one programme.
        program.setObsUnitSet(obsUnitSet);
        // The TM1 SB gets a bandpass calibrator and the 7M SB does not, so the two SBs differ in
        // their bandpass targets.
        obsUnitSet.addSchedBlock(schedBlock("uid://A001/X1ee/X2", "NGC253_a_06_TM1", true));
        obsUnitSet.addSchedBlock(schedBlock("uid://A001/X1ee/X3", "NGC253_a_06_7M", false));
        return project;
    }

    /** The science source and a phase calibrator; a bandpass calibrator when asked. */
    private static SchedBlock schedBlock(String uid, String name, boolean withBandpass) {
        SchedBlock sb = SchedBlock.createSchedBlock();
        sb.setEntityID(uid);
        sb.setName(name);
        // A null parameter set makes the science source a target without calibrator parameters.
        addTarget(sb, "NGC 253", null);
        addTarget(sb, "J0038-2459", new PhaseCalParameters());
        if (withBandpass) {
            addTarget(sb, "J0006-0623", new BandpassCalParameters());
        }
        return sb;
    }

    private static void addTarget(SchedBlock sb, String sourceName, CalibratorParameters parameters) {
        FieldSource source = new FieldSource();
        source.setSourceName(sourceName);
        // One default reference per source, which is reference 0 that main prints.
        source.addReference(Reference.createReference());
        sb.addFieldSource(source);
        Target target = new Target();
        target.setFieldSource(source);
        if (parameters != null) {
            target.addCalibratorParameters(parameters);
        }
        sb.addTarget(target);
    }
}
