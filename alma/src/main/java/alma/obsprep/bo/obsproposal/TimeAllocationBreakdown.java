package alma.obsprep.bo.obsproposal;

import alma.hla.runtime.obsprep.bo.BusinessObject;

import java.util.ArrayList;
import java.util.List;

/**
 * How observing time is shared among the executives.
 */
@SuppressWarnings("serial")
public class TimeAllocationBreakdown extends BusinessObject {

    private final List<ExecutiveFraction> executiveFractions = new ArrayList<>();

    /** @return the fraction of the named executive, or null when there is none */
    public ExecutiveFraction getExecutiveFraction(String name) {
        // The name must not be null. When several fractions share a name, the first one added is
        // returned.
        return executiveFractions.stream().filter(f -> name.equals(f.getName())).findFirst().orElse(null);
    }

    public void addExecutiveFraction(ExecutiveFraction executiveFraction) {
        // Duplicate names are not rejected.
        executiveFractions.add(adopt(executiveFraction));
    }

    public void clearExecutiveFraction() {
        // Only empties the list.
        executiveFractions.clear();
    }
}
