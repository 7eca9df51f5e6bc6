/*
 * Frequencies are converted between hertz, megahertz and gigahertz through a table of hertz per
 * unit, which factor hands to ValueWithUnit. The value can also be read as a wavelength.
 */
package alma.valuetypes;

import java.util.Map;

import lombok.NonNull;

/**
 * A frequency; the default unit is the hertz.
 */
public class Frequency extends ValueWithUnit<Frequency> {
    public static final String UNIT_HZ = "Hz";
    public static final String UNIT_GHZ = "GHz";
    private static final String UNIT_MHZ = "MHz";

    /**
     * Each entry is the number of hertz in one unit. UNIT_MHZ is private, so other code reaches
     * megahertz only through createFrequencyMHZ and getContentInMHz.
     */
    private static final Map<String, Double> HERTZ = Map.of(UNIT_HZ, 1.0, UNIT_MHZ, 1e6, UNIT_GHZ, 1e9);

    Frequency(double content, @NonNull String unit) {
        super(content, unit);
    }

    public static Frequency createFrequency(double content, @NonNull String unit) {
        return new Frequency(content, unit);
    }

    public static Frequency createFrequencyGHZ(double gigahertz) {
        return new Frequency(gigahertz, UNIT_GHZ);
    }

    public static Frequency createFrequencyMHZ(double megahertz) {
        return new Frequency(megahertz, UNIT_MHZ);
    }

    @Override
    double factor(String unit) {
        return lookUp(HERTZ, unit);
    }

    public double getContentInGHz() {
        return getContentInUnits(UNIT_GHZ);
    }

    public double getContentInMHz() {
        return getContentInUnits(UNIT_MHZ);
    }

    /** @return the wavelength in vacuum in metres: about 0.003 m at 100 GHz */
    public double getWavelengthM() {
        // The speed of light is divided by the content in hertz, not by the stored number, so 100
        // GHz and 100000 MHz give the same wavelength. A zero frequency gives infinity under
        // double division.
        return Velocity.SPEED_OF_LIGHT / getContentInDefaultUnits();
    }
}
