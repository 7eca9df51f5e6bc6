package alma.obsprep.services.generator.refactored.obsparams;

/**
 * The observing parameters of a calibration cannot be worked out for the goal's set-up.
 */
public class UnableToDetermineCalibrationParametersException extends Exception {

    /**
     * Checked, so every caller has to catch or declare it.
     */
    public UnableToDetermineCalibrationParametersException(String message) {
        super(message);
    }
}
