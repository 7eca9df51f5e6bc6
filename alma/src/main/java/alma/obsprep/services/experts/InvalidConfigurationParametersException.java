package alma.obsprep.services.experts;

/**
 * No array configuration fits the given parameters.
 */
public class InvalidConfigurationParametersException extends Exception {

    /**
     * This is a checked exception, so every caller of a configuration search must handle or
     * declare the failure.
     */
    public InvalidConfigurationParametersException(String message) {
        super(message);
    }
}
