package alma.valuetypes;

import java.io.Serializable;

import alma.obsprep.util.astro.SkyPoint;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * A position on the sky, or an offset from one, in a coordinate system. Offsets are tangent-plane
 * (gnomonic) coordinates about the position they are taken from.
 */
public class SkyCoordinates implements Serializable {
    public static final String SYSTEM_ICRS = "ICRS";
    public static final String SYSTEM_HORIZON = "horizon";
    private static final String SYSTEM_J2000 = "J2000";
    public static final String TYPE_ABSOLUTE = "absolute";
    public static final String TYPE_OFFSET = "offset";

    /*
     * Frame bias from the ICRS to the mean equator and equinox of J2000, to first order in its
     * small angles: da0 = -14.6 mas, xi0 = -16.617 mas, eta0 = -6.8192 mas (IERS Conventions 2010,
     * section 5.5.1).
     */
    private static final double MAS = Math.toRadians(1.0 / 3.6e6);
    /**
     * Rows give J2000 components from ICRS ones; to first order the transpose is the inverse,
     * which inSystem uses for J2000 to ICRS.
     */
    private static final double[][] ICRS_TO_J2000 = {
            {1.0, -14.6 * MAS, 16.617 * MAS},
            {14.6 * MAS, 1.0, 6.8192 * MAS},
            {-16.617 * MAS, -6.8192 * MAS, 1.0}};

    @Getter
    @Setter
    private Longitude longitude = Longitude.createLongitude(0.0, Angle.UNIT_ARCSEC);
    @Getter
    @Setter
    private Latitude latitude = Latitude.createLatitude(0.0, Angle.UNIT_ARCSEC);
    @Setter
    private String system;
    @Setter
    private String type;

    /**
     * Only offsets come from the factory; other instances come from copies and conversions.
     */
    private SkyCoordinates(String type, String system) {
        this.type = type;
        this.system = system;
    }

    /** @return a zero offset in ICRS */
    public static SkyCoordinates createOffsetCoordinates() {
        return new SkyCoordinates(TYPE_OFFSET, SYSTEM_ICRS);
    }

