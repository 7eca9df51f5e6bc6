/*
 * Adds no members; it inherits the integration and cycle times, both zero seconds until set.
 */
package alma.obsprep.bo.schedblock;

@SuppressWarnings("serial")
public class AmplitudeCalParameters extends CalibratorParameters {
}
