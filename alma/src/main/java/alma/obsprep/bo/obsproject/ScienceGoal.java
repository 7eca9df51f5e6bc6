package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.observatorycharacteristics.capabilities.OTConfigurationHelper;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.etc.ObservingTimeCalculator;
import alma.obsprep.services.etc.Phase1DataRateCalculator;
import alma.obsprep.ot.models.sciencegoals.TechnicalJustificationModel;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.ConfigurationHelper;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.ToBeSupportedException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.util.astro.SkyPoint;
import alma.valuetypes.DataRate;
import alma.valuetypes.Frequency;
import alma.valuetypes.KeywordValue;
import alma.valuetypes.Sensitivity;
import alma.valuetypes.StorageVolume;
import alma.valuetypes.Time;
import alma.valuetypes.Velocity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * A science goal held by an ObsProgram; the ObsUnitSets generated from it name it as their
 * generating science goal. It holds what is asked (performance, spectral and calibration set-up)
 * and of which sources.
 */
@SuppressWarnings("serial")
public class ScienceGoal extends AbstractScienceGoal {
    /** The long-baseline configurations of the 12 m array (proposer's guide). */
    private static final Set<String> LONG_BASELINE_CONFIGURATIONS = Set.of("C-8", "C-9", "C-10");
    /**
     * The PWV octile (0 the driest of the seven: 0.472 to 5.186 mm) assumed for the sensitivity in
     * each receiver band, bands 1 to 10: the automatic choice by band that the technical handbook
     * describes, as recalled here; to be checked against the cycle's handbook.
     */
    private static final int[] WVC_INDEX_BY_BAND = {6, 6, 6, 6, 5, 4, 2, 1, 0, 0};

    /** A position of the goal, in absolute ICRS degrees, with the target it belongs to if any. */
    public record SourcePoint(TargetParameters target, SkyPoint skyPoint) {
        /**
         * A bean-style getter beside the record's own skyPoint() accessor.
         */
        public SkyPoint getSkyPoint() {
            return skyPoint;
        }
    }

    @Getter
    private PerformanceParameters performanceParameters;
    @Getter
    private SpectralSetupParameters spectralSetupParameters;
    /**
     * Every goal starts with its own calibration parameters, adopted when the goal is constructed.
     */
    @Getter
    private CalibrationSetupParameters calibrationSetupParameters = adopt(new CalibrationSetupParameters());
    private final List<TargetParameters> targetParameters = new ArrayList<>();
    /** Keyword settings an expert gives the goal's calibration, such as BWSW. */
    private final List<KeywordValue> expertParameters = new ArrayList<>();
    /**
     * An index into targetParameters, 0 by default. The key-target getters throw
     * IndexOutOfBoundsException while the goal has no targets.
     */
    private int keyTargetIndex;
    /** Only the 7 m array (and total power) observe the goal. */
    @Setter
    private boolean standAloneACA;
    private boolean isTPSolarRegionalMappingEnabled;
    /** A cache of the expert working on this goal; not part of the goal's content. */
    @Getter
    @Setter
    private transient Object schedBlockExpert;

    public void setPerformanceParameters(PerformanceParameters performanceParameters) {
        this.performanceParameters = adopt(performanceParameters);
    }

    public void setSpectralSetupParameters(SpectralSetupParameters spectralSetupParameters) {
        this.spectralSetupParameters = adopt(spectralSetupParameters);
    }

    public void addTargetParameters(TargetParameters target) {
        targetParameters.add(adopt(target));
    }

    public TargetParameters[] getTargetParameters() {
        return targetParameters.toArray(new TargetParameters[0]);
    }

    public int getTargetParametersCount() {
        return targetParameters.size();
    }

    /** @throws IndexOutOfBoundsException when the goal has no target of that index */
    public void setKeyTargetParameters(int index) {
        // Called only for its bounds check: an index out of range throws before keyTargetIndex
        // changes.
        targetParameters.get(index);
        keyTargetIndex = index;
    }

    public TargetParameters getKeyTargetParameters() {
        return targetParameters.get(keyTargetIndex);
    }

    /** The target that stands for all of the goal's targets: the key one. */
    public TargetParameters getSoleTargetParameters() {
        return getKeyTargetParameters();
    }

    public boolean isStandAloneACA() {
        return standAloneACA;
    }

    public boolean getIsTPSolarRegionalMappingEnabled() {
        return isTPSolarRegionalMappingEnabled;
    }

