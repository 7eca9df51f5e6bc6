package alma.obsprep.bo.schedblock;

/**
 * A closed span of numbers, such as an hour-angle or angular-resolution range.
 */
@SuppressWarnings("serial")
public record Range(double low, double high) implements alma.obsprep.util.Range<Double>, java.io.Serializable {
}
