package alma.obsprep.bo.schedblock;

/**
 * The science side of a differential-gain calibration: each scan switches internally between
 * the science and the reference set-up this many times.
 */
@SuppressWarnings("serial")
public class DGCScienceCalParameters extends CalibratorParameters {

    /**
     * Zero until set; the common integration and cycle times apply as well.
     */
    private int internalCycleCount;

    public int getInternalCycleCount() {
        return internalCycleCount;
    }

    public void setInternalCycleCount(int internalCycleCount) {
        this.internalCycleCount = internalCycleCount;
    }
}
