package alma.obsprep.util;

/**
 * A span of values of type T, such as a frequency range. No caller asks a range for anything
 * through this type, so it declares no member.
 */
public interface Range<T> {
}
