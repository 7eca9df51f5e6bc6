package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@SuppressWarnings("serial")
public class SchedulingConstraints extends BusinessObject {

    /** Latitude of the array on the Chajnantor plateau, 23 deg 01' S (technical handbook). */
    public static final double SITE_LATITUDE_DEG = -23.02;

    /** One of the SchedBlock's targets, referenced and not held here. */
    private Target representativeTarget;

    /** The angular resolutions (arcsec) the SB may be observed at, or null for any. */
    private Range angularResolutionRange;

    /** The entity IDs of the SBs this SB is observed simultaneously with. */
    @Getter
    @Setter
    private String[] simultaneousSbUid = new String[0];
    @Setter
    private boolean sbRequiresTPAntennas;
    /** Ratio of peak flux to noise that the images must reach, continuum and line; 0 for none. */
    @Getter
    @Setter
    private double dynamicRange;
    @Getter
    @Setter
    private double spectralDynamicRange;
    @Setter
    private Frequency spectralDynamicRangeBandwidth;
    @Setter
    private Angle scienceGoalLargestAngularScale;
    @Setter
    private Angle scienceGoalDesiredResolution;
    @Setter
    private double maxAllowedBeamAxialRatio;
    /**
     * The getter returns the live list, so callers can add to it besides addNominalConfiguration.
     */
    @Getter
    private final List<String> nominalConfigurations = new ArrayList<>();

    public Range getAngularResolutionRange() {
        return angularResolutionRange;
    }

    public void setAngularResolutionRange(Range angularResolutionRange) {
        this.angularResolutionRange = angularResolutionRange;
    }

    public Target getRepresentativeTarget() {
        return representativeTarget;
    }

    public void setRepresentativeTarget(Target representativeTarget) {
        this.representativeTarget = representativeTarget;
    }

    public void addNominalConfiguration(String configuration) {
        nominalConfigurations.add(configuration);
    }

    /**
     * Baselines along the meridian are foreshortened by sin(elevation) at transit, which stretches
     * the synthesised beam by 1 / sin(elevation): at the site's latitude the beam is round, at
     * declination +20 (elevation 46.98 deg) the ratio is 1.37.
     */
    public static double calculateMaxExpectedAxialRatio(double declinationDeg) {
        // abs makes the zenith distance at transit the same on either side of the zenith. At
        // declination -23.02 the result is 1. At 90 deg from the latitude the source transits on
        // the horizon, sin is 0 and the result is infinite. Beyond that it turns negative.
        return 1.0 / Math.sin(Math.toRadians(90.0 - Math.abs(declinationDeg - SITE_LATITUDE_DEG)));
    }
}