    public void setCoordinates(@NonNull Latitude latitude, @NonNull Longitude longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean isAbsoluteCoordinates() {
        return TYPE_ABSOLUTE.equals(type);
    }

    public boolean isOffsetCoordinates() {
        return TYPE_OFFSET.equals(type);
    }

    public SkyCoordinates deepCopy() {
        SkyCoordinates copy = new SkyCoordinates(type, system);
        copy.setCoordinates((Latitude) latitude.deepCopy(), (Longitude) longitude.deepCopy());
        return copy;
    }

    /**
     * @param centre the absolute position this offset is taken from
     * @return a new absolute position in the system of the centre, or a copy of this if it is
     * absolute already
     */
    public SkyCoordinates getAbsoluteCoordinates(@NonNull SkyCoordinates centre) {
        if (!isOffsetCoordinates()) {
            return deepCopy();
        }
        // Offsets are read as tangent-plane xi and eta; arcsec content becomes radians by way of
        // degrees.
        double xi = Math.toRadians(longitude.getDegs());
        double eta = Math.toRadians(latitude.getDegs());
        // absolute() throws when the centre is itself an offset.
        double dec0 = Math.toRadians(centre.absolute().latitude.getDegs());
        // Inverse gnomonic projection; a zero offset gives d = cos dec0, so the result is the
        // centre itself.
        double d = Math.cos(dec0) - eta * Math.sin(dec0);
        // The copy keeps the type and system of the centre.
        SkyCoordinates position = centre.deepCopy();
        // setDegrees wraps the longitude, so an offset east of a centre near 360 degrees lands
        // just above 0.
        position.setDegrees(centre.longitude.getDegs() + Math.toDegrees(Math.atan2(xi, d)),
                Math.toDegrees(Math.atan2(Math.sin(dec0) + eta * Math.cos(dec0), Math.hypot(xi, d))));
        return position;
    }

    /**
     * @param centre the absolute position to take the offset from
     * @return a new offset of this position from the centre, in arcsec in the system of the centre,
     * or a copy of this if it is an offset already
     */
    public SkyCoordinates getOffsetCoordinates(@NonNull SkyCoordinates centre) {
        if (isOffsetCoordinates()) {
            return deepCopy();
        }
        // Both positions must be in one system before they are differenced.
        SkyCoordinates position = inSystem(centre.absolute().system);
        double ra = Math.toRadians(position.longitude.getDegs() - centre.longitude.getDegs());
        double dec = Math.toRadians(position.latitude.getDegs());
        double dec0 = Math.toRadians(centre.latitude.getDegs());
        // Cosine of the angular distance from the centre; 90 degrees away it is zero and xi and
        // eta have no finite value.
        double cosDistance = Math.sin(dec0) * Math.sin(dec) + Math.cos(dec0) * Math.cos(dec) * Math.cos(ra);
        double xi = Math.cos(dec) * Math.sin(ra) / cosDistance;
        // A point 1 arcsec north of the centre on its meridian gives xi 0 and eta tan(1 arcsec),
        // about 1 arcsec.
        double eta = (Math.cos(dec0) * Math.sin(dec) - Math.sin(dec0) * Math.cos(dec) * Math.cos(ra)) / cosDistance;
        SkyCoordinates offset = new SkyCoordinates(TYPE_OFFSET, centre.system);
        // Degrees times 3600 give arcsec.
        offset.setCoordinates(Latitude.createLatitude(Math.toDegrees(eta) * 3600.0, Angle.UNIT_ARCSEC),
                Longitude.createLongitude(Math.toDegrees(xi) * 3600.0, Angle.UNIT_ARCSEC));
        return offset;
    }

    /** @return this absolute position in ICRS, x the right ascension and y the declination in degrees */
    public SkyPoint getAbsoluteSkyPointInICRSDeg() {
        // absolute() throws for an offset before any conversion runs.
        SkyCoordinates icrs = absolute().getICRSSkyCoordinates();
        return new SkyPoint(icrs.longitude.getDegs(), icrs.latitude.getDegs());
    }

    public SkyCoordinates getICRSSkyCoordinates() {
        return inSystem(SYSTEM_ICRS);
    }

    public SkyCoordinates getJ2000SkyCoordinates() {
        return inSystem(SYSTEM_J2000);
    }

    private SkyCoordinates absolute() {
        if (isOffsetCoordinates()) {
            throw new IllegalStateException("Not an absolute position: " + this);
        }
        return this;
    }

    /**
     * @return a copy of this in the given system. The frame bias between ICRS and J2000 is a rotation
     * of some 20 mas, so an offset keeps its values to better than one part in 10^7.
     */
    private SkyCoordinates inSystem(String target) {
        // Always a new object, even when nothing changes, so callers may edit the result.
        SkyCoordinates copy = deepCopy();
        copy.system = target;
        // && binds tighter than ||: either the same system, or a non-horizon offset, which is only
        // relabelled.
        if (target.equals(system) || isOffsetCoordinates() && !SYSTEM_HORIZON.equals(system)) {
            return copy;
        }
        if (SYSTEM_HORIZON.equals(system) || SYSTEM_HORIZON.equals(target)) {
            throw new IllegalStateException("Horizon coordinates need a time and a site to convert: " + this);
        }
        // Only the target picks the direction: J2000 gets the matrix, any other target its
        // transpose.
        boolean toJ2000 = SYSTEM_J2000.equals(target);
        double ra = Math.toRadians(longitude.getDegs());
        double dec = Math.toRadians(latitude.getDegs());
        // Unit vector of the position, x towards right ascension 0 and z towards the pole.
        double[] v = {Math.cos(dec) * Math.cos(ra), Math.cos(dec) * Math.sin(ra), Math.sin(dec)};
        double[] w = new double[3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                w[i] += (toJ2000 ? ICRS_TO_J2000[i][j] : ICRS_TO_J2000[j][i]) * v[j];
            }
        }
        // atan2 gives the longitude in (-180, 180], which setDegrees brings within 0 and 360.
        copy.setDegrees(Math.toDegrees(Math.atan2(w[1], w[0])), Math.toDegrees(Math.atan2(w[2], Math.hypot(w[0], w[1]))));
        return copy;
    }

    /** Sets an absolute position, the longitude brought within 0 and 360 degrees. */
    private void setDegrees(double longitudeDegs, double latitudeDegs) {
        // Java's % keeps the sign of the dividend: -10 stays -10 and becomes 350; 725 gives 5.
        double lon = longitudeDegs % 360.0;
        setCoordinates(Latitude.createLatitude(latitudeDegs, Angle.UNIT_DEG),
                Longitude.createLongitude(lon < 0.0 ? lon + 360.0 : lon, Angle.UNIT_DEG));
    }

    @Override
    public String toString() {
        return system + " " + type + " (" + longitude + ", " + latitude + ")";
    }
}
