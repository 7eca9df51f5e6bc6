package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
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

    /** A reference only: the goal stays where it is in the tree. */
    public void setGeneratingScienceGoal(AbstractScienceGoal generatingScienceGoal) {
        this.generatingScienceGoal = generatingScienceGoal;
    }

    /** @return the SchedBlocks of this set, then those of its nested sets */
    public List<SchedBlock> findSchedBlocks() {
        List<SchedBlock> found = new ArrayList<>(schedBlocks);
        obsUnitSets.forEach(ous -> found.addAll(ous.findSchedBlocks()));
        return found;
    }

    public AbstractScienceGoal getGeneratingScienceGoal() {
        return generatingScienceGoal;
    }

    @Override
    public ObsUnitSet getContainingObsUnitSet() {
        return getParent() instanceof ObsUnitSet ous ? ous : null;
    }
}
