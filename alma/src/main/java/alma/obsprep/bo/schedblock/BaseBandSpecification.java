package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Frequency;

/**
 * Where a base band is tuned: its name (BB_1 to BB_4) and the sky frequency at its centre.
 */
@SuppressWarnings("serial")
public class BaseBandSpecification extends BusinessObject {

    private String baseBandName;
    /**
     * A sky frequency, unlike the intermediate frequencies of the spectral windows. Both fields
     * are null until set.
     */
    private Frequency centerFrequency;

    public String getBaseBandName() {
        return baseBandName;
    }

    public void setBaseBandName(String baseBandName) {
        this.baseBandName = baseBandName;
    }

    public Frequency getCenterFrequency() {
        return centerFrequency;
    }

    public void setCenterFrequency(Frequency centerFrequency) {
        this.centerFrequency = centerFrequency;
    }
}
