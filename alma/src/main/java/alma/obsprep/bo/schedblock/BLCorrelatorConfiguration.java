package alma.obsprep.bo.schedblock;

/** The configuration of the baseline (12 m array) correlator. */
@SuppressWarnings("serial")
public class BLCorrelatorConfiguration extends AbstractCorrelatorConfiguration {
}
