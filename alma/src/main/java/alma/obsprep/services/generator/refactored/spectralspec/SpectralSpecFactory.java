package alma.obsprep.services.generator.refactored.spectralspec;

import alma.observatorycharacteristics.capabilities.AlmaCapabilities;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.schedblock.AbstractCorrelatorConfiguration;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.generator.refactored.DGCExpert;
import alma.obsprep.services.generator.refactored.ObsType;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Frequency;
import alma.valuetypes.Time;
import alma.valuetypes.Velocity;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Makes the spectral specs of an SB with the correlator of its array: the baseline correlator
 * for the 12 m array, the ACA correlator for the 7 m and total-power antennas.
 */
public class SpectralSpecFactory {

    private final SBGenerationContext sbContext;

    /*
     * The DGC reference set-up: four windows of 1.875 GHz, the widest correlator mode, at 128
     * channels (time-division mode), centred 5 and 7 GHz either side of LO1 in the 4-8 GHz
     * intermediate frequency range (Technical Handbook).
     */
    private static final double[] REFERENCE_IF_OFFSETS_GHZ = {-7, -5, 5, 7};
    private static final double REFERENCE_WINDOW_GHZ = 1.875;
    private static final int REFERENCE_CHANNELS = 128;
    /** The bandwidth the DGC reference set-up spans. */
    public static final double REFERENCE_BANDWIDTH_GHZ = REFERENCE_IF_OFFSETS_GHZ.length * REFERENCE_WINDOW_GHZ;
    /** LO1 lies this far inside a band's RF edges, so that windows at IF 4 to 8 GHz stay in the band. */
    private static final double LO1_EDGE_MARGIN_GHZ = 8;
    /**
     * Internal cycles of a DGC scan: bandwidth switching stays in one tuning and switches fast,
     * band-to-band retunes the receivers at each switch, so fewer cycles fit (the cases of the
     * combined DGC scan time of the time estimates).
     */
    private static final int BWSW_INTERNAL_CYCLES = 5;
    private static final int B2B_INTERNAL_CYCLES = 3;

    /**
     * Unset until setDGCCalibratorReturnType is called. getDGCFrequencySetup requires it.
     */
    private DGCExpert.DGCTypeEnum dgcCalibratorReturnType;

    public SpectralSpecFactory(SBGenerationContext sbContext) {
        this.sbContext = sbContext;
    }

    /** The DGC strategy whose reference set-up a DGC reference target is given. */
    public void setDGCCalibratorReturnType(DGCExpert.DGCTypeEnum dgcCalibratorReturnType) {
        this.dgcCalibratorReturnType = dgcCalibratorReturnType;
    }

    /**
     * The spectral spec of a target observed for the purpose: a DGC reference target gets the
     * reference set-up of the DGC set-up given, else of the one worked out for the goal; any other
     * target the goal's set-up.
     */
    public SpectralSpec getSpectralSpec(SpectralSetupParameters ssp, Velocity sourceVelocity, ObsType obsType, Optional<DGCB2BFrequencySetup> dgcSetup) {
        // Only DGC reference targets get the reference set-up. Every other purpose goes straight
        // to the goal's set-up and ignores dgcSetup.
        if (obsType != ObsType.DGCREFERENCE) {
            return getSpectralSpec(ssp, sourceVelocity);
        }
        // The set-up is worked out only when none is given. In that case the DGC strategy must
        // already be set.
        DGCB2BFrequencySetup setup = dgcSetup.orElseGet(() -> getDGCFrequencySetup(ssp, sourceVelocity));
        SpectralSetupParameters reference = new SpectralSetupParameters();
        // There is one window per reference centre, so four windows, one for each IF offset.
        for (Frequency centre : setup.getSpwCentres()) {
            ScienceSpectralWindow window = new ScienceSpectralWindow();
            window.setCenterFrequency(centre);
            window.setBandWidth(Frequency.createFrequencyGHZ(REFERENCE_WINDOW_GHZ));
            // 1.875 GHz / 128 gives about 14.6 MHz per channel.
            window.setSpectralResolution(Frequency.createFrequencyGHZ(REFERENCE_WINDOW_GHZ / REFERENCE_CHANNELS));
            reference.addScienceSpectralWindow(window);
        }
        // The reference windows are sky frequencies already
        return getSpectralSpec(reference, Velocity.createVelocity(0, Velocity.UNIT_KM_PER_S));
    }

