package alma.obsprep.ot.editors.sciencegoals;

import alma.hla.runtime.obsprep.util.UnknownEntityException;

/**
 * Both checked exceptions reach the caller, and no text is returned when either is thrown.
 */
public interface ProjectTimeEstimateSummaryInterface {

    /** @return the summary text of the time, data-rate and data-volume estimates of the goals */
    String info() throws UnableToGenerateProjectTimeSummaryException, UnknownEntityException;
}
