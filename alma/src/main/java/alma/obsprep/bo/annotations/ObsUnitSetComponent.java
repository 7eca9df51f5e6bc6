package alma.obsprep.bo.annotations;

import alma.obsprep.bo.obsproject.ObsUnitSet;

/**
 * Something an ObsUnitSet can hold: a nested ObsUnitSet or a SchedBlock.
 */
public interface ObsUnitSetComponent {

    /** @return the ObsUnitSet holding this, or null when the parent is something else */
    ObsUnitSet getContainingObsUnitSet();
}
