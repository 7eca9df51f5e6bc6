package alma.obsprep.util;

import alma.obsprep.guiutil.mvc.InvalidCoordException;

/**
 * Sexagesimal sky coordinates to decimal degrees.
 */
public final class Convert4dp {

    private Convert4dp() {
    }

    /**
     * @param ra right ascension as HH:MM:SS.s
     * @return the right ascension in degrees, 0 to 360
     * @throws NumberFormatException if a field is not a number
     * @throws InvalidCoordException if the text has not three fields or a field is out of range
     */
    public static double HHMMSSToDeg(String ra) throws InvalidCoordException {
        String[] fields = split(ra);
        int hours = Integer.parseInt(fields[0]);
        if (hours < 0 || hours > 23) {
            throw new InvalidCoordException("Hours out of range in " + ra);
        }
        // Fifteen degrees per hour: 12:30:00 gives 15 * 12.5 = 187.5; hours up to 23 and minutes
        // below 60 keep the result under 360.
        return 15.0 * (hours + minutesAndSeconds(fields, ra) / 60.0);
    }

    /**
     * @param dec declination as [+-]DD:MM:SS.s
     * @return the declination in degrees, -90 to 90
     * @throws NumberFormatException if a field is not a number
     * @throws InvalidCoordException if the text has not three fields or a field is out of range
     */
    public static double DDMMSSToDeg(String dec) throws InvalidCoordException {
        String[] fields = split(dec);
        // The sign is read from the text, as -00:30:00 has zero degrees
        boolean negative = fields[0].startsWith("-");
        // The sign is applied once at the end, so the degree field counts here only as a
        // magnitude.
        int degrees = Math.abs(Integer.parseInt(fields[0]));
        double value = degrees + minutesAndSeconds(fields, dec) / 60.0;
        // Exactly 90:00:00 passes; 90:00:00.1 or 91:00:00 is rejected.
        if (value > 90.0) {
            throw new InvalidCoordException("Declination beyond 90 degrees: " + dec);
        }
        return negative ? -value : value;
    }

    private static String[] split(String text) throws InvalidCoordException {
        // Null text gives no fields and so the same exception as malformed text; blanks around the
        // text are ignored.
        String[] fields = text == null ? new String[0] : text.trim().split(":");
        if (fields.length != 3) {
            throw new InvalidCoordException("Expected three fields separated by ':' in " + text);
        }
        return fields;
    }

    /** @return the minutes and seconds fields in minutes */
    private static double minutesAndSeconds(String[] fields, String text) throws InvalidCoordException {
        int minutes = Integer.parseInt(fields[1]);
        double seconds = Double.parseDouble(fields[2]);
        // The negated test also rejects NaN seconds, which parseDouble accepts.
        if (minutes < 0 || minutes > 59 || !(seconds >= 0.0 && seconds < 60.0)) {
            throw new InvalidCoordException("Minutes or seconds out of range in " + text);
        }
        return minutes + seconds / 60.0;
    }
}
