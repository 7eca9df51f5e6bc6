package alma.obsprep.services.experts;

/**
 * A frequency lies outside what the receivers or the calculation can handle.
 */
public class InvalidFrequencyException extends Exception {

    /**
     * Only a message is carried. No frequency value is stored with it.
     */
    public InvalidFrequencyException(String message) {
        super(message);
    }
}
