package alma.observatorycharacteristics.configuration;

/**
 * The kinds of field source a reference offset is configured for.
 */
public enum ReferencePositionOffset {
    /**
     * Constant names must match the referencePositionType values in the file.
     */
    DEFAULT,
    SINGLE_POINTING,
    SOLAR,
    NON_SIDEREAL
}
