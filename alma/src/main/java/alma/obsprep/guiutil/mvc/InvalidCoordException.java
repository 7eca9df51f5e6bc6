package alma.obsprep.guiutil.mvc;

/**
 * Text that does not read as a sky coordinate.
 */
public class InvalidCoordException extends Exception {

    /**
     * Carries only a message; no cause is attached.
     */
    public InvalidCoordException(String message) {
        super(message);
    }
}
