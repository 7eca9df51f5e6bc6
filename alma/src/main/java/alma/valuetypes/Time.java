package alma.valuetypes;

import java.util.Map;

import lombok.NonNull;

/**
 * A duration; the default unit is the second.
 */
public class Time extends ValueWithUnit<Time> {
    public static final String UNIT_MS = "ms";
    public static final String UNIT_S = "s";
    public static final String UNIT_MIN = "min";
    public static final String UNIT_H = "h";

    /**
     * Seconds per unit: 1.5 h times 3600 give 5400 s.
     */
    private static final Map<String, Double> SECONDS = Map.of(UNIT_MS, 1e-3, UNIT_S, 1.0, UNIT_MIN, 60.0, UNIT_H, 3600.0);

    Time(double content, @NonNull String unit) {
        super(content, unit);
    }

    /** @return zero seconds */
    public static Time createTime() {
        return new Time(0.0, UNIT_S);
    }

    public static Time createTime(double content, @NonNull String unit) {
        return new Time(content, unit);
    }

    public static Time createTimeSec(double seconds) {
        return new Time(seconds, UNIT_S);
    }

    @Override
    double factor(String unit) {
        return lookUp(SECONDS, unit);
    }

    public double getSecs() {
        return getContentInDefaultUnits();
    }

    /**
     * @param inPlace true to scale this value and return it, false to return a scaled copy
     */
    public Time multiply(double factor, boolean inPlace) {
        if (!inPlace) {
            return multiply(factor);
        }
        // Changes this object for every holder of it; the unit stays, so 2 min times 1.5 give 3
        // min.
        content *= factor;
        return this;
    }

    /**
     * Expresses this time, in place, in the largest unit of h, min and s that keeps the content at
     * least one (ms below one second): 5400 s become 1.5 h, 90 s become 1.5 min.
     */
    public Time convertToFriendlyUnit() {
        // The unit is picked by magnitude, so -5400 s become -1.5 h.
        double secs = Math.abs(getSecs());
        // Zero stays in seconds; 0.25 s become 250 ms.
        convertToUnit(secs >= 3600.0 ? UNIT_H : secs >= 60.0 ? UNIT_MIN : secs >= 1.0 || secs == 0.0 ? UNIT_S : UNIT_MS);
        return this;
    }
}
