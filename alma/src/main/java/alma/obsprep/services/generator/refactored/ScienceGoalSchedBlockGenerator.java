package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate;
import alma.obsprep.services.generator.refactored.sbbuilder.SevenMetreSBGenerator;
import alma.obsprep.services.generator.refactored.sbbuilder.TotalPowerSBGenerator;
import alma.obsprep.services.generator.refactored.sbbuilder.TwelveMetreCompactConfigurationSBGenerator;
import alma.obsprep.services.generator.refactored.sbbuilder.TwelveMetreExtendedConfigurationSBGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

/**
 * Generates the SBs of a science goal into an ObsUnitSet, in two levels under it: an OUS for each
 * visit the goal asks for, the first visit's first, and below each the OUS that holds that visit's
 * SBs. There is an SB for each array the goal
 * needs: the 12 m array (extended configuration, and the compact one when the goal's largest
 * scale needs a second configuration) unless the goal is stand-alone ACA, the 7 m
 * array when ACA is used, and total power when ACA is used with total power.
 */
public class ScienceGoalSchedBlockGenerator {

    /** The sensitivity an SB's science targets reach cannot be determined. */
    public static class UnableToDetermineSensitivityException extends Exception {
        public UnableToDetermineSensitivityException(String message) {
            super(message);
        }
    }

    private final ScienceGoal scienceGoal;
    private final ObsUnitSet obsUnitSet;
    private final boolean isSBGenerationUserInitiated;

    /**
     * @param isSBGenerationUserInitiated whether the user asked for the SBs (rather than a time
     * estimate); only then are the SBs tagged as in sync with the goal
     */
    public ScienceGoalSchedBlockGenerator(@NonNull ScienceGoal scienceGoal, @NonNull ObsUnitSet obsUnitSet, boolean isSBGenerationUserInitiated) {
        this.scienceGoal = scienceGoal;
        this.obsUnitSet = obsUnitSet;
        this.isSBGenerationUserInitiated = isSBGenerationUserInitiated;
    }

    /** @throws WizardSBGenerationException when the goal's parameters allow no SB */
    public void generate() {
        // Each visit is generated and post-processed below a root of its own, as the post-processing
        // reads a single visit below the goal's OUS, and then joins the goal's OUS
        for (int visit = 1; visit <= scienceGoal.getPerformanceParameters().getNumberOfVisits(); visit++) {
            // The first visit is generated straight into the goal's OUS. Every later visit gets a
            // fresh root. With zero visits, nothing is generated.
            ObsUnitSet root = visit == 1 ? obsUnitSet : ObsUnitSet.createObsUnitSet();
            generateVisit(root);
            if (root != obsUnitSet) {
                // generateVisit adds the visit's OUS as the root's first child, so index 0 is that
                // visit. Only this child joins the goal's OUS; the fresh root does not.
                obsUnitSet.addObsUnitSet(root.getObsUnitSet(0));
            }
        }
    }

    private void generateVisit(ObsUnitSet obsUnitSet) {
        try {
            // The order of the generators is the order of the SBs in the visit: extended, compact,
            // 7 m, total power.
            List<SBGeneratorTemplate> generators = new ArrayList<>();
            // A stand-alone ACA goal uses ACA even when its useACA flag is off.
            boolean useACA = scienceGoal.isStandAloneACA() || scienceGoal.getPerformanceParameters().getUseACA();
            if (!scienceGoal.isStandAloneACA()) {
                generators.add(new TwelveMetreExtendedConfigurationSBGenerator(scienceGoal));
                // The compact configuration is added only when exactly two 12 m configurations are
                // needed.
                if (scienceGoal.getNumberOf12mConfigurations() == 2) {
                    generators.add(new TwelveMetreCompactConfigurationSBGenerator(scienceGoal));
                }
            }
            if (useACA) {
                generators.add(new SevenMetreSBGenerator(scienceGoal));
                // Total power is tested only inside the ACA branch. A goal asking for total power
                // without ACA gets no total power SB.
                if (scienceGoal.getPerformanceParameters().getUseTP()) {
                    generators.add(new TotalPowerSBGenerator());
                }
            }
            ObsUnitSet firstVisit = ObsUnitSet.createObsUnitSet();
            ObsUnitSet sbSet = ObsUnitSet.createObsUnitSet();
            // For later visits this marks the fresh root, which is not itself added to the goal's
            // OUS.
            obsUnitSet.setGeneratingScienceGoal(scienceGoal);
            obsUnitSet.addObsUnitSet(firstVisit);
            firstVisit.addObsUnitSet(sbSet);
            for (SBGeneratorTemplate generator : generators) {
                SchedBlock sb = generator.generateSB(scienceGoal);
                // Each 12 m configuration has an OUS of its own: the compact one's is nested in the
                // extended one's, so that the SBs of the first visit are all found below it
                if (sb.is12mCompactArraySB()) {
                    ObsUnitSet compactSet = ObsUnitSet.createObsUnitSet();
                    sbSet.addObsUnitSet(compactSet);
                    compactSet.addSchedBlock(sb);
                } else {
                    sbSet.addSchedBlock(sb);
                }
            }
            List<SchedBlock> schedBlocks = new ArrayList<>();
            // The search goes down from the root, so it also finds the compact SB nested in its
            // own OUS.
            SchedBlockWorker.findSBsUnderOUS(schedBlocks, obsUnitSet);
            // The visit's SBs are post-processed as a single group mapped to this visit's root. No
            // other visit is seen.
            new SchedBlockPostProcessor.Builder().isSBGenerationUserInitiated(isSBGenerationUserInitiated).userDefinedScienceGoal(scienceGoal)
                    .rootOUS(obsUnitSet).build()
                    .postProcessSBGroup(1, scienceGoal.getPerformanceParameters(), false, 0, scienceGoal, obsUnitSet, List.of(schedBlocks),
                            Optional.of(Map.of(obsUnitSet, schedBlocks)));
            SpectralLineSBPostProcessor spectralLinePostProcessor = new SpectralLineSBPostProcessor();
            // Rest lines are handled after post-processing, one SB at a time.
            schedBlocks.forEach(sb -> spectralLinePostProcessor.performRestLinePostProcessing(scienceGoal, sb));
        } catch (InvalidObsProgramParametersException | InvalidConfigurationParametersException e) {
            // Both checked parameter errors are rethrown as an unchecked generation error.
            throw new WizardSBGenerationException(e);
        }
    }
}