    /**
     * @return whether a target of the goal is the Sun; an object the configuration cannot map (an
     * ephemeris object) is not, and is observed with the default reference offset (FieldSourceWorkers)
     */
    public boolean isSolarScienceGoal() throws UnknownEntityException {
        // False for a goal without targets.
        return targetParameters.stream().anyMatch(target -> OTConfigurationHelper.isSun(target.getSolarSystemObject()));
    }

    /**
     * @return whether the 12 m configuration that best gives the desired resolution is a long-baseline
     * one; false when none can be chosen (no resolution or frequency set yet)
     */
    public boolean isLongBaseline() {
        try {
            // Needs both the performance and spectral set-ups. Only
            // InvalidConfigurationParametersException becomes false; other failures propagate.
            return LONG_BASELINE_CONFIGURATIONS.contains(Configuration.getBestConfiguration(performanceParameters.getDesiredAngularResolution(),
                    getRepresentativeFrequencyInSky(), RequestedArray.TWELVE_M, this).getName());
        } catch (InvalidConfigurationParametersException e) {
            return false;
        }
    }

    /** The velocity of the key target, zero without targets. */
    Velocity getSourceVelocity() {
        // Checking for targets first avoids the IndexOutOfBoundsException that
        // getKeyTargetParameters throws on an empty list.
        return targetParameters.isEmpty() ? Velocity.createVelocity(0, Velocity.UNIT_KM_PER_S) : getKeyTargetParameters().getSourceVelocity();
    }

    /** The representative frequency in the rest frame of the sources. */
    public Frequency getRepresentativeFrequency() {
        return spectralSetupParameters.getRepresentativeFrequency();
    }

    /** The representative frequency as observed: Doppler-shifted by the velocity of the key target. */
    public Frequency getRepresentativeFrequencyInSky() {
        return spectralSetupParameters.getRepresentativeFrequencyWithSkyOffset();
    }

    public ReceiverBand getReceiverBand() {
        return spectralSetupParameters.getReceiverBand();
    }

    public int getRecommendedWVCIndex() {
        ReceiverBand band = getReceiverBand();
        // Band number n reads entry n − 1, so a number outside 1 to 10 throws
        // ArrayIndexOutOfBoundsException. With no band, band 1's entry is used.
        return band == null ? WVC_INDEX_BY_BAND[0] : WVC_INDEX_BY_BAND[band.getNumber() - 1];
    }

    public boolean isFullPolarization() {
        return spectralSetupParameters.isFullPolarisation();
    }

    /** The average data rate of the goal's science targets on the array. */
    public DataRate getAverageDataRate(@NonNull Array array) throws InvalidObsProgramParametersException {
        try {
            // Here a data-rate failure becomes InvalidObsProgramParametersException. getDataVolume
            // reports the same failure as ToBeSupportedException.
            return new ObservingTimeCalculator(this).getAverageDataRate(array);
        } catch (Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException e) {
            throw new InvalidObsProgramParametersException(e);
        }
    }

    /**
     * The data volume of one visit on the array: the average data rate over the time requested
     * for all the array's configurations, overheads included, shared among the visits asked for.
     *
     * @throws ToBeSupportedException when no data rate can be determined for the set-up on the array
     */
    public StorageVolume getDataVolume(@NonNull Array array) throws ToBeSupportedException, InvalidObsProgramParametersException {
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(this);
        DataRate rate;
        try {
            // The rate is taken first, so an undeterminable rate fails before any time
            // calculation.
            rate = calculator.getAverageDataRate(array);
        } catch (Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException e) {
            throw new ToBeSupportedException("No data rate for " + getName() + " on " + array + ": " + e.getMessage());
        }
        // Time per visit, overheads included. For example, 7200 s over 2 visits at 0.5 MB/s gives
        // 3600 s × 0.5 MB/s = 1800 MB.
        double seconds = calculator.getRequestedTimeForAllConfigurations(array, true).getSecs() / performanceParameters.getNumberOfVisits();
        return StorageVolume.createStorageVolume(rate.getContentInUnits("MB/s") * seconds, "MB");
    }

    /** The selected overheads of the goal on the array, for the target. */
    public Time getOverheadTimes(@NonNull EnumSet<ObservingTimeCalculator.CalibrationOverheads> overheads, @NonNull Array array,
                                 @NonNull TargetParameters target, boolean isForFirstVisitOnly) throws InvalidObsProgramParametersException {
        ObservingTimeCalculator calculator = new ObservingTimeCalculator(this);
        // generated first, so that SBs that cannot be generated fail with this method's exception
        calculator.generateSBs(this);
        return calculator.getOverheadTimes(isForFirstVisitOnly, overheads, array, target);
    }

