package alma.observatorycharacteristics.configuration;

/**
 * Solar-system objects a non-sidereal reference offset can be configured for.
 */
public enum NonSiderealObjectType {
    /**
     * Names must match the file attributes and the upper-cased names accepted by
     * mapSiderealObject.
     */
    SUN,
    MOON,
    MERCURY,
    VENUS,
    MARS,
    JUPITER,
    SATURN,
    URANUS,
    NEPTUNE
}
