package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.annotations.ObsUnitSetComponent;
import alma.obsprep.bo.obsproject.ObsUnitSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A scheduling block: its targets and its scheduling constraints.
 */
@SuppressWarnings("serial")
public class SchedBlock extends BusinessObject implements ObsUnitSetComponent {

    private final SchedulingConstraints schedulingConstraints = adopt(new SchedulingConstraints());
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
