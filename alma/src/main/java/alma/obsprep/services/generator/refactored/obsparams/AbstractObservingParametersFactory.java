/*
 * Builds calibration timers. Each timer turns an integration time into a scan duration that
 * CorrelatorExpert works out from the spec's correlator integration duration.
 */
package alma.obsprep.services.generator.refactored.obsparams;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.generator.refactored.ObsType;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.obsprep.services.generator.refactored.spectralspec.CorrelatorExpert;
import alma.valuetypes.Time;

import lombok.NonNull;

/**
 * Makes the observing parameters of generated SB targets.
 */
public abstract class AbstractObservingParametersFactory {

    public static final class CalibrationTimerFactory {

        /**
         * @return a timer whose scans of the calibration hold whole integrations of the spec's
         * correlator, at least one
         */
        public static CalibrationTimerInterface getCalibrationTimer(@NonNull ScienceGoal goal, @NonNull SpectralSpec spectralSpec, @NonNull ObsType obsType,
                                                                    RequestedArray array, SBGenerationContext context) {
            // This value is read once, when the timer is made. The lambda keeps the number, so an
            // existing timer does not see a later change to the spec's correlator configuration.
            double integrationSecs = spectralSpec.getAbstractCorrelatorConfiguration().getIntegrationDuration().getSecs();
            CorrelatorExpert expert = new CorrelatorExpert();
            // Only the spectral spec shapes the timer. The goal, observing type, array and context
            // do not change the result.
            return integrationTime -> Time.createTimeSec(expert.calcSubscanDuration(integrationTime.getSecs(), integrationSecs, null));
        }

        private CalibrationTimerFactory() {
        }
    }
}
