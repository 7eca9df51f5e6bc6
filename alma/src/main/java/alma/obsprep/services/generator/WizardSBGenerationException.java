package alma.obsprep.services.generator;

/**
 * SB generation for a science goal failed. Unchecked: callers throw it from lambdas and
 * methods that declare nothing.
 */
public class WizardSBGenerationException extends RuntimeException {

    public WizardSBGenerationException() {
        super();
    }

    public WizardSBGenerationException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public WizardSBGenerationException(Throwable cause) {
        super(cause);
    }
}
