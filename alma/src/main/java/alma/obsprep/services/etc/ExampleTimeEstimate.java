/*
 * Builds a band 6 science goal by hand, wraps it in a program, proposal and project, and registers
 * that project with the tool's controller. It then runs an ObservingTimeCalculator on the goal and
 * prints the generated SBs, the total and per-array times, the 12 m figures and the standard
 * project time summary. The steps run in the order written, so the project is in place before any
 * estimate is asked for.
 */
package alma.obsprep.services.etc;

import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsProject;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.ot.editors.sciencegoals.TimeEstimateFactory;
import alma.obsprep.ot.gui.toplevel.ObservingToolController;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.Time;
import alma.valuetypes.UserSensitivity;

/**
 * Builds a band 6 science goal on two sources, with the 7 m array and total power, and prints
 * its SBs, time estimate and project summary.
 */
public final class ExampleTimeEstimate {

    /**
     * Only main is meant to be run, so no instances are made.
     */
    private ExampleTimeEstimate() {
    }

    public static void main(String[] args) throws Exception {
        // The goal asks for 1 arcsec resolution, a 20 arcsec largest scale and 2 mJy sensitivity.
        // It turns on both the 7 m array and total power, so estimates exist for more than the 12
        // m array.
        ScienceGoal goal = new ScienceGoal();
        goal.setName("CO(2-1) in two sources");
        PerformanceParameters performance = new PerformanceParameters();
        performance.setDesiredAngularResolution(Angle.createAngle(1.0, Angle.UNIT_ARCSEC));
        performance.setDesiredLargestScale(Angle.createAngle(20.0, Angle.UNIT_ARCSEC));
        performance.setDesiredSensitivity(UserSensitivity.createUserSensitivity(2.0, UserSensitivity.UNIT_MJY));
        performance.setUseACA(true);
        performance.setUseTP(true);
        goal.setPerformanceParameters(performance);
        SpectralSetupParameters spectralSetup = new SpectralSetupParameters();
        ScienceSpectralWindow window = new ScienceSpectralWindow();
        // One window at 230.538 GHz, 1.875 GHz wide with 0.488 MHz resolution, puts the goal in
        // band 6.
        window.setCenterFrequency(Frequency.createFrequencyGHZ(230.538));
        window.setBandWidth(Frequency.createFrequencyGHZ(1.875));
        window.setSpectralResolution(Frequency.createFrequencyMHZ(0.488));
        spectralSetup.addScienceSpectralWindow(window);
        goal.setSpectralSetupParameters(spectralSetup);
        // Positions are given as right ascension, then declination, in degrees.
        goal.addTargetParameters(target("NGC 1068", 40.67, -0.01));
        goal.addTargetParameters(target("NGC 1097", 41.58, -30.27));
        ObsProgram program = new ObsProgram();
        program.addScienceGoal(goal);
        ObsProposal proposal = new ObsProposal();
        proposal.setObsProgram(program);
        ObsProject project = new ObsProject();
        project.setObsProposal(proposal);
        // The project is set as the primary project before the calculator is built. Registering it
        // only after the estimates would change the order the code relies on.
        ObservingToolController.getOTGui().setPrimaryProject(project);

        ObservingTimeCalculator calculator = new ObservingTimeCalculator(goal);
        // Each SB line gives its name, its number of science targets and its execution count.
        for (SchedBlock schedBlock : calculator.getSBsViaSBGeneration()) {
            System.out.printf("SB %s: %d science targets, %d executions%n", schedBlock.getName(),
                    schedBlock.getScienceTargets().size(), schedBlock.getSchedBlockControl().getExecutionCount());
        }
        // false passes skipTimeConstraints as off, so the time constraints are kept in the total.
        System.out.println("Total time: " + calculator.getTotalTimeForScienceGoal(false).convertToFriendlyUnit());
        // Every value of Array is asked for, with overheads included (true).
        for (Array array : Array.values()) {
            Time requested = calculator.getRequestedTimeForAllConfigurations(array, true);
            System.out.println("Requested time " + array + ": " + requested.convertToFriendlyUnit());
        }
        System.out.println("12 m executions: " + calculator.getSBExecutionCount(Array.ARRAY_12M));
        System.out.println("Average data rate 12 m: " + calculator.getAverageDataRate(Array.ARRAY_12M));
        System.out.println("Data volume 12 m: " + calculator.getDataVolume(Array.ARRAY_12M));
        // The summary comes from the STANDARD estimate model, over the program's abstract science
        // goals.
        System.out.print(TimeEstimateFactory.getTimeEstimateModelGenerator(TimeEstimateFactory.TimeEstimate.STANDARD)
                .getProjectTimeEstimateSummary(program.getAbstractScienceGoal()).info());
    }

    private static TargetParameters target(String name, double raDeg, double decDeg) {
        TargetParameters target = new TargetParameters();
        target.setSourceName(name);
        SkyCoordinates position = SkyCoordinates.createOffsetCoordinates();
        position.setType(SkyCoordinates.TYPE_ABSOLUTE);
        // setCoordinates takes latitude first, so declination goes before right ascension here,
        // the reverse of this method's parameters.
        position.setCoordinates(Latitude.createLatitude(decDeg, Angle.UNIT_DEG), Longitude.createLongitude(raDeg, Angle.UNIT_DEG));
        target.setSourceCoordinates(position);
        return target;
    }
}
