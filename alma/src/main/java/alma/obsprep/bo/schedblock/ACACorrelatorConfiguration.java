package alma.obsprep.bo.schedblock;

/** The configuration of the ACA (7 m and total-power) correlator. */
@SuppressWarnings("serial")
public class ACACorrelatorConfiguration extends AbstractCorrelatorConfiguration {
}
