package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.obsproject.ObsUnitSet;

import java.util.List;

/**
 * Presents the ObsUnitSets of a goal in the standard structure the time calculator reads: a root
 * whose first ObsUnitSet's first ObsUnitSet holds the SBs.
 */
interface StandardOUSStructureAssemblerInterface {

    /**
     * Assembling may move the given sets; call resetOUSStructure once the returned root is no
     * longer needed.
     */
    ObsUnitSet assembleStandardOUSStructure(List<ObsUnitSet> obsUnitSets);

    /** Puts back what assembling moved. */
    void resetOUSStructure();
}
