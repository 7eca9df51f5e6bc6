package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;

import java.util.Collection;
import java.util.Optional;

/**
 * Post-processing of the SBs of a goal generated together for several arrays.
 */
final class ArraySBGroupPostProcessorFactory {

    interface ArraySBGroupPostProcessor {
        void postProcessSBArrayGroup(Collection<SchedBlock> schedBlocks, ScienceGoal goal);
    }

    /**
     * A goal observed simultaneously by the 12 m and 7 m arrays gets its 12 m compact and 7 m SBs
     * tied to the 12 m extended SB they run with: they name its entity ID as simultaneous SB.
     *
     * @return the processor of the group, none when no SB of the group is simultaneous
     */
    static Optional<ArraySBGroupPostProcessor> getSBGroupPostProcessor(Collection<SchedBlock> schedBlocks) {
        // One SB whose goal asks for simultaneous 12 m and 7 m observation is enough to mark the
        // whole group.
        boolean simultaneous = schedBlocks.stream().anyMatch(sb -> sb.getSbGenerationContext().getGoal().getPerformanceParameters().isSimultaneous12and7Observation());
        // Without an extended SB there is no ID to tie the others to.
        if (!simultaneous || schedBlocks.stream().noneMatch(SchedBlock::is12mExtendedArraySB)) {
            return Optional.empty();
        }
        return Optional.of((group, goal) -> {
            // All extended SB IDs are collected, so with two extended SBs each compact and 7 m SB
            // names both.
            String[] extendedUids = group.stream().filter(SchedBlock::is12mExtendedArraySB).map(SchedBlock::getEntityID).toArray(String[]::new);
            group.stream().filter(sb -> sb.is12mCompactArraySB() || sb.isACA7mArraySB())
                    .forEach(sb -> sb.getSchedulingConstraints().setSimultaneousSbUid(extendedUids));
        });
    }

    private ArraySBGroupPostProcessorFactory() {
    }
}
