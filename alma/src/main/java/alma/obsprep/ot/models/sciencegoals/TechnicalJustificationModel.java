package alma.obsprep.ot.models.sciencegoals;

import alma.valuetypes.Sensitivity;

/**
 * The technical justification of a science goal: fluxes and sensitivities are compared in one unit.
 */
public class TechnicalJustificationModel {

    /**
     * Fluxes and sensitivities are converted to this unit before they are compared.
     */
    public static final String FLUX_CALC_UNIT = Sensitivity.UNIT_MJY;
}
