package alma.obsprep.services.generator;

/**
 * The observing program's parameters do not allow the requested calculation.
 */
public class InvalidObsProgramParametersException extends Exception {

    public InvalidObsProgramParametersException(String message) {
        super(message);
    }

    /**
     * The message is taken from the cause's toString, as Exception(Throwable) does.
     */
    public InvalidObsProgramParametersException(Throwable cause) {
        super(cause);
    }

    public InvalidObsProgramParametersException(String message, Throwable cause) {
        super(message, cause);
    }
}
