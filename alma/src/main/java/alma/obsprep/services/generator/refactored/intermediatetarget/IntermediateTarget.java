package alma.obsprep.services.generator.refactored.intermediatetarget;

import alma.obsprep.bo.schedblock.CalibratorParameters;
import alma.obsprep.bo.schedblock.SpectralSpec;

/**
 * A calibrator target worked out for an SB before it is added to the SB: its source, the spectral
 * spec it is observed in and its calibrator parameters.
 */
public record IntermediateTarget(String sourceName, SpectralSpec spectralSpec, CalibratorParameters parameters) {
}
