package alma.entity.xmlbinding.obsproject.types;

/**
 * The kinds of timing constraint a science goal's performance parameters can carry; toString gives
 * the value stored in PerformanceParameters.getTimingConstraintsType().
 */
public enum PerformanceParametersTTimingConstraintsTypeType {
    MULTIPLEVISITS("multiple visits"),
    CONTINUOUSMONITORING("continuous monitoring");

    /**
     * toString returns this text, not the constant name, so valueOf cannot turn a stored value
     * back into a constant.
     */
    private final String value;

    PerformanceParametersTTimingConstraintsTypeType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
