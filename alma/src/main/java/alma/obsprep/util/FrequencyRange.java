package alma.obsprep.util;

import alma.valuetypes.Frequency;

import lombok.NonNull;

/**
 * A closed frequency interval, kept as two numbers in Hz so that building and testing ranges
 * inside loops creates no value objects.
 */
public final class FrequencyRange implements Range<Frequency> {
    /**
     * Both ends are in Hz; a negative width leaves lowHz above highHz, and such a range contains
     * nothing.
     */
    private final double lowHz;
    private final double highHz;

    private FrequencyRange(double lowHz, double highHz) {
        this.lowHz = lowHz;
        this.highHz = highHz;
    }

    /**
     * @return the range of the given width centred on centre: 100 GHz and 2 GHz give 99 to 101 GHz
     */
    public static FrequencyRange fastCentredOn(@NonNull Frequency centre, @NonNull Frequency width) {
        double centreHz = centre.getContentInUnits(Frequency.UNIT_HZ);
        double halfWidthHz = width.getContentInUnits(Frequency.UNIT_HZ) / 2.0;
        return new FrequencyRange(centreHz - halfWidthHz, centreHz + halfWidthHz);
    }

    /** @return whether the frequency lies in the range, both ends included */
    public boolean contains(@NonNull Frequency frequency) {
        double hz = frequency.getContentInUnits(Frequency.UNIT_HZ);
        return hz >= lowHz && hz <= highHz;
    }

    /** @return whether the other range lies wholly in this one */
    public boolean contains(@NonNull FrequencyRange other) {
        // Equal ranges contain each other.
        return other.lowHz >= lowHz && other.highHz <= highHz;
    }

    @Override
    public String toString() {
        // %g prints six significant digits: 99 to 101 GHz show as [99.0000, 101.000] GHz.
        return String.format("[%g, %g] GHz", lowHz / 1e9, highHz / 1e9);
    }
}
