package alma.hla.runtime.obsprep.util;

/**
 * An entity (project, proposal, SB...) that a look-up names cannot be found.
 */
public class UnknownEntityException extends Exception {

    /**
     * This is a checked exception, so every look-up that can throw it must declare it or catch it.
     */
    public UnknownEntityException(String message) {
        super(message);
    }
}
