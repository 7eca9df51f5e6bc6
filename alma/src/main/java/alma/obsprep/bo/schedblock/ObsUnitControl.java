package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Time;

import lombok.Getter;
import lombok.Setter;

/**
 * What an SB asks of the observatory: the array and the time estimates of its executions.
 */
@SuppressWarnings("serial")
public class ObsUnitControl extends BusinessObject {

    /** A ControlBlockTArrayRequestedType name. */
    @Getter
    @Setter
    private String arrayRequested;
    /**
     * The reference is fixed and starts at zero seconds; only a getter exists.
     */
    @Getter
    private final Time estimatedExecutionTime = Time.createTimeSec(0);
    /**
     * Set-only here; null until set.
     */
    @Setter
    private Time maximumTime;
}
