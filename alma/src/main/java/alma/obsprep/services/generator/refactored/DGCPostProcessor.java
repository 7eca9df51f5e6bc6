package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.Target;

import java.util.List;

import lombok.NonNull;

/**
 * Post-processes the targets of a DGC SB: the DGC science calibrator transfers the phase to the
 * science targets, so it is observed with their spectral spec.
 */
class DGCPostProcessor {

    /**
     * The SB is kept and changed in place: every DGC science calibrator of it gets a new spectral
     * spec.
     */
    private final SchedBlock sb;

    DGCPostProcessor(@NonNull SchedBlock sb) {
        this.sb = sb;
    }

    void postProcessDGCTargets() {
        List<Target> science = sb.getScienceTargets();
        if (science.isEmpty()) {
            return;
        }
        // Every DGC science calibrator takes the first science target's spectral spec; the specs
        // of any other science targets are not used.
        for (Target target : sb.getAllTargets(Target::hasDGCScienceCalParameters)) {
            target.setSpectralSpec(science.get(0).getSpectralSpec());
        }
    }
}
