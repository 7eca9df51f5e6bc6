package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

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
}
