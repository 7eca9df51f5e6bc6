package alma.valuetypes;

import alma.obsprep.guiutil.mvc.InvalidCoordException;

import lombok.NonNull;

/**
 * The latitude of a sky position (declination in equatorial systems) or of an offset.
 */
public class Latitude extends Angle {

    Latitude(double content, @NonNull String unit) {
        super(content, unit);
    }

    public static Latitude createLatitude(double content, @NonNull String unit) {
        return new Latitude(content, unit);
    }

    /**
     * @return the latitude as +DD:MM:SS.ss: -30.5 degrees give -30:30:00.00
     * @throws InvalidCoordException beyond 90 degrees either side
     */
    public String toDDMMSS() throws InvalidCoordException {
        double degs = getDegs();
        // The negated test also rejects NaN; exactly plus or minus 90 passes.
        if (!(Math.abs(degs) <= 90.0)) {
            throw new InvalidCoordException("Latitude " + degs + " deg is beyond 90 deg");
        }
        // Degrees take the leading field, split into 60 minutes of 60 seconds; zero and north get
        // "+".
        return sexagesimal(degs, "+", 2);
    }
}
