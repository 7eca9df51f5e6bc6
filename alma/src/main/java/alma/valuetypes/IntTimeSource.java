package alma.valuetypes;

import lombok.NonNull;

/**
 * The integration time of a source, a time whose arithmetic keeps this class.
 */
public class IntTimeSource extends Time {

    IntTimeSource(double content, @NonNull String unit) {
        super(content, unit);
    }

    public static IntTimeSource createIntTimeSource(double content, @NonNull String unit) {
        return new IntTimeSource(content, unit);
    }

    /** @return the same duration as a plain Time */
    public Time getTime() {
        // A new Time from the same content and unit; scaling one later leaves the other as it was.
        return Time.createTime(content, unit);
    }
}
