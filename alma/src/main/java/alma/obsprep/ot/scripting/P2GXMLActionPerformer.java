/*
 * Holds the steps that action performers share: checking UIDs, printing console lines through
 * BatchOT tagged with the action name, fetching a project as its top-level entities, finding the
 * SBs to edit, and storing the project back. Every SB search starts from getAllSBs. The UID and
 * name searches filter that list and fail when nothing matches.
 */
package alma.obsprep.ot.scripting;

import alma.archive.LocalArchive;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.BOUtilities;
import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsProject;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.NonNull;

/**
 * Base of the performers of the actions in an actions file: UID checks, console output, and
 * fetching, searching and storing projects in the archive.
 */
public abstract class P2GXMLActionPerformer {

    /** An archive UID: uid://A001/X12a3/X4b, hexadecimal parts. */
    private static final Pattern UID_FORMAT = Pattern.compile("uid://[aAxX][0-9a-fA-F]+/[xX][0-9a-fA-F]+/[xX][0-9a-fA-F]+");

    @SuppressWarnings("serial")
    public static class InputParameterValidationException extends Exception {
        public InputParameterValidationException(String message) {
            super(message);
        }
    }

    /**
     * Whether UIDs must match UID_FORMAT; false under the -noverify option of BatchOT.
     */
    private final boolean verifyUID;
    private final BatchOT batchOT;
    /**
     * The prefix of every console line of the performer.
     */
    protected String actionName;

    protected P2GXMLActionPerformer(boolean verifyUID, @NonNull BatchOT batchOT) {
        this.verifyUID = verifyUID;
        this.batchOT = batchOT;
    }

    /** With verification off, any UID that is not empty passes. */
    protected boolean verifyUID(String uid) {
        // The matcher must match the whole UID, so extra text or a trailing slash fails. A null or
        // empty UID fails whether verification is on or off.
        return uid != null && !uid.isEmpty() && (!verifyUID || UID_FORMAT.matcher(uid).matches());
    }

    protected void consoleOutput(String message) {
        batchOT.consoleOutput(actionName + " " + message);
    }

    protected ProjectTopLevelEntities fetchProjectFromArchive(String projectUID)
            throws P2GActionInterface.UnableToCompleteActionException {
        try {
            // A stored entity that is not an ObsProject fails the cast and is reported like an
            // archive read error.
            ProjectTopLevelEntities entities = new ProjectTopLevelEntities((ObsProject) LocalArchive.fetch(projectUID));
            consoleOutput("Fetched project " + projectUID);
            return entities;
        } catch (IOException | ClassCastException e) {
            throw new P2GActionInterface.UnableToCompleteActionException("Unable to fetch project " + projectUID + " : " + e.getMessage());
        }
    }

    protected void storeProject(@NonNull ObsProject obsProject, String message) throws IOException {
        // The project is keyed by its own entity ID. The message is printed only once the store
        // call returns without an exception.
        LocalArchive.store(obsProject.getEntityID(), obsProject);
        consoleOutput(message);
    }

    protected List<SchedBlock> getSBsToBeEditedByUID(String projectUID, ScienceGoal[] scienceGoals, @NonNull String sbUID)
            throws P2GActionInterface.UnableToCompleteActionException {
        // sbUID is on the left of equals, so an SB without an entity ID is skipped instead of
        // causing an exception.
        return findSBs(projectUID, scienceGoals, sb -> sbUID.equals(sb.getEntityID()), "UID " + sbUID);
    }

    /** SB names need not be unique: every SB of the name is returned. */
    protected List<SchedBlock> getSBsToBeEditedUsingSBName(String projectUID, ScienceGoal[] scienceGoals, @NonNull String sbName)
            throws P2GActionInterface.UnableToCompleteActionException {
        return findSBs(projectUID, scienceGoals, sb -> sbName.equals(sb.getName()), "name " + sbName);
    }

    /** The SBs of the programmes' ObsUnitSets that were generated from one of the goals. */
    protected List<SchedBlock> getAllSBs(@NonNull ScienceGoal[] scienceGoals) throws P2GActionInterface.UnableToCompleteActionException {
        List<ScienceGoal> goals = Arrays.asList(scienceGoals);
        List<SchedBlock> sbs = new ArrayList<>();
        try {
            // distinct keeps an ObsUnitSet shared by several goals from being listed twice: two
            // goals of one programme give one set, and its SBs are added once. The cast needs each
            // goal's parent to be an ObsProgram.
            for (ObsUnitSet obsUnitSet : goals.stream().map(goal -> ((ObsProgram) goal.getParent()).getObsUnitSet()).distinct().toList()) {
                sbs.addAll(obsUnitSet.findSchedBlocks());
            }
        } catch (UnknownEntityException e) {
            throw new P2GActionInterface.UnableToCompleteActionException(e);
        }
        // SBs of the set that were generated from other goals are dropped here.
        return sbs.stream().filter(sb -> goals.contains(BOUtilities.findScienceGoal(sb))).toList();
    }

    private List<SchedBlock> findSBs(String projectUID, ScienceGoal[] scienceGoals, Predicate<SchedBlock> wanted, String what)
            throws P2GActionInterface.UnableToCompleteActionException {
        List<SchedBlock> found = getAllSBs(scienceGoals).stream().filter(wanted).toList();
        if (found.isEmpty()) {
            // For example, no SB named X in project P gives the message No SB with name X in
            // project P.
            throw new P2GActionInterface.UnableToCompleteActionException("No SB with " + what + " in project " + projectUID);
        }
        return found;
    }
}