    /**
     * Works out the DGC set-up of the goal's science set-up for the DGC strategy. Bandwidth
     * switching keeps the science tuning. Band-to-band observes the reference at LO1 of the
     * science tuning divided by the smallest whole number that puts it in the LO1 range of a lower
     * band the calibrator catalogue covers (84 GHz up) and that is no band-to-band band itself: a
     * harmonic set-up with the smallest frequency ratio. When no such band is found, the lower band
     * whose LO1 range centre lies nearest half the science LO1 is used at that centre.
     */
    public DGCB2BFrequencySetup getDGCFrequencySetup(SpectralSetupParameters ssp, Velocity sourceVelocity) {
        // setDGCCalibratorReturnType must be called first; without it this fails at once.
        Objects.requireNonNull(dgcCalibratorReturnType, "No DGC strategy is set");
        // The science LO1 comes from a full spectral spec built for this SB's array.
        double scienceLO1 = getSpectralSpec(ssp, sourceVelocity).getLO1Frequency().getContentInGHz();
        ReceiverBand scienceBand = ssp.getReceiverBand();
        boolean b2b = dgcCalibratorReturnType == DGCExpert.DGCTypeEnum.DGCBandToBand;
        ReceiverBand referenceBand = scienceBand;
        double lo1 = scienceLO1;
        // Bandwidth switching keeps the science band and LO1, and counts as harmonic.
        boolean harmonic = true;
        if (b2b) {
            // Candidates lie wholly below the science LO1, start at 84 GHz or above, and are not
            // band-to-band bands themselves.
            List<ReceiverBand> candidates = Stream.of(ReceiverBand.values())
                    .filter(band -> band.getRFMin() >= 84 && band.getRFMax() < scienceLO1
                            && !AlmaCapabilities.getInstance().getDGCB2BReceiverBands().contains(band)).toList();
            referenceBand = null;
            // n starts at 2 and stops once LO1/n falls below 92 GHz (84 plus the 8 GHz margin).
            // For example, a science LO1 of 600 GHz tries 300, 200, 150, 120 and 100 GHz. The
            // first candidate band, in enum order, whose LO1 range holds LO1/n wins.
            for (int n = 2; referenceBand == null && scienceLO1 / n >= LO1_EDGE_MARGIN_GHZ + 84; n++) {
                double candidateLO1 = scienceLO1 / n;
                referenceBand = candidates.stream().filter(band -> lo1Range(band).contains(Frequency.createFrequencyGHZ(candidateLO1)))
                        .findFirst().orElse(null);
                // lo1 keeps the last candidate tried. When no band matched, it is replaced below.
                lo1 = candidateLO1;
            }
            if (referenceBand == null) {
                harmonic = false;
                // As a fallback, the band whose centre is nearest half the science LO1 is used.
                // This throws when there are no candidates at all.
                referenceBand = candidates.stream().min((x, y) -> Double.compare(Math.abs(centre(x) - scienceLO1 / 2),
                        Math.abs(centre(y) - scienceLO1 / 2))).orElseThrow(() -> new IllegalStateException("No band-to-band reference band below "
                        + scienceBand));
                lo1 = centre(referenceBand);
            }
        }
        // An effectively final copy, because lo1 is reassigned and the lambda below cannot capture
        // it.
        double referenceLO1 = lo1;
        // Reference windows sit at LO1 −7, −5, +5 and +7 GHz. For an LO1 of 100 GHz that is 93,
        // 95, 105 and 107 GHz.
        return DGCB2BFrequencySetup.builder()
                .lo1Range(lo1Range(referenceBand))
                .spwCentres(DoubleStream.of(REFERENCE_IF_OFFSETS_GHZ).mapToObj(offset -> Frequency.createFrequencyGHZ(referenceLO1 + offset)).toList())
                .frequencySwitchingMode(harmonic ? DGCB2BFrequencySetup.HarmonicEnum.HARMONIC : DGCB2BFrequencySetup.HarmonicEnum.NONHARMONIC)
                .scienceReceiverBand(scienceBand)
                .referenceReceiverBand(referenceBand)
                .array(sbContext.getArray())
                .internalCycleCount(b2b ? B2B_INTERNAL_CYCLES : BWSW_INTERNAL_CYCLES)
                .build();
    }

    private static FrequencyRange lo1Range(ReceiverBand band) {
        // The LO1 range is centred on the band, with a width of the RF span less 16 GHz. A band
        // spanning 84 to 116 GHz gives an LO1 range of 92 to 108 GHz.
        return FrequencyRange.fastCentredOn(Frequency.createFrequencyGHZ(centre(band)),
                Frequency.createFrequencyGHZ(band.getRFMax() - band.getRFMin() - 2 * LO1_EDGE_MARGIN_GHZ));
    }

    private static double centre(ReceiverBand band) {
        return (band.getRFMin() + band.getRFMax()) / 2;
    }

    public SpectralSpec getSpectralSpec(SpectralSetupParameters ssp, Velocity sourceVelocity) {
        // Only the 12 m array gets the baseline-correlator worker. The 7 m, total-power and any
        // other array get the ACA worker.
        SpectralSpecWorker worker = sbContext.getArray() == RequestedArray.TWELVE_M
                ? new BLSpectralSpecWorker(ssp, sourceVelocity, sbContext)
                : new ACASpectralSpecWorker(ssp, sourceVelocity, sbContext);
        SpectralSpec spectralSpec = worker.createSpectralSpec();
        // 90-degree Walsh switching is done by the 12 m array's baseline correlator
        spectralSpec.getAbstractCorrelatorConfiguration().setEnable90DegreeWalshFunction(ssp.isWalshSwitching() && sbContext.getArray() == RequestedArray.TWELVE_M);
        return spectralSpec;
    }

    /**
     * Times the correlator of a spec in time division mode: with defaults, its integration becomes
     * the correlator's usual dump again; the subscans of the spec's target are then rounded to
     * whole integrations.
     */
    public static void calculateTDMTimeAndDurations(boolean defaults, @NonNull SpectralSpec spectralSpec, SBGenerationContext context) {
        CorrelatorExpert expert = new CorrelatorExpert();
        AbstractCorrelatorConfiguration correlator = spectralSpec.getAbstractCorrelatorConfiguration();
        // Without defaults, the integration already on the correlator is kept.
        if (defaults) {
            correlator.setIntegrationDuration(Time.createTime(expert.calcDumpDurationInmsecs(), Time.UNIT_MS));
        }
        // Read after the optional reset, so subscans round to the integration now in force. At
        // 1.008 s, a 30 s subscan becomes 30.24 s.
        double integrationSecs = correlator.getIntegrationDuration().getSecs();
        // Subscans are adjusted only when the spec's parent is a Target; otherwise only the
        // integration may change.
        if (spectralSpec.getParent() instanceof Target target) {
            for (ScienceParameters parameters : target.getScienceParametersList()) {
                // No maximum is passed, so subscans are never capped here.
                parameters.setSubScanDuration(Time.createTimeSec(expert.calcSubscanDuration(parameters.getSubScanDuration().getSecs(), integrationSecs, null)));
            }
        }
    }
}
