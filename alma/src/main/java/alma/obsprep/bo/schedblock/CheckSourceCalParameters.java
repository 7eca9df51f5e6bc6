/*
 * Adds no members to CalibratorParameters; its class alone marks the kind of calibration.
 */
package alma.obsprep.bo.schedblock;

@SuppressWarnings("serial")
public class CheckSourceCalParameters extends CalibratorParameters {
}
