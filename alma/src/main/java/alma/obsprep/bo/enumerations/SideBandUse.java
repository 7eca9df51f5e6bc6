package alma.obsprep.bo.enumerations;

/**
 * Which side bands of the first local oscillator a spectral window uses.
 */
public enum SideBandUse {
    SIDEBANDUSE_LSB, SIDEBANDUSE_USB, SIDEBANDUSE_BOTH
}
