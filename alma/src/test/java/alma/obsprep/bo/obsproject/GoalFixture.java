/*
 * Static factories build parts of a science goal with fixed values, so tests can start from a
 * fully filled goal. band6Goal assembles a goal from the window and target helpers, then places it
 * in a new program and proposal so that look-ups upward from the goal succeed. band3Scan returns a
 * spectral setup holding only a scan. Each call builds new objects, so tests can change what they
 * get without affecting one another.
 */
package alma.obsprep.bo.obsproject;

import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.UserSensitivity;

/**
 * Builds science goals for tests as a user fills them in: a proposal holding one goal.
 */
public final class GoalFixture {

    /**
     * The private constructor prevents instances; the class only holds static factories.
     */
    private GoalFixture() {
    }

    /**
     * A band 6 spectral-line goal (one 1.875 GHz window at 230.538 GHz) on two sources in the south,
     * 1 mJy at 1 arcsec, in a proposal.
     */
    public static ScienceGoal band6Goal() {
        ScienceGoal goal = new ScienceGoal();
        goal.setName("band 6 goal");
        PerformanceParameters performance = new PerformanceParameters();
        performance.setDesiredAngularResolution(Angle.createAngle(1.0, Angle.UNIT_ARCSEC));
        performance.setDesiredSensitivity(UserSensitivity.createUserSensitivity(1.0, UserSensitivity.UNIT_MJY));
        goal.setPerformanceParameters(performance);
        SpectralSetupParameters spectralSetup = new SpectralSetupParameters();
        spectralSetup.addScienceSpectralWindow(window(230.538, 1.875));
        goal.setSpectralSetupParameters(spectralSetup);
        goal.addTargetParameters(target("source A", 83.82, -5.39));
        goal.addTargetParameters(target("source B", 84.05, -6.2));
        // The program and proposal are reachable only through the goal's tree; without them,
        // getObsProposal throws UnknownEntityException, as ScienceGoalTest checks.
        ObsProgram program = new ObsProgram();
        program.addScienceGoal(goal);
        new ObsProposal().setObsProgram(program);
        return goal;
    }

    /** A band 3 spectral scan from 86 to 102 GHz in dual polarisation. */
    public static SpectralSetupParameters band3Scan() {
        SpectralScan scan = new SpectralScan();
        scan.setStartFrequency(Frequency.createFrequencyGHZ(86));
        scan.setEndFrequency(Frequency.createFrequencyGHZ(102));
        SpectralSetupParameters spectralSetup = new SpectralSetupParameters();
        spectralSetup.setSpectralScan(scan);
        return spectralSetup;
    }

    public static ScienceSpectralWindow window(double centreGHz, double bandWidthGHz) {
        ScienceSpectralWindow window = new ScienceSpectralWindow();
        window.setCenterFrequency(Frequency.createFrequencyGHZ(centreGHz));
        window.setBandWidth(Frequency.createFrequencyGHZ(bandWidthGHz));
        // Every window gets the same 0.488 MHz resolution; only the centre and width come from the
        // caller.
        window.setSpectralResolution(Frequency.createFrequencyMHZ(0.488));
        return window;
    }

    public static TargetParameters target(String name, double raDeg, double decDeg) {
        TargetParameters target = new TargetParameters();
        target.setSourceName(name);
        // The coordinates are created as offset coordinates and then set to the absolute type, so
        // the degrees given are read as a sky position.
        SkyCoordinates position = SkyCoordinates.createOffsetCoordinates();
        position.setType(SkyCoordinates.TYPE_ABSOLUTE);
        // setCoordinates takes the latitude first, so the declination is passed before the right
        // ascension.
        position.setCoordinates(Latitude.createLatitude(decDeg, Angle.UNIT_DEG), Longitude.createLongitude(raDeg, Angle.UNIT_DEG));
        target.setSourceCoordinates(position);
        return target;
    }
}
