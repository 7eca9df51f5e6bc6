package alma.obsprep.bo.obsproject;

/**
 * No set-up satisfies what the science goal asks for (a spectral scan that no tunings can cover).
 */
public class UnableToFindSolutionException extends Exception {

    /**
     * A checked exception, so callers must handle a goal that no set-up can satisfy.
     */
    public UnableToFindSolutionException(String message) {
        super(message);
    }
}
