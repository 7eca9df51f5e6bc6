package alma.obsprep.services.generator;

/**
 * A calculation asked for a case that is not supported yet.
 */
public class ToBeSupportedException extends Exception {

    /**
     * Checked, so callers must handle or declare the unsupported case.
     */
    public ToBeSupportedException(String message) {
        super(message);
    }
}
