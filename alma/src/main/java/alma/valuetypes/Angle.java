/*
 * Angles are converted between units through a table of degrees per unit, which factor hands to
 * ValueWithUnit. sexagesimal formats a value as sign, hours or degrees, minutes and seconds.
 */
package alma.valuetypes;

import java.util.Map;

import lombok.NonNull;

/**
 * An angle; the default unit is the degree.
 */
public class Angle extends ValueWithUnit<Angle> {
    public static final String UNIT_DEG = "deg";
    public static final String UNIT_ARCMIN = "arcmin";
    public static final String UNIT_ARCSEC = "arcsec";
    public static final String UNIT_MAS = "mas";
    public static final String UNIT_RAD = "rad";

    /**
     * Each entry is the number of degrees in one unit, so one radian counts as about 57.2958
     * degrees.
     */
    private static final Map<String, Double> DEGREES = Map.of(UNIT_DEG, 1.0, UNIT_ARCMIN, 1.0 / 60.0,
            UNIT_ARCSEC, 1.0 / 3600.0, UNIT_MAS, 1.0 / 3.6e6, UNIT_RAD, 180.0 / Math.PI);

    Angle(double content, @NonNull String unit) {
        super(content, unit);
    }

    /** @return zero degrees */
    public static Angle createAngle() {
        return new Angle(0.0, UNIT_DEG);
    }

    public static Angle createAngle(double content, @NonNull String unit) {
        return new Angle(content, unit);
    }

    public static Angle createAngleDegs(double degrees) {
        return new Angle(degrees, UNIT_DEG);
    }

    @Override
    double factor(String unit) {
        return lookUp(DEGREES, unit);
    }

    public double getDegs() {
        return getContentInDefaultUnits();
    }

    public double getArcmin() {
        return getContentInUnits(UNIT_ARCMIN);
    }

    /**
     * @return the value as [sign]HH:MM:SS with the given decimals of seconds, rounded, so that
     * 1.99999 h gives 02:00:00.000 with three decimals
     */
    static String sexagesimal(double value, String plusSign, int decimals) {
        long scale = Math.round(Math.pow(10, decimals));
        // Rounding the whole value in units of the last decimal lets a carry pass into minutes and
        // hours. With -0.5 and one decimal, the scale is 10 and units is 18000, giving seconds =
        // 1800 and the text -00:30:00.0.
        long units = Math.round(Math.abs(value) * 3600.0 * scale);
        long seconds = units / scale;
        return String.format("%s%02d:%02d:%02d.%0" + decimals + "d", value < 0 ? "-" : plusSign,
                seconds / 3600, seconds / 60 % 60, seconds % 60, units % scale);
    }
}
