package alma.obsprep.services.generator.refactored;

import alma.entity.xmlbinding.obsproject.types.ControlBlockTArrayRequestedType;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.valuetypes.UserSensitivity;

/**
 * The array an SB is generated for, with the principal array it observes on.
 */
public enum RequestedArray {
    /**
     * Constant names must match the ControlBlockTArrayRequestedType names, since valueOf(type)
     * maps one to the other by name.
     */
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

    /** @return the sensitivity the user asks of this array: for the 12 m array, at the finest resolution */
    public UserSensitivity getAskedSensitivity(PerformanceParameters performance) throws InvalidObsProgramParametersException {
        // The switch expression has no default, so a new constant does not compile until it gets
        // its own case.
        return switch (this) {
            case TWELVE_M -> performance.getSensitivityForFinestAR();
            case SEVEN_M -> performance.getDesiredACASensitivity();
            case TP -> performance.getDesiredTPSensitivity();
        };
    }

    /** The array of a requested array type, both named alike. */
    public static RequestedArray valueOf(ControlBlockTArrayRequestedType type) {
        // Enum.valueOf throws IllegalArgumentException when no constant has the type's name.
        return valueOf(type.name());
    }
}
