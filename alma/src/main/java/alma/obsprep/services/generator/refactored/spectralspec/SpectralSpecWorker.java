/*
 * Turns a goal's spectral setup into a SpectralSpec. A subclass makes the spec and its correlator
 * configuration. createSpectralSpec then sets the source velocity, places LO1 from the spread of
 * the windows' sky frequencies, and adds one base band holding one spectral window for each
 * science window. correlatorType picks between the baseline and ACA classes for base bands and
 * windows. The lo1 field links createSpectralSpec and addNewSpectralWindow, so windows get their
 * side band and offset right only after createSpectralSpec has placed LO1.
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
import alma.obsprep.bo.schedblock.BLBaseBandConfig;
import alma.obsprep.bo.schedblock.BLSpectralWindow;
import alma.obsprep.bo.schedblock.CorrConfigMode;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Builds the spectral spec of an SB from the goal's spectral setup: one base band per science
 * window (at most four), centred on the window's sky frequency. Windows that fit in 4 GHz go in
 * the upper side band, centred in the 4-8 GHz intermediate frequency range of the receivers
 * (observatory Technical Handbook); wider set-ups put the first local oscillator (LO1) midway,
 * the lower windows in the lower side band.
 */
public abstract class SpectralSpecWorker {

    private static final int MAX_BASEBANDS = 4;
    private static final double IF_LOW_GHZ = 4;
    private static final double IF_HIGH_GHZ = 8;
    /** Window bandwidths of the correlator modes, widest first (Technical Handbook), in MHz. */
    private static final double[] MODE_BANDWIDTHS_MHZ = {1875, 937.5, 468.75, 234.375, 117.1875, 58.59375};

    protected final SpectralSetupParameters ssp;
    protected final CorrelatorType correlatorType;
    protected final Velocity lsrk;
    protected final SBGenerationContext sbContext;
    protected final CorrelatorExpert correlatorExpert = new CorrelatorExpert();
    /**
     * Written by createSpectralSpec and read by addNewSpectralWindow; it keeps the value from the
     * latest createSpectralSpec call.
     */
    private double lo1;

    protected SpectralSpecWorker(SpectralSetupParameters ssp, CorrelatorType correlatorType, Velocity lsrk, SBGenerationContext sbc) {
        this.ssp = ssp;
        this.correlatorType = correlatorType;
        this.lsrk = lsrk;
        this.sbContext = sbc;
    }

    protected abstract SpectralSpec createSpectralSpecWithCorrelatorConfiguration();

    public SpectralSpec createSpectralSpec() {
        ScienceSpectralWindow[] windows = ssp.getScienceSpectralWindow();
        // With no windows, min and max below would have no value; more than four windows would
        // need more base bands than exist.
        if (windows.length == 0 || windows.length > MAX_BASEBANDS) {
            throw new WizardSBGenerationException("A spectral setup needs one to " + MAX_BASEBANDS + " windows, not " + windows.length);
        }
        // The spec comes from the subclass first, so that the base bands added below go into its
        // correlator configuration.
        SpectralSpec spectralSpec = createSpectralSpecWithCorrelatorConfiguration();
        spectralSpec.setSourceVelocity(lsrk);
        double low = Stream.of(windows).mapToDouble(this::skyGHz).min().getAsDouble();
        double high = Stream.of(windows).mapToDouble(this::skyGHz).max().getAsDouble();
        // Example: windows at 100 and 103 GHz span 3 GHz, within 4 GHz, so LO1 = 101.5 − 6 = 95.5
        // GHz and both windows fall in the upper side band at IF 4.5 and 7.5 GHz. Windows at 100
        // and 110 GHz give LO1 = 105 GHz, with one window 5 GHz on each side.
        lo1 = high - low <= IF_HIGH_GHZ - IF_LOW_GHZ ? (low + high) / 2 - (IF_LOW_GHZ + IF_HIGH_GHZ) / 2 : (low + high) / 2;
        spectralSpec.setLO1Frequency(Frequency.createFrequencyGHZ(lo1));
        setupCommonSpectralSpecConfiguration(spectralSpec.getAbstractCorrelatorConfiguration(), ssp);
        return spectralSpec;
    }

