package alma.obsprep.services.generator.refactored;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.util.MiscUtils;
import alma.valuetypes.KeywordValue;

import lombok.NonNull;

/**
 * Tells whether an SB is still what its science goal would generate: the SB is tagged with the
 * content hash of the goal it was generated from, which differs once the goal is edited.
 */
final class StaleSBDetector {

    /**
     * Keyword of the expert parameter that carries the goal's hash; the hash is stored and later
     * compared under this exact keyword.
     */
    static final String GENERATING_GOAL_HASH = "generatingScienceGoalHash";

    private static final StaleSBDetector INSTANCE = new StaleSBDetector();

    static StaleSBDetector getInstance() {
        return INSTANCE;
    }

    void setSBInSyncWithGeneratingSG(@NonNull SchedBlock sb, @NonNull ScienceGoal goal) {
        KeywordValue tag = KeywordValue.createKeywordValue();
        tag.setKeyword(GENERATING_GOAL_HASH);
        // The value is the hash as decimal text, because the parameter holds a string; a
        // comparison has to compute the hash with the same arguments.
        tag.setValue(Integer.toString(MiscUtils.getCacheHashcode(false, goal)));
        sb.addExpertParameter(tag);
    }
}
