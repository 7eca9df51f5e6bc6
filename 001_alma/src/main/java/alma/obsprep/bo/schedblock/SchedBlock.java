package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.annotations.ObsUnitSetComponent;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate.SchedBlockType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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

    private final SchedulingConstraints schedulingConstraints = adopt(new SchedulingConstraints());
    private final SchedBlockControl schedBlockControl = adopt(new SchedBlockControl());
    private final List<ObservingGroup> observingGroups = new ArrayList<>();
    private transient SBGenerationContext sbGenerationContext;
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

    public ObservingGroup[] getObservingGroup() {
        return observingGroups.toArray(new ObservingGroup[0]);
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

    private boolean isOfType(SchedBlockType type) {
        return sbGenerationContext != null && sbGenerationContext.getSBType() == type;
    }

    /** @return the targets with science parameters, in the order they were added */
    public List<Target> getScienceTargets() {
        return getAllTargets(ScienceParameters.scienceParametersFilter);
    }

    public void addTarget(Target target) {
        targets.add(adopt(target));
    }

    /** @return the targets that pass the filter, in the order they were added */
    public List<Target> getAllTargets(Predicate<Target> filter) {
        return targets.stream().filter(filter).toList();
    }

    public FieldSource[] getFieldSource() {
        return fieldSources.toArray(new FieldSource[0]);
    }

    public void addFieldSource(FieldSource fieldSource) {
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
        return getParent() instanceof ObsUnitSet ous ? ous : null;
    }
}
