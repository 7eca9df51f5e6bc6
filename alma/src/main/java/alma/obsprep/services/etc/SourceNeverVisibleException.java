package alma.obsprep.services.etc;

/**
 * A source never rises above the elevation limit at the observatory.
 */
public class SourceNeverVisibleException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message is the only detail this exception carries to the caller.
     */
    public SourceNeverVisibleException(String message) {
        super(message);
    }
}
