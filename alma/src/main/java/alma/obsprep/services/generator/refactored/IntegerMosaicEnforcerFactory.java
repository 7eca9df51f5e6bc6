package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate;
import alma.valuetypes.IntTimeSource;
import alma.valuetypes.Time;

import java.util.EnumSet;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Makes each execution of an SB observe its mosaics completely: the time of a mosaic target per
 * execution covers each of its pointings for whole subscans. One pass visits every pointing for
 * one subscan. With a fixed subscan (long baselines, where the subscan is set by the phase
 * calibration cycle) the time becomes whole passes; with a variable subscan the time is kept and
 * the subscan becomes the time over the passes it takes at most the planned subscan.
 */
final class IntegerMosaicEnforcerFactory {

    enum MosaicEnforcer {
        FIXED_SUBSCAN_MOSAIC_ENFORCER,
        VARIABLE_SUBSCAN_MOSAIC_ENFORCER
    }

    interface IntegerMosaicEnforcer {
        /** @return whether the SB has a mosaic target, whose times were enforced */
        boolean enforceCompleteMosaicScansPerSBExec(SchedBlock sb, RequestedArray array, EnumSet<SBGeneratorTemplate.SBGenerationSchema> schemas);
    }

    static IntegerMosaicEnforcer getIntegerMosaicEnforcer(@NonNull MosaicEnforcer kind) {
        return (sb, array, schemas) -> {
            boolean mosaic = false;
            for (Target target : sb.getScienceTargets()) {
                // Pointings come from the goal's target parameters with the same source name; a
                // target without a match counts as one pointing, so it is not treated as a mosaic.
                int pointings = Stream.of(sb.getSbGenerationContext().getGoal().getTargetParameters())
                        .filter(t -> Objects.equals(t.getSourceName(), target.getFieldSource().getSourceName()))
                        .findFirst().map(t -> t.getNumberOfPointings(array.getArray())).orElse(1);
                if (pointings < 2) {
                    continue;
                }
                mosaic = true;
                for (ScienceParameters parameters : target.getScienceParametersList()) {
                    double subscan = parameters.getSubScanDuration().getSecs();
                    double time = parameters.getIntegrationTime().getSecs();
                    // Passes = ceil(time / (pointings x subscan)), at least 1; the 1e-9 stops
                    // rounding noise from adding a pass. E.g. 100 s, 4 pointings, 6 s subscan: 100
                    // / 24 = 4.17, so 5 passes.
                    double passes = Math.max(1, Math.ceil(time / (pointings * subscan) - 1e-9));
                    if (kind == MosaicEnforcer.FIXED_SUBSCAN_MOSAIC_ENFORCER) {
                        // Fixed subscan: the time grows to whole passes, e.g. 5 x 4 x 6 s = 120 s.
                        parameters.setIntegrationTime(IntTimeSource.createIntTimeSource(passes * pointings * subscan, Time.UNIT_S));
                    } else {
                        // Variable subscan: the time stays and the subscan shrinks, e.g. 100 s /
                        // (5 x 4) = 5 s, never longer than planned.
                        parameters.setSubScanDuration(Time.createTimeSec(time / (passes * pointings)));
                    }
                }
            }
            return mosaic;
        };
    }

    private IntegerMosaicEnforcerFactory() {
    }
}
