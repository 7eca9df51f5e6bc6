/*
 * Only its type sets it apart; the inherited times start at zero seconds.
 */
package alma.obsprep.bo.schedblock;

@SuppressWarnings("serial")
public class BandpassCalParameters extends CalibratorParameters {
}
