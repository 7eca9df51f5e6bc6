package alma.obsprep.services.generator.refactored.sbbuilder;

/**
 * The angular-resolution limits expert of each kind of 12 m SB.
 */
public final class AngularResolutionLimitsExpertFactory {

    public static AngularResolutionLimitsExpertInterface getARLimitsExpert(SBGeneratorTemplate.SchedBlockType type) {
        if (type != SBGeneratorTemplate.SchedBlockType.TWELVEMEXTENDEDCONFIGURATION) {
            throw new IllegalArgumentException("No angular resolution limits expert for " + type);
        }
        return new TwelveMetreArrayARLimitsExpert();
    }

    private AngularResolutionLimitsExpertFactory() {
    }
}
