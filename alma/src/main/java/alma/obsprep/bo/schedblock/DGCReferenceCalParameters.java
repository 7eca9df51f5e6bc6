/*
 * Inherits both times unchanged; unlike the science side, it keeps no internal cycle count.
 */
package alma.obsprep.bo.schedblock;

@SuppressWarnings("serial")
public class DGCReferenceCalParameters extends CalibratorParameters {
}
