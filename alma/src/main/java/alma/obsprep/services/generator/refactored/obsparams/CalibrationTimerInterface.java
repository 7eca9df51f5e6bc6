package alma.obsprep.services.generator.refactored.obsparams;

import alma.valuetypes.Time;

/**
 * Times the scans of a calibration.
 */
public interface CalibrationTimerInterface {

    /** @return the length of a calibration scan that integrates for about the given time */
    Time getScanDuration(Time integrationTime);
}
