package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

/**
 * Observing parameters that make a target a calibrator; the subclass names the calibration.
 */
@SuppressWarnings("serial")
public abstract class CalibratorParameters extends BusinessObject {
}
