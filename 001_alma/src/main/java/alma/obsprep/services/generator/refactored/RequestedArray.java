package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.enumerations.Array;

/**
 * The array an SB is generated for, with the principal array it observes on.
 */
public enum RequestedArray {
    TWELVE_M(Array.ARRAY_12M),
    SEVEN_M(Array.ARRAY_7M),
    TP(Array.ARRAY_TP);

    private final Array array;

    RequestedArray(Array array) {
        this.array = array;
    }

    public Array getArray() {
        return array;
    }
}
