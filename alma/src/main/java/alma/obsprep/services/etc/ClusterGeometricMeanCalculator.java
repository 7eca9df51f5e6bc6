package alma.obsprep.services.etc;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.util.astro.SkyPoint;
import alma.valuetypes.Angle;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * The mean position of a cluster of sources: the direction of the sum of their unit vectors, so
 * that a cluster across right ascension 0 gets a mean near 0 and not near 180 degrees.
 */
public class ClusterGeometricMeanCalculator {

    public static class UnableToCalculateGeometricMeanException extends Exception {
        private static final long serialVersionUID = 1L;

        UnableToCalculateGeometricMeanException(String message) {
            super(message);
        }
    }

    /** @return the mean position of the goal's targets, in ICRS */
    public SkyCoordinates getGeometricMeanOfCluster(@NonNull ScienceGoal scienceGoal) throws UnableToCalculateGeometricMeanException {
        List<SkyPoint> points = new ArrayList<>();
        for (TargetParameters targetParameters : scienceGoal.getTargetParameters()) {
            // Degrees, with x the right ascension and y the declination, as getMean reads them.
            points.add(targetParameters.getSourceCoordinates().getAbsoluteSkyPointInICRSDeg());
        }
        // An empty goal throws, where an empty list passed to getMeanGeometricCoordinates gives RA
        // 0 and Dec 0.
        if (points.isEmpty()) {
            throw new UnableToCalculateGeometricMeanException("Science goal " + scienceGoal.getName() + " has no targets");
        }
        return getMean(points);
    }

    /** @return the mean position of the points, in ICRS */
    public SkyCoordinates getMeanGeometricCoordinates(@NonNull List<ScienceGoal.SourcePoint> sourcePoints) {
        return getMean(sourcePoints.stream().map(ScienceGoal.SourcePoint::getSkyPoint).toList());
    }

    private static SkyCoordinates getMean(@NonNull List<SkyPoint> points) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (SkyPoint point : points) {
            double ra = Math.toRadians(point.getX());
            double dec = Math.toRadians(point.getY());
            // Adds the point's unit vector; only the direction of the sum is used, so there is no
            // division by the count.
            x += Math.cos(dec) * Math.cos(ra);
            y += Math.cos(dec) * Math.sin(ra);
            z += Math.sin(dec);
        }
        // E.g. RA 359 and 1 deg at Dec 0 give y = 0 and RA 0, where a plain average gives 180.
        double ra = Math.toDegrees(Math.atan2(y, x));
        SkyCoordinates mean = SkyCoordinates.createOffsetCoordinates();
        mean.setType(SkyCoordinates.TYPE_ABSOLUTE);
        // hypot is never negative, so the declination always falls within -90 to 90 deg.
        mean.setCoordinates(Latitude.createLatitude(Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Angle.UNIT_DEG),
                Longitude.createLongitude(ra < 0 ? ra + 360 : ra, Angle.UNIT_DEG));
        return mean;
    }
}
