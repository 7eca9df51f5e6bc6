package alma.obsprep.services.generator.refactored.sbbuilder;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.generator.refactored.RequestedArray;

import java.util.EnumSet;
import java.util.Optional;

/**
 * What an SB is generated for: its goal, type, array, the configuration it is observed in, the
 * configuration of the partner array it complements (for the shadowing factor) and the schemas
 * of its generation. The setters return the context so that calls chain.
 */
public class SBGenerationContext {

    private ScienceGoal goal;
    private SBGeneratorTemplate.SchedBlockType sbType;
    private RequestedArray array;
    private Configuration configuration;
    private Configuration primaryConfiguration;
    private EnumSet<SBGeneratorTemplate.SBGenerationSchema> schemas = EnumSet.noneOf(SBGeneratorTemplate.SBGenerationSchema.class);

    public ScienceGoal getGoal() {
        return goal;
    }

    public SBGenerationContext setScienceGoal(ScienceGoal goal) {
        this.goal = goal;
        return this;
    }

    public SBGeneratorTemplate.SchedBlockType getSBType() {
        return sbType;
    }

    public SBGenerationContext setSBType(SBGeneratorTemplate.SchedBlockType sbType) {
        this.sbType = sbType;
        return this;
    }

    public RequestedArray getArray() {
        return array;
    }

    public SBGenerationContext setArray(RequestedArray array) {
        this.array = array;
        return this;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public SBGenerationContext setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    public Optional<Configuration> getPrimaryConfiguration() {
        return Optional.ofNullable(primaryConfiguration);
    }

    public SBGenerationContext setPrimaryConfiguration(Configuration primaryConfiguration) {
        this.primaryConfiguration = primaryConfiguration;
        return this;
    }

    public EnumSet<SBGeneratorTemplate.SBGenerationSchema> getSchemaToUseForSBGeneration() {
        return schemas;
    }

    public SBGenerationContext setSBGenerationSchema(EnumSet<SBGeneratorTemplate.SBGenerationSchema> schemas) {
        this.schemas = schemas;
        return this;
    }
}
