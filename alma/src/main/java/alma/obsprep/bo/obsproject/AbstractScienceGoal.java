package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A science goal of a project or proposal, from which ObsUnitSets and their SchedBlocks are
 * generated.
 */
@SuppressWarnings("serial")
public abstract class AbstractScienceGoal extends BusinessObject {

    /**
     * Used in the exception messages of OUSLocator and ScienceGoal; it may be null there.
     */
    @Getter
    @Setter
    private String name;
}
