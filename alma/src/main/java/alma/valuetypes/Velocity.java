package alma.valuetypes;

import java.util.Map;

import lombok.NonNull;

/**
 * A source velocity along the line of sight, positive when receding; the default unit is m/s.
 */
public class Velocity extends ValueWithUnit<Velocity> {
    public static final String UNIT_KM_PER_S = "km/s";

    /** Speed of light in vacuum, m/s (exact by the SI definition of the metre). */
    static final double SPEED_OF_LIGHT = 299_792_458.0;

    /**
     * Unit names must match these keys exactly. Any other spelling is rejected by lookUp.
     */
    private static final Map<String, Double> METRES_PER_SECOND = Map.of("m/s", 1.0, UNIT_KM_PER_S, 1e3);

    Velocity(double content, @NonNull String unit) {
        super(content, unit);
    }

    public static Velocity createVelocity(double content, @NonNull String unit) {
        return new Velocity(content, unit);
    }

    @Override
    double factor(String unit) {
        return lookUp(METRES_PER_SECOND, unit);
    }

    /**
     * Doppler-shifts a rest frequency to the frequency observed from a source at this velocity,
     * by the relativistic formula f = f0 * sqrt((1 - v/c) / (1 + v/c)): 100 GHz at +3000 km/s gives
     * about 99.004 GHz. The result is a new frequency in the unit of the given one.
     */
    public Frequency reverseShift(@NonNull Frequency restFrequency) {
        // A positive beta gives a factor below 1, so a receding source is seen lower. At beta = 1
        // the result is 0, beyond it NaN, and at beta = -1 the division gives infinity.
        double beta = getContentInDefaultUnits() / SPEED_OF_LIGHT;
        return restFrequency.multiply(Math.sqrt((1.0 - beta) / (1.0 + beta)));
    }
}