    public void setupCommonSpectralSpecConfiguration(@NonNull AbstractCorrelatorConfiguration cc, @NonNull SpectralSetupParameters ssp) {
        int index = 1;
        for (ScienceSpectralWindow window : ssp.getScienceSpectralWindow()) {
            AbstractBaseBandConfig baseBand = addNewBaseBandConfig(cc);
            // Base bands are named BB_1, BB_2 and so on, in the order of the setup's windows.
            baseBand.getBaseBandSpecification().setBaseBandName("BB_" + index++);
            baseBand.getBaseBandSpecification().setCenterFrequency(Frequency.createFrequencyGHZ(skyGHz(window)));
            addNewSpectralWindow(baseBand, window);
        }
    }

    protected AbstractBaseBandConfig addNewBaseBandConfig(AbstractCorrelatorConfiguration cc) {
        AbstractBaseBandConfig baseBand = correlatorType == CorrelatorType.BL ? new BLBaseBandConfig() : new ACABaseBandConfig();
        cc.addBaseBandConfig(baseBand);
        return baseBand;
    }

    /**
     * The window takes the narrowest correlator mode that holds the science window, and as many
     * channels as the asked resolution gives across the science bandwidth.
     */
    protected AbstractSpectralWindow addNewSpectralWindow(AbstractBaseBandConfig bbc, ScienceSpectralWindow scienceSW) {
        AbstractSpectralWindow spw = correlatorType == CorrelatorType.BL ? new BLSpectralWindow() : new ACASpectralWindow();
        double sky = skyGHz(scienceSW);
        double bandwidthMHz = scienceSW.getBandWidth().getContentInMHz();
        double modeMHz = MODE_BANDWIDTHS_MHZ[0];
        // The modes are scanned widest first, so the last mode at least as wide as the window
        // wins. Example: a 300 MHz window passes 1875, 937.5 and 468.75 MHz and ends on 468.75. A
        // window wider than 1875 MHz fits no mode and keeps the widest.
        for (double candidate : MODE_BANDWIDTHS_MHZ) {
            if (candidate >= bandwidthMHz) {
                modeMHz = candidate;
            }
        }
        // Example: 300 MHz at 0.5 MHz resolution gives 600 channels. A resolution coarser than the
        // bandwidth still gives one channel.
        int channels = Math.max(1, (int) Math.round(bandwidthMHz / scienceSW.getSpectralResolution().getContentInMHz()));
        // The same resolution is applied across the whole mode: 468.75 / 0.5 = 937.5, which rounds
        // to 938 channels.
        int modeChannels = Math.max(1, (int) Math.round(modeMHz / scienceSW.getSpectralResolution().getContentInMHz()));
        CorrConfigMode mode = new CorrConfigMode(Frequency.createFrequencyMHZ(modeMHz), modeChannels, polarisationProducts());
        // A window below LO1 goes in the lower side band. Its offset is the distance from LO1, and
        // its bandwidth is capped at the mode's width.
        spw.configure(sky < lo1 ? SpectralSpec.SideBand.LSB : SpectralSpec.SideBand.USB, Frequency.createFrequencyGHZ(Math.abs(sky - lo1)),
                mode, Frequency.createFrequencyMHZ(Math.min(bandwidthMHz, modeMHz)), channels, scienceSW);
        bbc.addSpectralWindow(spw);
        return spw;
    }

    private String polarisationProducts() {
        return switch (ssp.getPolarisation()) {
            case SINGLE -> "XX";
            case DUAL -> "XX,YY";
            case FULL -> "XX,XY,YX,YY";
        };
    }

    private double skyGHz(ScienceSpectralWindow window) {
        // The window's centre is converted with the source velocity's reverseShift. This one
        // frequency is used for LO1, for base-band centres and for side bands.
        return lsrk.reverseShift(window.getCenterFrequency()).getContentInGHz();
    }
}
