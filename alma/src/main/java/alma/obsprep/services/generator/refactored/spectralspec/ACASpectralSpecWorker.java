/*
 * Builds an ACA spectral specification by plugging ACA-specific pieces into the shared
 * SpectralSpecWorker flow. The constructor fixes the correlator type to ACA, and the factory hook
 * creates a spec carrying an ACA correlator configuration. The remaining overrides keep the shared
 * behaviour and only narrow the objects it creates to their ACA types.
 */
package alma.obsprep.services.generator.refactored.spectralspec;

import alma.obsprep.bo.enumerations.CorrelatorType;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.schedblock.ACABaseBandConfig;
import alma.obsprep.bo.schedblock.ACASpectralWindow;
import alma.obsprep.bo.schedblock.AbstractBaseBandConfig;
import alma.obsprep.bo.schedblock.AbstractCorrelatorConfiguration;
import alma.obsprep.bo.schedblock.AbstractSpectralWindow;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.valuetypes.Velocity;

import java.util.Optional;

import lombok.NonNull;

public class ACASpectralSpecWorker extends SpectralSpecWorker {
    public ACASpectralSpecWorker(SpectralSetupParameters ssp, Velocity lsrk, SBGenerationContext sbc) {
        super(ssp, CorrelatorType.ACA, lsrk, sbc);
    }

    @Override
    protected SpectralSpec createSpectralSpecWithCorrelatorConfiguration() {
        // Optional.of throws NullPointerException if sbContext is null, so the context must be set
        // before the spec is created.
        return SpectralSpec.createSpectralSpecWithACACorrelatorConfiguration(Optional.of(sbContext));
    }

    @Override
    public void setupCommonSpectralSpecConfiguration(@NonNull AbstractCorrelatorConfiguration cc, @NonNull SpectralSetupParameters ssp) {
        super.setupCommonSpectralSpecConfiguration(cc, ssp);
    }

    @Override
    protected AbstractBaseBandConfig addNewBaseBandConfig(AbstractCorrelatorConfiguration cc) {
        // The cast throws ClassCastException if the shared code returns a base band config that is
        // not an ACA one.
        return (ACABaseBandConfig) super.addNewBaseBandConfig(cc);
    }

    @Override
    protected AbstractSpectralWindow addNewSpectralWindow(AbstractBaseBandConfig bbc, ScienceSpectralWindow scienceSW) {
        return (ACASpectralWindow) super.addNewSpectralWindow(bbc, scienceSW);
    }
}
