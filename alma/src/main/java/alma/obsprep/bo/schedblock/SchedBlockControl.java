package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.valuetypes.Time;

/**
 * How a SchedBlock is run: the number of times it is executed.
 */
@SuppressWarnings("serial")
public class SchedBlockControl extends BusinessObject {

    private int executionCount = 1;

    public int getExecutionCount() {
        return executionCount;
    }

    public void setExecutionCount(int executionCount) {
        this.executionCount = executionCount;
    }

    /**
     * The longest one execution of the SB may run: its science time per execution times the
     * nominal ratio of execution to on-source time of its generation schemas.
     */
    public Time calcMaxTime() {
        // The parent must be a SchedBlock with a generation context. A detached control fails with
        // NullPointerException and a differently parented one with ClassCastException.
        SchedBlock sb = (SchedBlock) getParent();
        return SchedBlockExpert.getTotalExecutionTimeForSB(sb, sb.getSbGenerationContext().getSchemaToUseForSBGeneration()).getTime();
    }
}