    public boolean isSpectralScan() {
        return spectralSetupParameters.isSpectralScan();
    }

    /** @return the 12 m configurations the goal is observed in; 0 for a stand-alone ACA goal */
    public int getNumberOf12mConfigurations() throws InvalidObsProgramParametersException {
        // A stand-alone ACA goal never reaches the configuration lookup.
        return standAloneACA ? 0 : getNumberOf12MAntennaConfigurations();
    }

    public int getExpertParametersCount() {
        return expertParameters.size();
    }

    public KeywordValue[] getExpertParameters() {
        return expertParameters.toArray(new KeywordValue[0]);
    }

    public boolean isPolarizationObservation() {
        return spectralSetupParameters.isFullPolarisation();
    }

    /**
     * @return the 12 m configurations the goal is observed in: 2 when it needs a compact one
     * beside the extended one, else 1
     */
    public int getNumberOf12MAntennaConfigurations() throws InvalidObsProgramParametersException {
        try {
            // The recommendation uses the frequency in the sky, not the rest frequency.
            return ConfigurationHelper.getRecommended12mConfigurations(this, getRepresentativeFrequencyInSky()).has12mCompactConfiguration() ? 2 : 1;
        } catch (InvalidConfigurationParametersException e) {
            throw new InvalidObsProgramParametersException(e);
        }
    }

    /**
     * The dynamic ranges of the goal's targets as observed by the SBs: a target's expected peak
     * flux (continuum, or line) over the sensitivity its SB target reaches; the highest of each
     * and its target. The spectral one is wanted over the line's width, or over the bandwidth of
     * the goal's sensitivity when the width is unknown. A target without an expected flux or a
     * sensitivity has none (0).
     *
     * @param observedBy the goal's targets, with the SB observing each
     */
    public ExpectedPropertiesElements getConsolidatedExpectedProperties(@NonNull Map<TargetParameters, SchedBlock> observedBy) {
        double imaging = 0;
        double spectral = 0;
        TargetParameters imagingTarget = null;
        TargetParameters spectralTarget = null;
        for (Map.Entry<TargetParameters, SchedBlock> entry : observedBy.entrySet()) {
            TargetParameters target = entry.getKey();
            // The SB target is matched by source name. With no match or no science parameters,
            // reached stays null and both ranges are 0 for that target.
            Sensitivity reached = entry.getValue().getScienceTargets().stream()
                    .filter(t -> Objects.equals(t.getFieldSource().getSourceName(), target.getSourceName()))
                    .findFirst().flatMap(Target::getFirstScienceParameters).map(ScienceParameters::getSensitivityGoal).orElse(null);
            double targetImaging = dynamicRange(target.getExpectedPeakFlux(), reached);
            double targetSpectral = dynamicRange(target.getExpectedPeakLineFlux(), reached);
            // The first target is always taken, so a non-empty map names a target even when every
            // range is 0. Ties keep the target that comes earlier in the map's iteration order.
            if (imagingTarget == null || targetImaging > imaging) {
                imaging = targetImaging;
                imagingTarget = target;
            }
            if (spectralTarget == null || targetSpectral > spectral) {
                spectral = targetSpectral;
                spectralTarget = target;
            }
        }
        // The fallback reads the goal's sensitivity bandwidth, so it needs the performance
        // parameters to have this goal as parent.
        Frequency bandwidth = spectralTarget != null && spectralTarget.getExpectedLineWidth() != null
                ? spectralTarget.getExpectedLineWidth() : performanceParameters.getSensitivityFrequencyWidth();
        return new ExpectedPropertiesElements(imaging, imagingTarget, spectral, spectralTarget, bandwidth);
    }

    private static double dynamicRange(Sensitivity flux, Sensitivity noise) {
        // Zero or negative noise gives 0 instead of a division. For example, a 10 mJy peak over
        // 0.1 mJy noise gives 100.
        if (flux == null || noise == null || noise.getContent() <= 0) {
            return 0;
        }
        return flux.getContentInUnits(TechnicalJustificationModel.FLUX_CALC_UNIT) / noise.getContentInUnits(TechnicalJustificationModel.FLUX_CALC_UNIT);
    }

    /**
     * @throws UnknownEntityException when the goal belongs to no proposal
     */
    public ObsProposal getObsProposal() throws UnknownEntityException {
        // Walks up the parents; the nearest ObsProposal ancestor is returned.
        for (BusinessObject node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof ObsProposal proposal) {
                return proposal;
            }
        }
        throw new UnknownEntityException("Science goal " + getName() + " belongs to no proposal");
    }
}
