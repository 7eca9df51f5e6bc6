package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.observatorycharacteristics.capabilities.OTConfigurationHelper;
import alma.observatorycharacteristics.configuration.NonSiderealObjectType;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.util.astro.SkyPoint;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

import java.util.ArrayList;
import java.util.List;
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
        public SkyPoint getSkyPoint() {
            return skyPoint;
        }
    }

    @Getter
    @Setter
    private String name;
    @Getter
    private PerformanceParameters performanceParameters;
    @Getter
    private SpectralSetupParameters spectralSetupParameters;
    @Getter
    private CalibrationSetupParameters calibrationSetupParameters = adopt(new CalibrationSetupParameters());
    private final List<TargetParameters> targetParameters = new ArrayList<>();
    private int keyTargetIndex;
    /** Only the 7 m array (and total power) observe the goal. */
    @Setter
    private boolean standAloneACA;
    @Setter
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
     * @return whether a target of the goal is the Sun
     * @throws UnknownEntityException when a target names a solar-system object that is not known
     */
    public boolean isSolarScienceGoal() throws UnknownEntityException {
        for (TargetParameters target : targetParameters) {
            if (target.getSolarSystemObject() != null) {
                try {
                    if (OTConfigurationHelper.mapSiderealObject(target.getSolarSystemObject()) == NonSiderealObjectType.SUN) {
                        return true;
                    }
                } catch (OTConfigurationHelper.UnableToMapSiderealObjectException e) {
                    throw new UnknownEntityException(e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * @return whether the 12 m configuration that best gives the desired resolution is a long-baseline
     * one; false when none can be chosen (no resolution or frequency set yet)
     */
    public boolean isLongBaseline() {
        try {
            return LONG_BASELINE_CONFIGURATIONS.contains(Configuration.getBestConfiguration(performanceParameters.getDesiredAngularResolution(),
                    getRepresentativeFrequencyInSky(), RequestedArray.TWELVE_M, this).getName());
        } catch (InvalidConfigurationParametersException e) {
            return false;
        }
    }

    /** The velocity of the key target, zero without targets. */
    Velocity getSourceVelocity() {
        return targetParameters.isEmpty() ? Velocity.createVelocity(0, Velocity.UNIT_KM_PER_S) : getKeyTargetParameters().getSourceVelocity();
    }

    /** The representative frequency in the rest frame of the sources. */
    public Frequency getRepresentativeFrequency() {
        return spectralSetupParameters.getRepresentativeFrequency();
    }

    /** The representative frequency as observed: Doppler-shifted by the velocity of the key target. */
    public Frequency getRepresentativeFrequencyInSky() {
        return getSourceVelocity().reverseShift(getRepresentativeFrequency());
    }

    public ReceiverBand getReceiverBand() {
        return spectralSetupParameters.getReceiverBand();
    }

    public int getRecommendedWVCIndex() {
        ReceiverBand band = getReceiverBand();
        return band == null ? WVC_INDEX_BY_BAND[0] : WVC_INDEX_BY_BAND[band.getNumber() - 1];
    }

    /**
     * @throws UnknownEntityException when the goal belongs to no proposal
     */
    public ObsProposal getObsProposal() throws UnknownEntityException {
        for (BusinessObject node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof ObsProposal proposal) {
                return proposal;
            }
        }
        throw new UnknownEntityException("Science goal " + name + " belongs to no proposal");
    }
}
