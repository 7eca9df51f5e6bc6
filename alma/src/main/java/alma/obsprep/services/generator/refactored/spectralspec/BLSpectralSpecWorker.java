/*
 * Builds a BL spectral specification through the shared SpectralSpecWorker flow, with the
 * correlator type fixed to BL. The factory hook creates a spec with a BL correlator configuration.
 * Common setup then also sets a dump duration, and each new spectral window also gets its
 * correlation bits. Base band creation is shared and is only narrowed to the BL type.
 */
package alma.obsprep.services.generator.refactored.spectralspec;

import alma.obsprep.bo.enumerations.CorrelatorType;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.schedblock.AbstractBaseBandConfig;
import alma.obsprep.bo.schedblock.AbstractCorrelatorConfiguration;
import alma.obsprep.bo.schedblock.AbstractSpectralWindow;
import alma.obsprep.bo.schedblock.BLBaseBandConfig;
import alma.obsprep.bo.schedblock.BLCorrelatorConfiguration;
import alma.obsprep.bo.schedblock.BLSpectralWindow;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.valuetypes.Time;
import alma.valuetypes.Velocity;

import java.util.Optional;

public class BLSpectralSpecWorker extends SpectralSpecWorker {
    public BLSpectralSpecWorker(SpectralSetupParameters ssp, Velocity lsrk, SBGenerationContext sbc) {
        super(ssp, CorrelatorType.BL, lsrk, sbc);
    }

    @Override
    protected SpectralSpec createSpectralSpecWithCorrelatorConfiguration() {
        return SpectralSpec.createSpectralSpecWithBLCorrelatorConfiguration(Optional.of(sbContext));
    }

    @Override
    public void setupCommonSpectralSpecConfiguration(AbstractCorrelatorConfiguration cc, SpectralSetupParameters ssp) {
        super.setupCommonSpectralSpecConfiguration(cc, ssp);

        // The cast assumes cc came from the BL spec created above. Any other configuration type
        // throws ClassCastException.
        BLCorrelatorConfiguration blcc = (BLCorrelatorConfiguration) cc;
        // correlatorExpert computes the duration in milliseconds, so the value is wrapped with
        // UNIT_MS. It runs after the shared setup has been applied.
        blcc.setDumpDuration(Time.createTime(correlatorExpert.calcDumpDurationInmsecs(), Time.UNIT_MS));
    }

    @Override
    protected AbstractBaseBandConfig addNewBaseBandConfig(AbstractCorrelatorConfiguration cc) {
        return (BLBaseBandConfig) super.addNewBaseBandConfig(cc);
    }

    @Override
    protected AbstractSpectralWindow addNewSpectralWindow(AbstractBaseBandConfig bbc, ScienceSpectralWindow scienceSW) {
        // A window that is not a BLSpectralWindow fails this cast with ClassCastException.
        BLSpectralWindow spw = (BLSpectralWindow) super.addNewSpectralWindow(bbc, scienceSW);
        // Every BL window created here is given the 2x2 correlation bits setting.
        spw.setCorrelationBits(BLSpectralWindow.CORRELATIONBITS_BITS_2X2);
        return spw;
    }
}
