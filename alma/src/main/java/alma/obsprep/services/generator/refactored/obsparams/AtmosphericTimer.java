package alma.obsprep.services.generator.refactored.obsparams;

import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.valuetypes.Time;

import lombok.NonNull;

/**
 * How often generated SBs calibrate the atmosphere (system temperature) in each receiver band.
 */
public final class AtmosphericTimer {

    public static Time getCycleTime(@NonNull ReceiverBand band) {
        // Read from the Atmospheric.cycle setting; zero when that setting is absent.
        return CalibrationParametersFactory.getCycleTime("Atmospheric", band);
    }

    private AtmosphericTimer() {
    }
}
