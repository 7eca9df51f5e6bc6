package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

@SuppressWarnings("serial")
public class SchedulingConstraints extends BusinessObject {

    /** One of the SchedBlock's targets, referenced and not held here. */
    private Target representativeTarget;

    /** The angular resolutions (arcsec) the SB may be observed at, or null for any. */
    private Range angularResolutionRange;

    public void setAngularResolutionRange(Range angularResolutionRange) {
        this.angularResolutionRange = angularResolutionRange;
    }

    public Target getRepresentativeTarget() {
        return representativeTarget;
    }

    public void setRepresentativeTarget(Target representativeTarget) {
        this.representativeTarget = representativeTarget;
    }
}
