package alma.obsprep.bo.obsproposal;

import alma.hla.runtime.obsprep.bo.BusinessObject;

/**
 * The observatory's feedback on a proposal: how its time is charged to the executives.
 */
@SuppressWarnings("serial")
public class ProposalFeedback extends BusinessObject {

    /**
     * Final and made with the feedback, so the breakdown is never replaced; only its fractions
     * change.
     */
    private final TimeAllocationBreakdown timeAllocationBreakdown = adopt(new TimeAllocationBreakdown());

    public TimeAllocationBreakdown getTimeAllocationBreakdown() {
        return timeAllocationBreakdown;
    }
}
