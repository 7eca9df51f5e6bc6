/*
 * A CalibratorParameters subtype that adds no fields or methods of its own.
 */
package alma.obsprep.bo.schedblock;

@SuppressWarnings("serial")
public class DelayCalParameters extends CalibratorParameters {
}
