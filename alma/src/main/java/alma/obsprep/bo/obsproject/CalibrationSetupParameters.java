package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;

/**
 * How the calibration of a science goal is chosen: by the observatory's standard strategy
 * ("system") or by the user.
 */
@SuppressWarnings("serial")
public class CalibrationSetupParameters extends BusinessObject {
    public static final String SELECTION_SYSTEM = "system";
    public static final String SELECTION_USER = "user";

    /** The DGC strategies that can be forced on a goal, and none. */
    public static final String FORCEDDGCSTRATEGY_NONE = "None";
    public static final String FORCEDDGCSTRATEGY_B2B = "B2B";
    public static final String FORCEDDGCSTRATEGY_BWSW = "BWSW";

    /**
     * A new goal starts with the standard strategy.
     */
    private String selection = SELECTION_SYSTEM;
    /** The user asks for no DGC. */
    private boolean isDGCOverride;
    /**
     * Any other string, null included, counts as no forced strategy for the two checks below.
     */
    private String forcedDGCStrategy = FORCEDDGCSTRATEGY_NONE;

    public String getSelection() {
        return selection;
    }

    public boolean getIsDGCOverride() {
        return isDGCOverride;
    }

    public void setIsDGCOverride(boolean isDGCOverride) {
        this.isDGCOverride = isDGCOverride;
    }

    public String getForcedDGCStrategy() {
        return forcedDGCStrategy;
    }

    public void setForcedDGCStrategy(String forcedDGCStrategy) {
        this.forcedDGCStrategy = forcedDGCStrategy;
    }

    /**
     * The constant is compared first, so a null strategy gives false instead of throwing.
     */
    public boolean isForcedB2BDGC() {
        return FORCEDDGCSTRATEGY_B2B.equals(forcedDGCStrategy);
    }

    public boolean isForcedDGCBWSW() {
        return FORCEDDGCSTRATEGY_BWSW.equals(forcedDGCStrategy);
    }
}
