package alma.obsprep.services.generator.refactored;

import alma.observatorycharacteristics.capabilities.AlmaCapabilities;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate;
import alma.obsprep.services.generator.refactored.spectralspec.SpectralSpecFactory;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Decides whether a science goal needs differential gain calibration (DGC) and by which strategy:
 * band-to-band (B2B), where the phase calibrator is observed in a lower receiver band and the
 * gain difference between the bands is calibrated, or bandwidth switching (BWSW), where it is
 * observed in the same band over a wider bandwidth than the science windows.
 */
public abstract class DGCExpert {

    /**
     * Kept in EnumSets, so this declaration order is the iteration order of every strategy set.
     */
    public enum DGCTypeEnum {
        DGCBandToBand,
        DGCBandwidthSwitching
    }

    /** What the B2B decision found; B2B is scheduled on the outcomes that say so. */
    public enum B2BSchedulingOutcome {
        Scheduled(true),
        /**
         * A weak calibrator still leads to B2B being scheduled.
         */
        B2BWeakCalibratorFound(true),
        /** The catalogue cannot be asked: B2B is scheduled to be safe. */
        FailedToCommunicateWithCalibratorServer(true),
        NotScheduled(false),
        ScienceGoalConfigurationIncompatible(false),
        NoCalibratorFoundInCatalogue(false),
        SuitableInBandCalibratorFound(false),
        UnuseableB2BCalibratorFound(false),
        UseBWSW(false);

        private final boolean toBeScheduled;

        B2BSchedulingOutcome(boolean toBeScheduled) {
            this.toBeScheduled = toBeScheduled;
        }

        public boolean isB2BToBeScheduled() {
            return toBeScheduled;
        }
    }

    /** What the BWSW decision found; BWSW is scheduled on the outcomes that say so. */
    public enum BWSWSchedulingOutcome {
        Scheduled(true),
        BWSWWeakCalibratorFound(true),
        NotScheduled(false),
        ScienceGoalConfigurationIncompatible(false),
        NoCalibratorFoundInCatalogue(false),
        /**
         * Unlike B2B, a catalogue that cannot be asked does not schedule BWSW.
         */
        FailedToCommunicateWithCalibratorServer(false);

        private final boolean toBeScheduled;

        BWSWSchedulingOutcome(boolean toBeScheduled) {
            this.toBeScheduled = toBeScheduled;
        }

        public boolean isBWSWToBeScheduled() {
            return toBeScheduled;
        }
    }

    /**
     * Both strategies, read-only; callers cannot add to or remove from it.
     */
    public static final Set<DGCTypeEnum> allDGCStrategies = Collections.unmodifiableSet(EnumSet.allOf(DGCTypeEnum.class));

    /** The receiver bands B2B is offered in (observatory capabilities). */
    protected final List<ReceiverBand> dgcB2BLegalBands = AlmaCapabilities.getInstance().getDGCB2BReceiverBands();

    /**
     * @param isTM2 decide for the SB of the 12 m compact configuration rather than the extended one
     */
    public static DGCExpert getExpert(boolean isTM2) {
        // Every call builds a new expert; only the online-calibrator kind is ever returned.
        return new DGCOnlineCalibratorExpert(isTM2);
    }

    public abstract boolean isDGCScheduled(ScienceGoal scienceGoal, boolean isB2B);

    public abstract Set<DGCTypeEnum> resolveWhichDGCStrategyToUse(ScienceGoal userDefinedScienceGoal, RequestedArray array,
            Optional<SBGeneratorTemplate.SchedBlockType> sbType, Set<DGCTypeEnum> dgc_before_override,
            Optional<EnumSet<SBGeneratorTemplate.SBGenerationSchema>> sbGenerationSchemas);

    /** @param considerOverride whether the user's DGC override stops DGC */
    public abstract B2BSchedulingOutcome isB2BScheduled(ScienceGoal clusteredScienceGoal, boolean considerOverride);

    /** @param considerOverride whether the user's DGC override stops DGC */
    public abstract BWSWSchedulingOutcome isBWSWScheduled(ScienceGoal clusteredScienceGoal, boolean considerOverride);

    protected abstract B2BSchedulingOutcome isB2BRequirementsMet(ScienceGoal scienceGoal);

    public abstract BWSWSchedulingOutcome isBWSWRequirementsMet(ScienceGoal scienceGoal);

    /** @return the DGC strategies the goal is scheduled with: none, one or both */
    public Set<DGCTypeEnum> dgcObservingStrategiesRequired(@NonNull ScienceGoal scienceGoal, boolean considerOverride) {
        // B2B and BWSW are decided independently and neither excludes the other, so the set can
        // hold both.
        EnumSet<DGCTypeEnum> strategies = EnumSet.noneOf(DGCTypeEnum.class);
        if (isB2BScheduled(scienceGoal, considerOverride).isB2BToBeScheduled()) {
            strategies.add(DGCTypeEnum.DGCBandToBand);
        }
        // The BWSW decision is always asked, even when B2B is already chosen.
        if (isBWSWScheduled(scienceGoal, considerOverride).isBWSWToBeScheduled()) {
            strategies.add(DGCTypeEnum.DGCBandwidthSwitching);
        }
        return strategies;
    }

    /**
     * @return whether the goal's science windows leave bandwidth for switching to: spectral-line
     * windows narrower together than the reference set-up, as only then does bandwidth switching pay
     */
    protected boolean isNonOverlappingBandwidthBWSWCompliant(@NonNull ScienceGoal scienceGoal) {
        SpectralSetupParameters ssp = scienceGoal.getSpectralSetupParameters();
        // Continuum goals never qualify. Window widths are summed without regard to overlap and
        // compared strictly: two 2 GHz windows count as 4 GHz, and a sum equal to the reference
        // fails.
        return ssp.isSpectralLine() && Stream.of(ssp.getScienceSpectralWindow())
                .mapToDouble(w -> w.getBandWidth().getContentInGHz()).sum() < SpectralSpecFactory.REFERENCE_BANDWIDTH_GHZ;
    }
}
