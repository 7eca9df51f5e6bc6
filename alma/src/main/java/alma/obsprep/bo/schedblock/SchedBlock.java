/*
 * Holds one scheduling block as fixed child parts created with it, plus growing lists of targets,
 * field sources, observing groups, spectral specs and expert parameters. Most held parts go
 * through adopt, but spectral specs and expert parameters are stored as given. The array-type
 * checks all read the transient generation context, so they answer false until
 * setSbGenerationContext is called. Target queries filter the insertion-ordered target list, and
 * adding a target also holds each of its science parameters.
 */
package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.annotations.ObsUnitSetComponent;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproposal.TimeAllocationBreakdown;
import alma.obsprep.services.generator.refactored.ObsType;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate.SchedBlockType;
import alma.valuetypes.KeywordValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A scheduling block: its targets, observed in observing groups, its scheduling constraints and
 * its execution control. A generated SchedBlock keeps the context it was generated in, which
 * tells its array and configuration.
 */
@SuppressWarnings("serial")
public class SchedBlock extends BusinessObject implements ObsUnitSetComponent {

    /** No science goal above this SchedBlock could be found. */
    public static class UnableToFindParentScienceGoalException extends Exception {
        public UnableToFindParentScienceGoalException(String message) {
            super(message);
        }
    }

    /**
     * These four parts are final and built with the block, so their getters always return the same
     * instance and no setter can replace them.
     */
    private final SchedulingConstraints schedulingConstraints = adopt(new SchedulingConstraints());
    private final SchedBlockControl schedBlockControl = adopt(new SchedBlockControl());
    private final ObsUnitControl obsUnitControl = adopt(new ObsUnitControl());
    private final TimeAllocationBreakdown timeAllocationBreakdown = adopt(new TimeAllocationBreakdown());
    /**
     * Stored without adopt, unlike targets and field sources.
     */
    private final List<KeywordValue> expertParameters = new ArrayList<>();
    /** The spectral specs of the SB; its targets reference them. */
    private final List<SpectralSpec> spectralSpecs = new ArrayList<>();
    /**
     * Kept in insertion order; getObservingGroup(int) indexes this list and ignores each group's
     * own index field.
     */
    private final List<ObservingGroup> observingGroups = new ArrayList<>();
    /**
     * Being transient, this is not serialised and is null after deserialisation, so every type
     * check then returns false.
     */
    private transient SBGenerationContext sbGenerationContext;
    /**
     * Insertion order is kept, and every getAllTargets result follows it.
     */
    private final List<Target> targets = new ArrayList<>();
    private final List<FieldSource> fieldSources = new ArrayList<>();
    private String entityID;
    private String name;

    public static SchedBlock createSchedBlock() {
        return new SchedBlock();
    }

    public SchedulingConstraints getSchedulingConstraints() {
        return schedulingConstraints;
    }

    public SchedBlockControl getSchedBlockControl() {
        return schedBlockControl;
    }

    public ObsUnitControl getObsUnitControl() {
        return obsUnitControl;
    }

    public TimeAllocationBreakdown getTimeAllocationBreakdown() {
        return timeAllocationBreakdown;
    }

    public void addExpertParameter(KeywordValue expertParameter) {
        expertParameters.add(expertParameter);
    }

    /**
     * Returns a new array each call, so changing the array leaves the list untouched.
     */
    public KeywordValue[] getExpertParameter() {
        return expertParameters.toArray(new KeywordValue[0]);
    }

    public SpectralSpec[] getSpectralSpec() {
        return spectralSpecs.toArray(new SpectralSpec[0]);
    }

    public void addSpectralSpec(SpectralSpec spectralSpec) {
        spectralSpecs.add(spectralSpec);
    }

    /**
     * Removes the first element equal to the argument and does nothing if there is none.
     */
    public void removeSpectralSpec(SpectralSpec spectralSpec) {
        spectralSpecs.remove(spectralSpec);
    }

    public ObservingGroup[] getObservingGroup() {
        return observingGroups.toArray(new ObservingGroup[0]);
    }

    public int getObservingGroupCount() {
        return observingGroups.size();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getObservingGroupCount() - 1.
     */
    public ObservingGroup getObservingGroup(int index) {
        return observingGroups.get(index);
    }

    public void addObservingGroup(ObservingGroup observingGroup) {
        observingGroups.add(adopt(observingGroup));
    }

    public SBGenerationContext getSbGenerationContext() {
        return sbGenerationContext;
    }

    public void setSbGenerationContext(SBGenerationContext sbGenerationContext) {
        this.sbGenerationContext = sbGenerationContext;
    }

    public boolean is12mExtendedArraySB() {
        return isOfType(SchedBlockType.TWELVEMEXTENDEDCONFIGURATION);
    }

    public boolean is12mCompactArraySB() {
        return isOfType(SchedBlockType.TWELVEMCOMPACTCONFIGURATION);
    }

    public boolean isACA7mArraySB() {
        return isOfType(SchedBlockType.ACA7M);
    }

    public boolean isTotalPowerScienceSB() {
        return isOfType(SchedBlockType.TPSCIENCE);
    }

    public boolean isTotalPowerAmpcalSB() {
        return isOfType(SchedBlockType.TPAMPCAL);
    }

    public boolean isTP() {
        // True for either total-power type, and false when there is no context.
        return isTotalPowerScienceSB() || isTotalPowerAmpcalSB();
    }

    private boolean isOfType(SchedBlockType type) {
        // A null context answers false instead of throwing, so calling a check before generation
        // is harmless.
        return sbGenerationContext != null && sbGenerationContext.getSBType() == type;
    }

    /** @return the targets with science parameters, in the order they were added */
    public List<Target> getScienceTargets() {
        // A target counts as science when its getFirstScienceParameters is present.
        return getAllTargets(ScienceParameters.scienceParametersFilter);
    }

    public void addTarget(Target target) {
        targets.add(adopt(target));
        // Each science parameters object of the target is adopted by the block through hold, not
        // only the target.
        Stream.of(target.getScienceParametersList()).forEach(this::hold);
    }

    /** The SB holds the science parameters of its targets, which reference them. */
    <T extends BusinessObject> T hold(T parameters) {
        // Returns what adopt returns, so callers keep their typed reference.
        return adopt(parameters);
    }

    /** @return the targets that pass the filter, in the order they were added */
    public List<Target> getAllTargets(Predicate<Target> filter) {
        // toList gives an unmodifiable list; callers must add targets through addTarget.
        return targets.stream().filter(filter).toList();
    }

    /** @return the targets that pass the filter, all of them without one */
    public List<Target> getAllTargets(Optional<Predicate<Target>> filter) {
        // An empty Optional becomes a filter that accepts every target.
        return getAllTargets(filter.orElse(t -> true));
    }

    /** @return the targets observed for the kind of observation */
    public List<Target> getTargets(ObsType obsType) {
        // Each ObsType case picks the Target check that selects its targets.
        Predicate<Target> observedFor = switch (obsType) {
            case DGCREFERENCE -> Target::hasDGCReferenceCalParameters;
            case POLARIZATION -> Target::hasPolarizationCalParameters;
        };
        return getAllTargets(observedFor);
    }

    public FieldSource[] getFieldSource() {
        return fieldSources.toArray(new FieldSource[0]);
    }

    public void addFieldSource(FieldSource fieldSource) {
        // Adopted in the same way as targets.
        fieldSources.add(adopt(fieldSource));
    }

    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ObsUnitSet getContainingObsUnitSet() {
        // Null when there is no parent or the parent is not an ObsUnitSet.
        return getParent() instanceof ObsUnitSet ous ? ous : null;
    }
}
