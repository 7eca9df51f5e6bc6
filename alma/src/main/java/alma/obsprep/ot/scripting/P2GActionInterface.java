package alma.obsprep.ot.scripting;

/**
 * An action of an actions file: checked in full first, then performed against the archive.
 */
public interface P2GActionInterface {

    @SuppressWarnings("serial")
    class UnableToCompleteActionException extends Exception {
        public UnableToCompleteActionException(String message) {
            super(message);
        }

        public UnableToCompleteActionException(Throwable cause) {
            // The cause's message is kept so that the failure line shows its text.
            super(cause.getMessage(), cause);
        }
    }

    /**
     * Must reject bad input before startAction fetches or stores anything.
     */
    void validateRequestedActions() throws P2GXMLActionPerformer.InputParameterValidationException;

    void startAction() throws UnableToCompleteActionException;
}
