package alma.obsprep.services.generator.refactored.sbbuilder;

/**
 * Generates the SBs of the 12 m array, observed in a configuration that suits the goal's
 * resolution, within the limits its angular-resolution expert sets.
 */
public abstract class TwelveMetreSBGenerator extends SBGeneratorTemplate {

    /**
     * Re-declared abstract so that each concrete 12 m generator must supply its own resolution
     * limits.
     */
    @Override
    protected abstract AngularResolutionLimitsExpertInterface getSBAngularResolutionLimitsExpert();
}
