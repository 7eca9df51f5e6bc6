package alma.obsprep.services.generator.refactored.sbbuilder;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.services.generator.refactored.RequestedArray;

/**
 * Generates the total-power SB: single-dish maps of the science targets, calibrated against the
 * sky and loads, with no calibrator source.
 */
public class TotalPowerSBGenerator extends SBGeneratorTemplate {

    /**
     * Only the SB type and array are set here. Unlike the 7 m generator, no configuration is
     * chosen, so nothing can fail.
     */
    public TotalPowerSBGenerator() {
        sbContext.setSBType(SchedBlockType.TPSCIENCE).setArray(RequestedArray.TP);
    }

    @Override
    public double getAntennaMultiplier(ScienceGoal clusterScienceGoal) {
        return 1.0;
    }
}
