package alma.obsprep.services.etc;

import lombok.Setter;

/**
 * The atmospheric calibrations of one SB execution, and how many executions they are taken for.
 */
public class AtmCalsForSB {
    private long atmCalsPerExecution;
    @Setter
    private int sbExecutionCount = 1;

    public void add(long atmCals) {
        atmCalsPerExecution += atmCals;
    }

    long getTotalNumberOfAtmCals() {
        // E.g. 4 calibrations per execution and 3 executions give 12.
        return atmCalsPerExecution * sbExecutionCount;
    }
}
