package alma.valuetypes;

import java.util.Map;

import lombok.NonNull;

/**
 * A data volume; the default unit is the gigabyte (decimal prefixes).
 */
public class StorageVolume extends ValueWithUnit<StorageVolume> {
    /**
     * Gigabytes per unit, in steps of 1000: 1500 MB times 1e-3 give 1.5 GB.
     */
    private static final Map<String, Double> GIGABYTES = Map.of("B", 1e-9, "kB", 1e-6, "MB", 1e-3, "GB", 1.0, "TB", 1e3);

    StorageVolume(double content, @NonNull String unit) {
        super(content, unit);
    }

    /** @return zero GB */
    public static StorageVolume createStorageVolume() {
        return new StorageVolume(0.0, "GB");
    }

    /** @param unit one of B, kB, MB, GB, TB */
    public static StorageVolume createStorageVolume(double content, @NonNull String unit) {
        return new StorageVolume(content, unit);
    }

    @Override
    double factor(String unit) {
        return lookUp(GIGABYTES, unit);
    }
}
