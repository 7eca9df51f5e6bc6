package alma.obsprep.ot.scripting;

import alma.obsprep.ot.scripting.bindings.Actions;

import java.io.File;
import java.io.PrintStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import lombok.NonNull;

/**
 * The batch program: performs the actions of an actions file on projects in the archive.
 * Usage: BatchOT [-noverify] actions.xml, where -noverify accepts project UIDs of any form.
 */
public class BatchOT {

    private final PrintStream out;

    BatchOT(@NonNull PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) {
        // -noverify counts only when it is the first of exactly two arguments.
        boolean verifyUID = !(args.length == 2 && args[0].equals("-noverify"));
        // The valid forms are one argument, or two starting with -noverify. Anything else,
        // including no argument at all, exits with status 2.
        if (args.length != (verifyUID ? 1 : 2)) {
            System.err.println("Usage: BatchOT [-noverify] actions.xml");
            System.exit(2);
        }
        try {
            // The actions file is always the last argument.
            new BatchOT(System.out).run(new File(args[args.length - 1]), verifyUID);
        } catch (JAXBException e) {
            // an unreadable actions file: the parser's own message is the linked exception's
            System.err.println("BatchOT failed: " + (e.getLinkedException() != null ? e.getLinkedException().getMessage() : e));
            // Status 1 marks a failed run and status 2 a usage error.
            System.exit(1);
        } catch (Exception e) {
            // Some exceptions carry no message, and then the exception itself is printed.
            System.err.println("BatchOT failed: " + (e.getMessage() != null ? e.getMessage() : e));
            System.exit(1);
        }
    }

    /**
     * Every action is validated, when its performer is created, before any is started, so a
     * malformed file changes nothing.
     */
    void run(@NonNull File actionsFile, boolean verifyUID) throws JAXBException,
            P2GXMLActionPerformer.InputParameterValidationException, P2GActionInterface.UnableToCompleteActionException {
        Actions actions = (Actions) JAXBContext.newInstance(Actions.class).createUnmarshaller().unmarshal(actionsFile);
        consoleOutput("Read " + actions.getUpdateOffset().size() + " UpdateOffset action(s) from " + actionsFile);
        P2GActionInterface updateOffset = new UpdateOffsetActionPerformer(this, actions.getUpdateOffset(), verifyUID);
        updateOffset.startAction();
        consoleOutput("Done");
    }

    void consoleOutput(String message) {
        out.println(message);
    }
}
