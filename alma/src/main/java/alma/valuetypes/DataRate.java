package alma.valuetypes;

import java.util.Map;

import lombok.NonNull;

/**
 * A data rate; the default unit is the megabyte per second (decimal prefixes).
 */
public class DataRate extends ValueWithUnit<DataRate> {
    /**
     * Megabytes per second per unit, in steps of 1000: 500 kB/s times 1e-3 give 0.5 MB/s.
     */
    private static final Map<String, Double> MEGABYTES_PER_SECOND = Map.of("B/s", 1e-6, "kB/s", 1e-3, "MB/s", 1.0, "GB/s", 1e3);

    DataRate(double content, @NonNull String unit) {
        super(content, unit);
    }

    /** @return zero MB/s */
    public static DataRate createDataRate() {
        return new DataRate(0.0, "MB/s");
    }

    /** @param unit one of B/s, kB/s, MB/s, GB/s */
    public static DataRate createDataRate(double content, @NonNull String unit) {
        return new DataRate(content, unit);
    }

    @Override
    double factor(String unit) {
        return lookUp(MEGABYTES_PER_SECOND, unit);
    }
}
