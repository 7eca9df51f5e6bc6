package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of a SchedBlock's targets observed together, in order: group 1 holds the calibrators
 * observed once, the later groups the science targets with their repeating calibrators.
 */
@SuppressWarnings("serial")
public class ObservingGroup extends BusinessObject {

    private final String name;
    private final int index;
    private final List<OrderedTarget> orderedTargets = new ArrayList<>();

    public ObservingGroup(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public OrderedTarget[] getOrderedTarget() {
        return orderedTargets.toArray(new OrderedTarget[0]);
    }

    public void addOrderedTarget(OrderedTarget orderedTarget) {
        orderedTargets.add(adopt(orderedTarget));
    }
}
