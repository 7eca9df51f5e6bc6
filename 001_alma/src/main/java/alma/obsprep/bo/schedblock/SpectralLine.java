package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Frequency;

/**
 * A line attached to one side band of a SchedBlock spectral window.
 */
@SuppressWarnings("serial")
public class SpectralLine extends BusinessObject {

    Frequency restFrequency;
    String transition;
}
