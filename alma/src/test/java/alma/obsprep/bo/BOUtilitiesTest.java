/*
 * Builds one object tree in the constructor and checks the upward look-ups of BOUtilities against
 * it. The tree runs from proposal to program to a set that carries the science goal, then to a
 * member set holding one SchedBlock with two targets. JUnit 5 makes a fresh instance for each test
 * method, so the tree is rebuilt every time and a test that clears the goal does not affect the
 * others. The tests cover which start objects find the goal, the representative target, the tree
 * root, Phase 1 status, and parents matched by exact class.
 */
package alma.obsprep.bo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.obsproject.AbstractScienceGoal;
import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.Target;

/** A Phase 1 tree: proposal, program, goal OUS, member OUS, SchedBlock, two targets. */
class BOUtilitiesTest {

    private final ObsProposal proposal = new ObsProposal();
    private final ObsProgram program = new ObsProgram();
    private final ObsUnitSet goalOUS = ObsUnitSet.createObsUnitSet();
    private final ObsUnitSet memberOUS = ObsUnitSet.createObsUnitSet();
    private final SchedBlock sb = SchedBlock.createSchedBlock();
    private final Target science = new Target();
    private final Target representative = new Target();
    /**
     * The anonymous subclass gives an instance of the abstract goal type with no behaviour of its
     * own; the tests only compare it by identity.
     */
    private final AbstractScienceGoal goal = new AbstractScienceGoal() {
    };

    BOUtilitiesTest() {
        proposal.setObsProgram(program);
        program.setObsUnitSet(goalOUS);
        goalOUS.setGeneratingScienceGoal(goal);
        goalOUS.addObsUnitSet(memberOUS);
        memberOUS.addSchedBlock(sb);
        sb.addTarget(science);
        sb.addTarget(representative);
        sb.getSchedulingConstraints().setRepresentativeTarget(representative);
    }

    @Test
    void scienceGoalIsFoundThroughNestedObsUnitSetsOrNot() {
        assertSame(goal, BOUtilities.findScienceGoal(sb));
        assertSame(goal, BOUtilities.findScienceGoal(memberOUS));
        // the walk starts at the containing set; a Target is no ObsUnitSet component
        assertNull(BOUtilities.findScienceGoal(goalOUS));
        assertNull(BOUtilities.findScienceGoal(science));
        // without a goal the walk ends at the ObsProgram above the sets
        goalOUS.setGeneratingScienceGoal(null);
        assertNull(BOUtilities.findScienceGoal(sb));
    }

    @Test
    void onlyATargetHasARepresentativeTarget() {
        assertSame(representative, BOUtilities.findRepresentativeTarget(science));
        assertNull(BOUtilities.findRepresentativeTarget(sb));
    }

    @Test
    void treeRootAndPhase1() {
        assertSame(proposal, BOUtilities.findTreeRoot(science));
        assertSame(proposal, BOUtilities.findTreeRoot(proposal));
        assertTrue(BOUtilities.isPhase1(science));
        // a set of generated SchedBlocks stands alone: not Phase 1
        ObsUnitSet generated = ObsUnitSet.createObsUnitSet();
        generated.addSchedBlock(SchedBlock.createSchedBlock());
        // A set built with nothing above it is its own root, and isPhase1 is false for it, while
        // the science target's root is the proposal.
        assertSame(generated, BOUtilities.findTreeRoot(generated));
        assertFalse(BOUtilities.isPhase1(generated));
    }

    @Test
    void parentIsFoundByExactClassAboveTheStart() throws Exception {
        assertSame(memberOUS, BOUtilities.findParent(science, ObsUnitSet.class));
        assertSame(goalOUS, BOUtilities.findParent(memberOUS, ObsUnitSet.class));
        assertSame(proposal, BOUtilities.findParent(science, ObsProposal.class));
        // Asking for BusinessObject finds no parent, and neither does asking the proposal for its
        // own class: the start object itself is never counted.
        assertThrows(BOUtilities.ParentNotFoundException.class, () -> BOUtilities.findParent(science, BusinessObject.class));
        assertThrows(BOUtilities.ParentNotFoundException.class, () -> BOUtilities.findParent(proposal, ObsProposal.class));
    }
}
