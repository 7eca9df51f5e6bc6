package alma.obsprep.services.experts;

import alma.valuetypes.Angle;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;

import java.awt.geom.Point2D;

/**
 * A straight line between two offset positions (x the longitude, y the latitude offset, in
 * arcsec), with its length.
 */
public class Line {

    private final double length;
    private final Point2D.Double start;
    private final Point2D.Double end;

    /**
     * The length is stored as given and is not worked out from the two points.
     */
    public Line(double length, Point2D.Double start, Point2D.Double end) {
        this.length = length;
        this.start = start;
        this.end = end;
    }

    public double getLength() {
        return length;
    }

    /**
     * @return the direction of the line from the longitude axis in degrees, within [0, 180) as the
     * rotation angle of a bounding rectangle
     */
    public double getAngleOfLine() {
        double angle = Math.toDegrees(Math.atan2(end.y - start.y, end.x - start.x));
        // atan2 gives (-180, 180]. Adding 180 and taking the remainder folds this into [0, 180),
        // because a line and its reverse give the same rectangle. For example, -45 becomes (-45 +
        // 180) % 180 = 135.
        return ((angle % 180.0) + 180.0) % 180.0;
    }

    /** @return the midpoint of the line, as an offset */
    public SkyCoordinates getRectangleCentre() {
        // The centre is an offset, so callers make it absolute against a field centre.
        SkyCoordinates centre = SkyCoordinates.createOffsetCoordinates();
        centre.setCoordinates(Latitude.createLatitude((start.y + end.y) / 2.0, Angle.UNIT_ARCSEC),
                Longitude.createLongitude((start.x + end.x) / 2.0, Angle.UNIT_ARCSEC));
        return centre;
    }
}
