package alma.obsprep.bo.enumerations;

/**
 * The correlators: the baseline correlator of the 12 m array and the ACA correlator of the 7 m
 * and total-power antennas.
 */
public enum CorrelatorType {
    BL,
    ACA
}
