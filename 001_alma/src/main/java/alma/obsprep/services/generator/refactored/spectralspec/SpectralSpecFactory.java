package alma.obsprep.services.generator.refactored.spectralspec;

import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.valuetypes.Velocity;

/**
 * Makes the spectral specs of an SB with the correlator of its array: the baseline correlator
 * for the 12 m array, the ACA correlator for the 7 m and total-power antennas.
 */
public class SpectralSpecFactory {

    private final SBGenerationContext sbContext;

    public SpectralSpecFactory(SBGenerationContext sbContext) {
        this.sbContext = sbContext;
    }

    public SpectralSpec getSpectralSpec(SpectralSetupParameters ssp, Velocity sourceVelocity) {
        SpectralSpecWorker worker = sbContext.getArray() == RequestedArray.TWELVE_M
                ? new BLSpectralSpecWorker(ssp, sourceVelocity, sbContext)
                : new ACASpectralSpecWorker(ssp, sourceVelocity, sbContext);
        return worker.createSpectralSpec();
    }
}
