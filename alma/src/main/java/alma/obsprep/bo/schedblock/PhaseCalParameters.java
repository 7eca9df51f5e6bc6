/*
 * A CalibratorParameters subtype with a shared filter that keeps targets for which
 * hasPhaseCalParameters holds.
 */
package alma.obsprep.bo.schedblock;

import java.util.function.Predicate;

@SuppressWarnings("serial")
public class PhaseCalParameters extends CalibratorParameters {

    public static final Predicate<Target> phaseCalParametersFilter = Target::hasPhaseCalParameters;
}
