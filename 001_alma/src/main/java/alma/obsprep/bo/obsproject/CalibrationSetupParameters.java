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

    private String selection = SELECTION_SYSTEM;

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }
}
