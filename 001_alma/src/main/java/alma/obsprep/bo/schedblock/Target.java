package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A target of a SchedBlock.
 */
@SuppressWarnings("serial")
public class Target extends BusinessObject {

    /** One of the SchedBlock's field sources, referenced and not held here. */
    private FieldSource fieldSource;
    private final List<CalibratorParameters> calibratorParameters = new ArrayList<>();

    public SchedBlock getSchedBlock() {
        return (SchedBlock) getParent();
    }

    public FieldSource getFieldSource() {
        return fieldSource;
    }

    public void setFieldSource(FieldSource fieldSource) {
        this.fieldSource = fieldSource;
    }

    public void addCalibratorParameters(CalibratorParameters parameters) {
        calibratorParameters.add(adopt(parameters));
    }

    public boolean hasAmplitudeCalParameters() {
        return calibratorParameters.stream().anyMatch(AmplitudeCalParameters.class::isInstance);
    }

    public boolean hasBandpassCalParameters() {
        return calibratorParameters.stream().anyMatch(BandpassCalParameters.class::isInstance);
    }

    public boolean hasPhaseCalParameters() {
        return calibratorParameters.stream().anyMatch(PhaseCalParameters.class::isInstance);
    }
}
