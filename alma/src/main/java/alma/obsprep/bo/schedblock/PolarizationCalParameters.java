package alma.obsprep.bo.schedblock;

import alma.valuetypes.Time;

import lombok.Setter;

/**
 * Adds a subscan length to the common calibration times; null until set.
 */
@SuppressWarnings("serial")
public class PolarizationCalParameters extends CalibratorParameters {

    /** The length of the subscans of a polarisation calibrator scan. */
    @Setter
    private Time subScanDuration;
}
