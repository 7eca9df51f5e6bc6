/*
 * Maps a 12 m SB type to a new angular-resolution limits expert on each call: the extended
 * configuration gets TwelveMetreArrayARLimitsExpert, the compact one TM2ArrayARLimitsExpert, and
 * any other type, such as ACA7M or TPSCIENCE, throws IllegalArgumentException.
 */
package alma.obsprep.services.generator.refactored.sbbuilder;

/**
 * The angular-resolution limits expert of each kind of 12 m SB.
 */
public final class AngularResolutionLimitsExpertFactory {

    public static AngularResolutionLimitsExpertInterface getARLimitsExpert(SBGeneratorTemplate.SchedBlockType type) {
        return switch (type) {
            case TWELVEMEXTENDEDCONFIGURATION -> new TwelveMetreArrayARLimitsExpert();
            case TWELVEMCOMPACTCONFIGURATION -> new TM2ArrayARLimitsExpert();
            default -> throw new IllegalArgumentException("No angular resolution limits expert for " + type);
        };
    }

    private AngularResolutionLimitsExpertFactory() {
    }
}
