package alma.obsprep.bo;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.annotations.ObsUnitSetComponent;
import alma.obsprep.bo.obsproject.AbstractScienceGoal;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.schedblock.Target;

import lombok.NonNull;

/**
 * Utility methods for Business Objects
 */
public class BOUtilities {

    @SuppressWarnings("serial")
    public static class ParentNotFoundException extends Exception {
        // nothing to do here
    }

    /**
     * Walks up the containing ObsUnitSets and returns the first generating science goal found.
     * Returns null when obj is not an ObsUnitSetComponent or no ancestor has a goal.
     */
    public static AbstractScienceGoal findScienceGoal(BusinessObject obj) {
        AbstractScienceGoal scienceGoal = null;
        ObsUnitSet containingObsUnitSet = null;
        try {
            final ObsUnitSetComponent busObj = (ObsUnitSetComponent)obj;
            containingObsUnitSet = busObj.getContainingObsUnitSet();
            while (containingObsUnitSet != null) {
                scienceGoal = containingObsUnitSet.getGeneratingScienceGoal();
                if (scienceGoal != null) {
                    return scienceGoal;
                }
                // A parent that is not an ObsUnitSet ends the walk through the ClassCastException,
                // and null is returned.
                containingObsUnitSet = (ObsUnitSet)containingObsUnitSet.getParent();
            }
        } catch (ClassCastException e) {
            // nothing to do here
        }
        return scienceGoal;
    }

    /**
     * Only a Target yields a result, and any other type gives null. The result is the
     * representative target of the Target's SchedBlock, which need not be obj itself.
     */
    public static Target findRepresentativeTarget(BusinessObject obj) {
        Target target = null;
        try {
            final Target t = (Target)obj;
            target = t.getSchedBlock().getSchedulingConstraints().getRepresentativeTarget();
        } catch (ClassCastException e) {
            // nothing to do here
        }
        return target;
    }

    /**
     * Finds the top of the obsproposal hierarchy - ObsProject or ObsProposal, as applicable
     * @param bo any BusinessObject within the tree
     * @return the root Business Object of the Business Object set this belongs to
     */
    public static BusinessObject findTreeRoot(@NonNull BusinessObject bo) {
        // The root is the first object whose parent is null, which is bo itself when it has no
        // parent.
        BusinessObject p = bo;
        while (p.getParent() != null) {
            p = p.getParent();
        }
        return p;
    }

    /**
     *
     * @param businessObject any object BusinessObject
     * @param parentClass the class wanted
     * @return the parent with a class matching parentClass
     * @throws ParentNotFoundException when it's not found up the tree
     */
    public static BusinessObject findParent(@NonNull BusinessObject businessObject, @NonNull Class<?> parentClass) throws ParentNotFoundException {
        BusinessObject p = businessObject;
        // The starting object is never matched, only its ancestors. The class must match exactly,
        // so subclasses of parentClass are skipped.
        while (p.getParent() != null) {
            p = p.getParent();
            if (p.getClass().equals(parentClass)) {
                return p;
            }
        }
        throw new ParentNotFoundException();
    }

    /**
     * @param bo any BusinessObject in the ObsProject or ObsProposal hierarchy
     * @return true if this tree is Phase 1, false otherwise
     */
    public static boolean isPhase1(@NonNull BusinessObject bo) {
        // A tree counts as Phase 1 exactly when its root is an ObsProposal.
        return (findTreeRoot(bo) instanceof ObsProposal);
    }

}
