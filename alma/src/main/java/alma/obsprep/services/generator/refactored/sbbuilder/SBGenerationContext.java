package alma.obsprep.services.generator.refactored.sbbuilder;

import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.valuetypes.Sensitivity;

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
    /** The SB generated in this context. */
    private SchedBlock sb;
    /**
     * Starts empty rather than null. The setter stores the given set itself and the getter hands
     * out this same set, so changes made through either show here.
     */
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

    public boolean is7mSB() {
        // Only ACA7M counts; an unset type gives false.
        return sbType == SBGeneratorTemplate.SchedBlockType.ACA7M;
    }

    public boolean isTPScienceSB() {
        return sbType == SBGeneratorTemplate.SchedBlockType.TPSCIENCE;
    }

    /** Whether the goal's proposal is a VLBI or phased-array one; false when it has no proposal. */
    public boolean isVLBI() {
        try {
            // Only UnknownEntityException is treated as having no proposal.
            return goal.getObsProposal().isVLBIorPhasedArray();
        } catch (UnknownEntityException e) {
            return false;
        }
    }

    /**
     * The on-source time of the SB's array relative to the 12 m array's: the observatory's time
     * multiplier of the array (AlmaPolicies), times the square of the ratio of the sensitivities
     * asked of the 12 m array and of this one. 1 for the 12 m array.
     */
    public double getAntennaRelatedTOSTimeMultiplier() {
        if (array == RequestedArray.TWELVE_M) {
            return 1.0;
        }
        try {
            PerformanceParameters performance = goal.getPerformanceParameters();
            // Both sensitivities are in mJy, so the units cancel. Example: 0.5 mJy asked of the 12
            // m array and 1.0 mJy of this one give 0.5, squared 0.25. A looser requirement for
            // this array means less time.
            double sensitivities = performance.getSensitivityForFinestAR().getContentInUnits(Sensitivity.UNIT_MJY)
                    / array.getAskedSensitivity(performance).getContentInUnits(Sensitivity.UNIT_MJY);
            // Every array other than 12 m and 7 m, total power included, takes the ACATP
            // multiplier.
            return Configuration.getArrayTimeMultiplier(array == RequestedArray.SEVEN_M ? Configuration.MultiplierEnumType.ACA7M : Configuration.MultiplierEnumType.ACATP, goal)
                    * sensitivities * sensitivities;
        } catch (InvalidObsProgramParametersException e) {
            // Rethrown unchecked, so callers of this getter need not declare the checked
            // exception.
            throw new WizardSBGenerationException(e);
        }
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
        // Empty until a primary configuration is set.
        return Optional.ofNullable(primaryConfiguration);
    }

    public SBGenerationContext setSB(SchedBlock sb) {
        this.sb = sb;
        return this;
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
