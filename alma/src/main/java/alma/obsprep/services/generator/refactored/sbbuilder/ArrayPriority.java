package alma.obsprep.services.generator.refactored.sbbuilder;

/**
 * Which of a goal's two 12 m configurations is meant: the primary (extended) one that best gives
 * the desired resolution, or the secondary (compact) one derived from it.
 */
public enum ArrayPriority {
    /**
     * PRIMARY is declared first, so it comes first in enum order.
     */
    PRIMARY,
    SECONDARY
}
