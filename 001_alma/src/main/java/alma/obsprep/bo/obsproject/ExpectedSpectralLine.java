package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Frequency;

/**
 * A line the science goal expects to see in a spectral window.
 */
@SuppressWarnings("serial")
public class ExpectedSpectralLine extends BusinessObject {

    private Frequency restFrequency;
    private String transition;

    public Frequency getRestFrequency() {
        return restFrequency;
    }

    public String getTransition() {
        return transition;
    }
}
