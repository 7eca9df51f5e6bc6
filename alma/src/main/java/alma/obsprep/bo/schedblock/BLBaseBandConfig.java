package alma.obsprep.bo.schedblock;

/** A base band of the baseline (12 m array) correlator. */
@SuppressWarnings("serial")
public class BLBaseBandConfig extends AbstractBaseBandConfig {
}
