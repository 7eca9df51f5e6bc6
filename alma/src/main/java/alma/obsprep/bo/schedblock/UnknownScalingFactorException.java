/*
 * Checked exception with only a message, thrown when no resolution scaling factor is known.
 */
package alma.obsprep.bo.schedblock;

@SuppressWarnings("serial")
public class UnknownScalingFactorException extends Exception {

    public UnknownScalingFactorException(String message) {
        super(message);
    }
}
