package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A group of a SchedBlock's targets observed together, in order: group 1 holds the calibrators
 * observed once, the later groups the science targets with their repeating calibrators.
 */
@SuppressWarnings("serial")
public class ObservingGroup extends BusinessObject {

    private final String name;
    /**
     * Unlike the name, the index can be reassigned after construction.
     */
    private int index;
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

    public void setIndex(int index) {
        this.index = index;
    }

    /** @return the group's targets that pass the filter, in observing order */
    public List<Target> getAllOrderedTargets(Predicate<Target> filter) {
        // Returns an unmodifiable list; the filter must not be null.
        return orderedTargets.stream().map(OrderedTarget::getTarget).filter(filter).toList();
    }

    public OrderedTarget[] getOrderedTarget() {
        // A new array each call, in the order the targets were added.
        return orderedTargets.toArray(new OrderedTarget[0]);
    }

    public void addOrderedTarget(OrderedTarget orderedTarget) {
        orderedTargets.add(adopt(orderedTarget));
    }
}
