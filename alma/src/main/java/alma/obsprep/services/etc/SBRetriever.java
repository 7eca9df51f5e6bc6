package alma.obsprep.services.etc;

import alma.obsprep.bo.schedblock.SchedBlock;

import java.util.List;

/**
 * Supplies the SBs a time estimate works on: generated ones, or a single given SB.
 */
@FunctionalInterface
public interface SBRetriever {
    /**
     * A lambda returning a fixed list can serve as the retriever.
     */
    List<SchedBlock> getSBs();
}
