package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.schedblock.SchedBlock;
import alma.valuetypes.KeywordValue;

import lombok.NonNull;

/**
 * The Sun is too bright for the correlator's total-power data: a solar total-power SB records the
 * square-law detectors of the base bands instead, which the SB asks for by an expert parameter.
 */
class TPSquareLawGenerator {

    private final SchedBlock sb;

    TPSquareLawGenerator(@NonNull SchedBlock sb) {
        this.sb = sb;
    }

    void process() {
        // Only a total-power SB gets the parameter; any other SB is left as it is. Each call adds
        // one more parameter.
        if (sb.isTP()) {
            KeywordValue squareLaw = KeywordValue.createKeywordValue();
            squareLaw.setKeyword("useSQLD");
            squareLaw.setValue("true");
            sb.addExpertParameter(squareLaw);
        }
    }
}
