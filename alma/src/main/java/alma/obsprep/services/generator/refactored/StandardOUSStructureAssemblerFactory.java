package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.services.generator.WizardSBGenerationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Assemblers of the standard ObsUnitSet structure. A goal generated in the standard format already
 * has it: its one ObsUnitSet is used as it is. A goal whose 12 m and 7 m arrays operate
 * simultaneously may have one ObsUnitSet per array part, below a common root: they are gathered
 * under a new root and a new first ObsUnitSet while the structure is in use, and put back on reset.
 */
final class StandardOUSStructureAssemblerFactory {

    enum OUSStructureFormat {
        STANDARD_FORMAT,
        SIMULTANEOUS_12M_ACA
    }

    static StandardOUSStructureAssemblerInterface getStandardOUSStructureAssembler(OUSStructureFormat format) {
        // Every format other than STANDARD_FORMAT gets the simultaneous assembler. Each call makes
        // a new assembler, so each keeps its own record of what it moved.
        return format == OUSStructureFormat.STANDARD_FORMAT ? new StandardFormat() : new Simultaneous12mACAFormat();
    }

    private static class StandardFormat implements StandardOUSStructureAssemblerInterface {
        @Override
        public ObsUnitSet assembleStandardOUSStructure(List<ObsUnitSet> obsUnitSets) {
            // Zero ObsUnitSets fail here as well as several.
            if (obsUnitSets.size() != 1) {
                throw new WizardSBGenerationException("Expected one ObsUnitSet in the standard format, found " + obsUnitSets.size());
            }
            return obsUnitSets.get(0);
        }

        @Override
        public void resetOUSStructure() {
        }
    }

    private static class Simultaneous12mACAFormat implements StandardOUSStructureAssemblerInterface {
        /**
         * moved and formerParents stay index-aligned: entry i was taken from parent i, which is
         * what reset puts it back under.
         */
        private final List<ObsUnitSet> moved = new ArrayList<>();
        private final List<ObsUnitSet> formerParents = new ArrayList<>();
        private ObsUnitSet holder;

        @Override
        public ObsUnitSet assembleStandardOUSStructure(List<ObsUnitSet> obsUnitSets) {
            // A single ObsUnitSet already has the standard structure and is returned without
            // moving anything, so a later reset has nothing to undo.
            if (obsUnitSets.size() == 1) {
                return obsUnitSets.get(0);
            }
            ObsUnitSet root = ObsUnitSet.createObsUnitSet();
            ObsUnitSet visit = ObsUnitSet.createObsUnitSet();
            // holder is the root's first ObsUnitSet's first ObsUnitSet, where the time calculator
            // looks for the SBs.
            holder = ObsUnitSet.createObsUnitSet();
            root.addObsUnitSet(visit);
            visit.addObsUnitSet(holder);
            for (ObsUnitSet ous : obsUnitSets) {
                // The parent is recorded before the set is detached so that reset can reattach it
                // there.
                ObsUnitSet parent = ous.getContainingObsUnitSet();
                parent.removeObsUnitSet(ous);
                moved.add(ous);
                formerParents.add(parent);
                holder.addObsUnitSet(ous);
            }
            return root;
        }

        @Override
        public void resetOUSStructure() {
            for (int i = 0; i < moved.size(); i++) {
                holder.removeObsUnitSet(moved.get(i));
                formerParents.get(i).addObsUnitSet(moved.get(i));
            }
            // Clearing makes a second reset do nothing and lets the assembler be used again.
            moved.clear();
            formerParents.clear();
        }
    }

    private StandardOUSStructureAssemblerFactory() {
    }
}
