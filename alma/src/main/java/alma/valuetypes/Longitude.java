package alma.valuetypes;

import alma.obsprep.guiutil.mvc.OutOfRangeException;

import lombok.NonNull;

/**
 * The longitude of a sky position (right ascension in equatorial systems) or of an offset.
 */
public class Longitude extends Angle {

    Longitude(double content, @NonNull String unit) {
        super(content, unit);
    }

    public static Longitude createLongitude(double content, @NonNull String unit) {
        return new Longitude(content, unit);
    }

    /**
     * @return the longitude in hours as HH:MM:SS.sss: 180 degrees give 12:00:00.000
     * @throws OutOfRangeException unless the longitude lies within 0 and 360 degrees
     */
    public String toHHMMSS() throws OutOfRangeException {
        double degs = getDegs();
        // Negative values, 360 itself and NaN are rejected.
        if (!(degs >= 0.0 && degs < 360.0)) {
            throw new OutOfRangeException("Longitude " + degs + " deg is not within 0 and 360 deg");
        }
        // Fifteen degrees per hour: 187.5 degrees give 12.5 h, printed 12:30:00.000 with no sign.
        return sexagesimal(degs / 15.0, "", 3);
    }
}
