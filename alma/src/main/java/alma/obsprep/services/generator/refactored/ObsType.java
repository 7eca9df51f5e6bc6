package alma.obsprep.services.generator.refactored;

/**
 * What a target of a generated SB is observed for, where it changes how its set-up is made.
 */
public enum ObsType {
    /** The DGC reference calibrator, observed in the DGC reference set-up. */
    DGCREFERENCE,
    /** A polarisation calibrator. */
    POLARIZATION
}
