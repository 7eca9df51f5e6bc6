package alma.obsprep.services.generator.refactored;

import alma.entity.xmlbinding.obsproject.types.ControlBlockTArrayRequestedType;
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

    /** The array of a requested array type, both named alike. */
    public static RequestedArray valueOf(ControlBlockTArrayRequestedType type) {
        return valueOf(type.name());
    }
}
