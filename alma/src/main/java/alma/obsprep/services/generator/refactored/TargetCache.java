/*
 * Keeps one shared map from each target to the counterparts found for it, one per SB type. On a
 * miss, getTarget searches the whole ObsUnitSet tree that the target's SB sits in and stores the
 * result, so later calls for the same target and type skip the search.
 */
package alma.obsprep.services.generator.refactored;

import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import lombok.NonNull;

/**
 * Finds the counterpart of an SB's target in another SB generated from the same goal: the target of
 * the same source with science parameters. Found counterparts are kept while the target lives.
 */
final class TargetCache {

    static class TargetNotFoundException extends Exception {
        TargetNotFoundException(String message) {
            super(message);
        }
    }

    private static final TargetCache INSTANCE = new TargetCache();

    /**
     * The outer keys are weak, so an entry can be dropped once its target is no longer reachable
     * elsewhere.
     */
    private final Map<Target, Map<SBGeneratorTemplate.SchedBlockType, Target>> counterparts = new WeakHashMap<>();

    static TargetCache getInstance() {
        return INSTANCE;
    }

    synchronized Target getTarget(@NonNull Target target, @NonNull SBGeneratorTemplate.SchedBlockType type) throws TargetNotFoundException {
        // The method is synchronized because the one instance and its maps are shared, and
        // WeakHashMap is not thread-safe.
        Map<SBGeneratorTemplate.SchedBlockType, Target> found = counterparts.computeIfAbsent(target, t -> new WeakHashMap<>());
        Target counterpart = found.get(type);
        if (counterpart == null) {
            counterpart = search(target, type);
            // This is reached only when search returns. A failed search throws first and caches
            // nothing, so the next call searches again.
            found.put(type, counterpart);
        }
        return counterpart;
    }

    private static Target search(Target target, SBGeneratorTemplate.SchedBlockType type) throws TargetNotFoundException {
        SchedBlock sb = target.getSchedBlock();
        ObsUnitSet top = sb.getContainingObsUnitSet();
        // Climbs to the outermost ObsUnitSet so that SBs of other visits and configurations in the
        // same tree are searched. If the SB has no containing set, top stays null and the method
        // ends in the not-found exception.
        while (top != null && top.getContainingObsUnitSet() != null) {
            top = top.getContainingObsUnitSet();
        }
        String source = target.getFieldSource().getSourceName();
        try {
            if (top != null) {
                for (SchedBlock other : top.findSchedBlocks()) {
                    // Goals are compared by identity. The target's own SB is searched too, so when
                    // its type matches, the target itself can be returned.
                    if (other.getSbGenerationContext() != null && other.getSbGenerationContext().getSBType() == type
                            && other.getSbGenerationContext().getGoal() == sb.getSbGenerationContext().getGoal()) {
                        for (Target candidate : other.getScienceTargets()) {
                            // The first science target whose source name equals the target's wins.
                            // Two null names count as equal.
                            if (Objects.equals(candidate.getFieldSource().getSourceName(), source)) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        } catch (UnknownEntityException e) {
            throw new TargetNotFoundException(e.getMessage());
        }
        throw new TargetNotFoundException("No " + type + " target of " + source + " for SB " + sb.getName());
    }
}
