package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.enumerations.Array;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.UserAngle;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * A rectangular field on the sky: its side along the longitude ("long") and along the latitude
 * ("short"), its rotation and centre, and the corners of the total-power field that bounds the
 * pointings of a target, as offsets from the target.
 */
@SuppressWarnings("serial")
public class Rectangle extends BusinessObject {

    public static class UnableToDetermineCentralCoordinateException extends Exception {
        public UnableToDetermineCentralCoordinateException(String message) {
            super(message);
        }
    }

    private Angle longSide = Angle.createAngle();
    private Angle shortSide = Angle.createAngle();
    /** The angle of the long side from the longitude axis. */
    @Getter
    @Setter
    private Angle rotationAngle = Angle.createAngle();
    @Getter
    @Setter
    private SkyCoordinates centre;
    /** The spacing of the pointings that cover the rectangle, for the array that observes them. */
    @Getter
    @Setter
    private UserAngle spacing;
    @Setter
    private Array array;
    /** The frequency a spacing in fractions of the main beam is taken at. */
    @Getter
    @Setter
    private Frequency referenceFrequency;
    @Setter
    private TargetParameters targetParameters;
    /** The corners of the total-power field, longitude and latitude offsets. */
    private final List<Angle[]> tpVertices = new ArrayList<>();

    public static Rectangle createRectangle() {
        return new Rectangle();
    }

    /**
     * Null is rejected. Nothing keeps the long side at least as long as the short one.
     */
    public void setLong(@NonNull Angle length) {
        longSide = length;
    }

    public void setShort(@NonNull Angle length) {
        shortSide = length;
    }

    public Angle getLong() {
        return longSide;
    }

    public Angle getShort() {
        return shortSide;
    }

    /**
     * These are the same fields as getLong and getShort: long runs along longitude, short along
     * latitude.
     */
    public Angle getLongitudeLength() {
        return longSide;
    }

    public Angle getLatitudeLength() {
        return shortSide;
    }

    /**
     * Clear the corners before adding new ones, or the centre averages old and new corners
     * together.
     */
    public void clearTPVertices() {
        tpVertices.clear();
    }

    public void addTPVertex(@NonNull Angle longitude, @NonNull Angle latitude) {
        // Each pair is stored as longitude then latitude; the centre calculation reads them by
        // that position.
        tpVertices.add(new Angle[] {longitude, latitude});
    }

    /**
     * @return the mean of the total-power corners, as an offset
     * @throws UnableToDetermineCentralCoordinateException when no corner has been added
     */
    public SkyCoordinates getTPRectangleCentralCoordinate() throws UnableToDetermineCentralCoordinateException {
        if (tpVertices.isEmpty()) {
            throw new UnableToDetermineCentralCoordinateException("The rectangle has no total-power vertices");
        }
        // A plain mean of the corner offsets in arcsec, so orElseThrow cannot fire after the empty
        // check. Corners (±30, ±20) give (0, 0).
        double longitude = tpVertices.stream().mapToDouble(v -> v[0].getContentInUnits(Angle.UNIT_ARCSEC)).average().orElseThrow();
        double latitude = tpVertices.stream().mapToDouble(v -> v[1].getContentInUnits(Angle.UNIT_ARCSEC)).average().orElseThrow();
        SkyCoordinates offset = SkyCoordinates.createOffsetCoordinates();
        // setCoordinates takes latitude first, the reverse of the vertex order.
        offset.setCoordinates(Latitude.createLatitude(latitude, Angle.UNIT_ARCSEC), Longitude.createLongitude(longitude, Angle.UNIT_ARCSEC));
        return offset;
    }
}
