package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate;
import alma.obsprep.services.generator.refactored.sbbuilder.SevenMetreSBGenerator;
import alma.obsprep.services.generator.refactored.sbbuilder.TotalPowerSBGenerator;
import alma.obsprep.services.generator.refactored.sbbuilder.TwelveMetreExtendedConfigurationSBGenerator;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * Generates the SBs of a science goal into an ObsUnitSet, in two levels under it: the OUS of the
 * first visit, and below it the OUS that holds the SBs. There is an SB for each array the goal
 * needs: the 12 m array (extended configuration) unless the goal is stand-alone ACA, the 7 m
 * array when ACA is used, and total power when ACA is used with total power.
 */
public class ScienceGoalSchedBlockGenerator {

    private final ScienceGoal scienceGoal;
    private final ObsUnitSet obsUnitSet;

    /**
     * @param postProcess whether the generated SBs are post-processed; post-processing is not
     * part of this generator, so only false is accepted
     */
    public ScienceGoalSchedBlockGenerator(@NonNull ScienceGoal scienceGoal, @NonNull ObsUnitSet obsUnitSet, boolean postProcess) {
        if (postProcess) {
            throw new UnsupportedOperationException("SB post-processing is not available");
        }
        this.scienceGoal = scienceGoal;
        this.obsUnitSet = obsUnitSet;
    }

    /** @throws WizardSBGenerationException when the goal's parameters allow no SB */
    public void generate() {
        try {
            List<SBGeneratorTemplate> generators = new ArrayList<>();
            boolean useACA = scienceGoal.isStandAloneACA() || scienceGoal.getPerformanceParameters().getUseACA();
            if (!scienceGoal.isStandAloneACA()) {
                generators.add(new TwelveMetreExtendedConfigurationSBGenerator(scienceGoal));
            }
            if (useACA) {
                generators.add(new SevenMetreSBGenerator(scienceGoal));
                if (scienceGoal.getPerformanceParameters().getUseTP()) {
                    generators.add(new TotalPowerSBGenerator());
                }
            }
            ObsUnitSet firstVisit = ObsUnitSet.createObsUnitSet();
            ObsUnitSet sbSet = ObsUnitSet.createObsUnitSet();
            obsUnitSet.setGeneratingScienceGoal(scienceGoal);
            obsUnitSet.addObsUnitSet(firstVisit);
            firstVisit.addObsUnitSet(sbSet);
            for (SBGeneratorTemplate generator : generators) {
                sbSet.addSchedBlock(generator.generateSB(scienceGoal));
            }
        } catch (InvalidObsProgramParametersException | InvalidConfigurationParametersException e) {
            throw new WizardSBGenerationException(e);
        }
    }
}
