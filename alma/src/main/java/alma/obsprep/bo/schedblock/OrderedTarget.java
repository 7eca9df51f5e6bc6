package alma.obsprep.bo.schedblock;

import alma.obsprep.bo.schedblock.data.OrderedTargetData;

/**
 * A target's place in an observing group.
 */
@SuppressWarnings("serial")
public class OrderedTarget extends OrderedTargetData {

    public OrderedTarget(Target target) {
        // ObservingGroup reads the target back through getTarget.
        super(target);
    }
}
