/*
 * Holds a referenced field source, an adopted spectral spec and two ordered lists of parameters,
 * calibrator and science. Setters and adders store what adopt returns, or, for science parameters
 * on a target already in a SchedBlock, what that SchedBlock's hold returns; the field source is
 * stored as given. Each has/getFirst calibrator query goes through one generic class filter, so it
 * answers for the earliest entry of that kind in insertion order. The DGC checks add a receiver
 * band comparison with the parent SchedBlock's science targets, so they need both a parent and a
 * spectral spec.
 */
package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A target of a SchedBlock: a field source observed with a spectral spec, as a science target
 * (science parameters) or as a calibrator (calibrator parameters).
 */
@SuppressWarnings("serial")
public class Target extends BusinessObject {

    /** One of the SchedBlock's field sources, referenced and not held here. */
    private FieldSource fieldSource;
    /**
     * Null until set; while null, isInOtherBandThanScience reports false.
     */
    private SpectralSpec spectralSpec;
    /**
     * Calibrator parameters of any kind, in insertion order, so a target may hold several kinds
     * and several of one kind.
     */
    private final List<CalibratorParameters> calibratorParameters = new ArrayList<>();
    private final List<ScienceParameters> scienceParameters = new ArrayList<>();

    public SchedBlock getSchedBlock() {
        // Casting a null parent yields null, which the callers here read as not yet in a
        // SchedBlock; a parent of another type throws ClassCastException.
        return (SchedBlock) getParent();
    }

    public FieldSource getFieldSource() {
        return fieldSource;
    }

    public void setFieldSource(FieldSource fieldSource) {
        this.fieldSource = fieldSource;
    }

    public SpectralSpec getSpectralSpec() {
        return spectralSpec;
    }

    public void setSpectralSpec(SpectralSpec spectralSpec) {
        // The field keeps what adopt returns, not necessarily the argument itself.
        this.spectralSpec = adopt(spectralSpec);
    }

    public void addCalibratorParameters(CalibratorParameters parameters) {
        calibratorParameters.add(adopt(parameters));
    }

    /** The SchedBlock of the target holds its science parameters, once the target is in one. */
    public void addScienceParameters(ScienceParameters parameters) {
        // The parent is checked at each call, so parameters added before the target joined a
        // SchedBlock were adopted and are not passed to hold by this method later.
        scienceParameters.add(getSchedBlock() == null ? adopt(parameters) : getSchedBlock().hold(parameters));
    }

    public ScienceParameters[] getScienceParametersList() {
        // Returns a new array, empty when there are no science parameters, so changing it leaves
        // the list alone.
        return scienceParameters.toArray(new ScienceParameters[0]);
    }

    public Optional<ScienceParameters> getFirstScienceParameters() {
        // Empty when no science parameters were added.
        return scienceParameters.stream().findFirst();
    }

    private <T extends CalibratorParameters> Optional<T> getFirst(Class<T> kind) {
        // isInstance also accepts subclasses of the kind and rejects null entries, so a null in
        // the list is skipped rather than cast.
        return calibratorParameters.stream().filter(kind::isInstance).map(kind::cast).findFirst();
    }

    public boolean hasAmplitudeCalParameters() {
        return getFirst(AmplitudeCalParameters.class).isPresent();
    }

    public boolean hasBandpassCalParameters() {
        return getFirst(BandpassCalParameters.class).isPresent();
    }

    public boolean hasPhaseCalParameters() {
        return getFirst(PhaseCalParameters.class).isPresent();
    }

    public boolean hasDelayCalParameters() {
        return getFirst(DelayCalParameters.class).isPresent();
    }

    public boolean hasCheckSourceCalParameters() {
        return getFirst(CheckSourceCalParameters.class).isPresent();
    }

    public boolean hasPolarizationCalParameters() {
        return getFirst(PolarizationCalParameters.class).isPresent();
    }

    public boolean hasDGCReferenceCalParameters() {
        return getFirst(DGCReferenceCalParameters.class).isPresent();
    }

    public boolean hasDGCScienceCalParameters() {
        return getFirst(DGCScienceCalParameters.class).isPresent();
    }

    public Optional<AmplitudeCalParameters> getFirstAmplitudeCalParameters() {
        return getFirst(AmplitudeCalParameters.class);
    }

    public Optional<BandpassCalParameters> getFirstBandpassCalParameters() {
        return getFirst(BandpassCalParameters.class);
    }

    public Optional<PhaseCalParameters> getFirstPhaseCalParameters() {
        return getFirst(PhaseCalParameters.class);
    }

    public Optional<DelayCalParameters> getFirstDelayCalParameters() {
        return getFirst(DelayCalParameters.class);
    }

    public Optional<CheckSourceCalParameters> getFirstCheckSourceCalParameters() {
        return getFirst(CheckSourceCalParameters.class);
    }

    public Optional<PolarizationCalParameters> getFirstPolarizationCalParameters() {
        return getFirst(PolarizationCalParameters.class);
    }

    public Optional<DGCReferenceCalParameters> getFirstDGCReferenceParameters() {
        return getFirst(DGCReferenceCalParameters.class);
    }

    public Optional<DGCScienceCalParameters> getFirstDGCScienceParameters() {
        return getFirst(DGCScienceCalParameters.class);
    }

    public CalibratorParameters[] getCalibratorParameters() {
        return calibratorParameters.toArray(new CalibratorParameters[0]);
    }

    public PolarizationCalParameters[] getPolarizationCalParametersList() {
        // Every element passed isInstance, so storing it in the typed array cannot fail.
        return calibratorParameters.stream().filter(PolarizationCalParameters.class::isInstance).toArray(PolarizationCalParameters[]::new);
    }

    public PhaseCalParameters[] getPhaseCalParametersList() {
        return calibratorParameters.stream().filter(PhaseCalParameters.class::isInstance).toArray(PhaseCalParameters[]::new);
    }

    /**
     * An amplitude calibrator observed for a differential-gain calibration: in another receiver
     * band than the SchedBlock's science targets (band-to-band transfer).
     */
    public boolean isDGCAmplitudeCal() {
        return hasAmplitudeCalParameters() && isInOtherBandThanScience();
    }

    /** A bandpass calibrator observed for a differential-gain calibration, as above. */
    public boolean isDGCBandpassCal() {
        return hasBandpassCalParameters() && isInOtherBandThanScience();
    }

    private boolean isInOtherBandThanScience() {
        // Without its own spectral spec or a SchedBlock there is no band to compare, so the target
        // does not count as a DGC calibrator.
        if (spectralSpec == null || getSchedBlock() == null) {
            return false;
        }
        // True as soon as one science target with a spectral spec is on a different receiver band;
        // science targets without a spec are ignored, two null bands count as equal, and no
        // science targets gives false.
        return getSchedBlock().getScienceTargets().stream()
                .anyMatch(t -> t.getSpectralSpec() != null && !Objects.equals(t.getSpectralSpec().getReceiverBand(), spectralSpec.getReceiverBand()));
    }

    /** The source name and the kinds of parameters, for logs. */
    public String briefDescription() {
        StringBuilder description = new StringBuilder(fieldSource == null ? "?" : fieldSource.getSourceName());
        scienceParameters.forEach(p -> description.append(" science"));
        // Each calibrator adds its class name without "CalParameters", e.g. a source "X" with one
        // science entry and an AmplitudeCalParameters gives "X science Amplitude".
        calibratorParameters.forEach(p -> description.append(' ').append(p.getClass().getSimpleName().replace("CalParameters", "")));
        return description.toString();
    }
}
