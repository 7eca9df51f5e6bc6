/*
 * Holds a flux density and converts it through a factor to janskys, so 5 mJy count as 0.005 Jy
 * when values are compared, summed or converted.
 */
package alma.valuetypes;

import java.util.Map;

import lombok.NonNull;

/**
 * A flux density sensitivity; the default unit is the jansky.
 */
public class Sensitivity extends ValueWithUnit<Sensitivity> {
    public static final String UNIT_MJY = "mJy";

    /**
     * Any unit other than Jy and mJy makes lookUp throw IllegalArgumentException.
     */
    private static final Map<String, Double> JANSKY = Map.of("Jy", 1.0, UNIT_MJY, 1e-3);

    Sensitivity(double content, @NonNull String unit) {
        super(content, unit);
    }

    /** @return zero mJy */
    public static Sensitivity createSensitivity() {
        return new Sensitivity(0.0, UNIT_MJY);
    }

    public static Sensitivity createSensitivity(double content, @NonNull String unit) {
        return new Sensitivity(content, unit);
    }

    @Override
    double factor(String unit) {
        return lookUp(JANSKY, unit);
    }
}
