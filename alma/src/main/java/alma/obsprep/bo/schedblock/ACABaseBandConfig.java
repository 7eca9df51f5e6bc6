package alma.obsprep.bo.schedblock;

/** A base band of the ACA (7 m and total-power) correlator. */
@SuppressWarnings("serial")
public class ACABaseBandConfig extends AbstractBaseBandConfig {
}
