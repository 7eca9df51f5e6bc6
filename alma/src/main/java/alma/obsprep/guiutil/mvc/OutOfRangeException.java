package alma.obsprep.guiutil.mvc;

/**
 * A value outside its allowed range.
 */
public class OutOfRangeException extends Exception {

    /**
     * Carries only a message; the bounds that were broken are not stored.
     */
    public OutOfRangeException(String message) {
        super(message);
    }
}
