package alma.obsprep.bo.obsproposal;

import alma.hla.runtime.obsprep.bo.BusinessObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The share of observing time charged to one of the observatory's executives.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class ExecutiveFraction extends BusinessObject {

    /** The partner executives: North America, Europe, East Asia, and Chile as host country. */
    private static final List<String> KNOWN_NAMES = List.of("NA", "EU", "EA", "CL");

    private String name;
    private double fraction;

    /**
     * The list comes from List.of, so callers cannot modify it.
     */
    public static List<String> getKnownNameList() {
        return KNOWN_NAMES;
    }

    public ExecutiveFraction deepCopy() {
        // The copy has no parent. Only the name and fraction are carried over.
        ExecutiveFraction copy = new ExecutiveFraction();
        copy.name = name;
        copy.fraction = fraction;
        return copy;
    }
}
