package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.annotations.ObsUnitSetComponent;
import alma.obsprep.bo.schedblock.SchedBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of nested ObsUnitSets and SchedBlocks; a generated set remembers the science goal it was
 * generated from.
 */
@SuppressWarnings("serial")
public class ObsUnitSet extends BusinessObject implements ObsUnitSetComponent {

    private final List<ObsUnitSet> obsUnitSets = new ArrayList<>();
    private final List<SchedBlock> schedBlocks = new ArrayList<>();
    /**
     * Null for a set not generated from a goal. OUSLocator compares this field by identity.
     */
    private AbstractScienceGoal generatingScienceGoal;

    public static ObsUnitSet createObsUnitSet() {
        return new ObsUnitSet();
    }

    public void addObsUnitSet(ObsUnitSet obsUnitSet) {
        obsUnitSets.add(adopt(obsUnitSet));
    }

    public void addSchedBlock(SchedBlock schedBlock) {
        schedBlocks.add(adopt(schedBlock));
    }

    public int getObsUnitSetCount() {
        return obsUnitSets.size();
    }

    public ObsUnitSet getObsUnitSet(int index) {
        return obsUnitSets.get(index);
    }

    /**
     * Returns a new array; changing it does not change the children.
     */
    public ObsUnitSet[] getObsUnitSet() {
        return obsUnitSets.toArray(new ObsUnitSet[0]);
    }

    public void removeObsUnitSet(ObsUnitSet obsUnitSet) {
        // Removes the first equal child only; an absent child leaves the list unchanged.
        obsUnitSets.remove(obsUnitSet);
    }

    /** @return the SchedBlocks of this set only */
    public SchedBlock[] getSchedBlock() {
        return schedBlocks.toArray(new SchedBlock[0]);
    }

    /** A reference only: the goal stays where it is in the tree. */
    public void setGeneratingScienceGoal(AbstractScienceGoal generatingScienceGoal) {
        this.generatingScienceGoal = generatingScienceGoal;
    }

    /**
     * @return the SchedBlocks of this set, then those of its nested sets
     * @throws UnknownEntityException when a SchedBlock cannot be found (the time estimates expect
     * the look-up to be able to fail; SchedBlocks held in the tree are always found)
     */
    public List<SchedBlock> findSchedBlocks() throws UnknownEntityException {
        // Depth-first: this set's SchedBlocks come first, then each nested set's, in insertion
        // order.
        List<SchedBlock> found = new ArrayList<>(schedBlocks);
        for (ObsUnitSet ous : obsUnitSets) {
            found.addAll(ous.findSchedBlocks());
        }
        return found;
    }

    public AbstractScienceGoal getGeneratingScienceGoal() {
        return generatingScienceGoal;
    }

    @Override
    public ObsUnitSet getContainingObsUnitSet() {
        // Null when the parent is an ObsProgram or any other non-ObsUnitSet, and when there is no
        // parent.
        return getParent() instanceof ObsUnitSet ous ? ous : null;
    }
}
