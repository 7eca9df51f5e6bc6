package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.RectanglePattern;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.Time;

import java.util.List;

import lombok.NonNull;

/**
 * Times of total-power SBs, whose sources are mapped in rasters: one map scans every row of the
 * source's rectangle for one subscan (a single row for a source without one).
 */
final class TotalPowerIntegrationTimeCalculator {

    /** The time of each source per execution becomes whole maps, at least one. */
    static void adjustSourceRasterTimes(@NonNull SchedBlock tpSB) {
        for (Target target : tpSB.getScienceTargets()) {
            // Only a rectangle has several rows; any other pattern maps as one row.
            int rows = target.getFieldSource().getFieldPattern() instanceof RectanglePattern rectangle ? rectangle.getRowCount() : 1;
            for (ScienceParameters parameters : target.getScienceParametersList()) {
                double map = rows * parameters.getSubScanDuration().getSecs();
                // Example: 100 s asked, 5 rows of 6 s subscans give a 30 s map; ceil(3.33) gives 4
                // maps, so 120 s. The 1e-9 keeps 90 s at 3 maps despite rounding. A zero time
                // still gets one map.
                double maps = Math.max(1, Math.ceil(parameters.getIntegrationTime().getSecs() / map - 1e-9));
                parameters.setIntegrationTime(IntTimeSource.createIntTimeSource(maps * map, Time.UNIT_S));
            }
        }
    }

    /**
     * @param tpTime the science time total power must observe in all
     * @return the executions of the total-power SB that observe that time, at least one
     */
    static int getTPSBExecutionCount(@NonNull SchedBlock tpSB, @NonNull Time tpTime, @NonNull ScienceGoal goal, List<ObsUnitSet> obsUnitSets, SchedBlock sevenMSB) {
        double perExecution = SchedBlockExpert.getTotalTOSForSB(tpSB).getSecs();
        // An SB with no time per execution counts as one execution, which also avoids dividing by
        // zero.
        if (perExecution <= 0) {
            return 1;
        }
        // Example: 5000 s at 1800 s per execution gives ceil(2.78) = 3. The 1e-9 keeps 3600 s at
        // 2.
        return Math.max(1, (int) Math.ceil(tpTime.getSecs() / perExecution - 1e-9));
    }

    private TotalPowerIntegrationTimeCalculator() {
    }
}
