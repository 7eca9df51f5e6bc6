package alma.obsprep.services.calibration;

/**
 * The kinds of calibration a time estimate accounts for; the calibration settings are keyed by
 * these names.
 */
public enum CalType {
    /**
     * Renaming a constant changes its settings keys, such as Amplitude.slew.
     */
    Amplitude,
    Atmospheric,
    Bandpass,
    CheckSource,
    Delay,
    DGCAmplitude,
    DGCBandpass,
    DGCReference,
    DGCScience,
    Phase,
    Pointing,
    Polarization,
    SidebandRatio
}
