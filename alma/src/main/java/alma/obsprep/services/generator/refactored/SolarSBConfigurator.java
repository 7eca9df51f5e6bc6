package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.etc.SolarExecutionTimeCalculator;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.Time;

import java.util.List;

import lombok.NonNull;

/**
 * Sets up an SB of a solar goal: the SB executes once, and its science targets share the solar
 * integration time of its array (interferometric or total power) evenly.
 */
class SolarSBConfigurator {

    private final SchedBlock sb;
    private final SolarExecutionTimeCalculator.SolarExecutionTimeResult integrationTimes;

    SolarSBConfigurator(@NonNull SchedBlock sb, @NonNull SolarExecutionTimeCalculator.SolarExecutionTimeResult integrationTimes) {
        this.sb = sb;
        this.integrationTimes = integrationTimes;
    }

    void configureSBForSolar() {
        // Total power SBs take the total power time. Every other SB takes the interferometric
        // time.
        Time time = sb.isTP() ? integrationTimes.t_tp_SB : integrationTimes.t_int_SB;
        List<Target> targets = sb.getScienceTargets();
        // A single execution holds the whole solar time.
        sb.getSchedBlockControl().setExecutionCount(1);
        for (Target target : targets) {
            for (ScienceParameters parameters : target.getScienceParametersList()) {
                // The time is split evenly over the targets. Example: 600 s over 3 targets gives
                // 200 s each. Every parameter set of a target gets the full share. With no
                // targets, no division is done.
                parameters.setIntegrationTime(IntTimeSource.createIntTimeSource(time.getSecs() / targets.size(), Time.UNIT_S));
            }
        }
    }
}
