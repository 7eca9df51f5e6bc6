package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.valuetypes.KeywordValue;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * Flags in an SB how the quality assurance (AQUA) and data processing must treat its data, after
 * the user's goal: DGC phase transfer, full polarisation, spectral scan, single continuum.
 */
class AQUADataProcessingFlagGenerator {

    static final String FLAGS_KEYWORD = "aquaDataProcessingFlags";

    private final ScienceGoal piDefinedScienceGoal;

    AQUADataProcessingFlagGenerator(@NonNull ScienceGoal piDefinedScienceGoal) {
        this.piDefinedScienceGoal = piDefinedScienceGoal;
    }

    /**
     * isDGC comes from the caller; the other flags are read from the goal's spectral set-up.
     */
    void setAQUASBDataProcessingFlags(@NonNull SchedBlock sb, boolean isDGC) {
        SpectralSetupParameters setup = piDefinedScienceGoal.getSpectralSetupParameters();
        // Flags keep this fixed order and are joined by commas without spaces: DGC with full
        // polarisation gives "DGC,POLARIZATION".
        List<String> flags = new ArrayList<>();
        if (isDGC) {
            flags.add("DGC");
        }
        if (setup.isFullPolarisation()) {
            flags.add("POLARIZATION");
        }
        if (setup.isSpectralScan()) {
            flags.add("SPECTRAL_SCAN");
        }
        if (setup.isSingleContinuum()) {
            flags.add("SINGLE_CONTINUUM");
        }
        // The keyword is added even when no flag applies, then with an empty value.
        KeywordValue keywordValue = KeywordValue.createKeywordValue();
        keywordValue.setKeyword(FLAGS_KEYWORD);
        keywordValue.setValue(String.join(",", flags));
        sb.addExpertParameter(keywordValue);
    }
}
