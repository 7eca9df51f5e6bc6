package alma.obsprep.bo.schedblock.data;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.schedblock.Target;

/**
 * The stored content of an ordered target: the SchedBlock target it points to.
 */
@SuppressWarnings("serial")
public abstract class OrderedTargetData extends BusinessObject {

    /** One of the SchedBlock's targets, referenced and not held here. */
    private final Target target;

    /**
     * Only subclasses can build one. The target is fixed for the object's life, so pointing at
     * another target needs a new object.
     */
    protected OrderedTargetData(Target target) {
        this.target = target;
    }

    public Target getTarget() {
        return target;
    }
}
