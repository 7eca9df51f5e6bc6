/*
 * A CalibratorParameters subtype plus a shared Target filter built on its class.
 */
package alma.obsprep.bo.schedblock;

import java.util.Arrays;
import java.util.function.Predicate;

@SuppressWarnings("serial")
public class PointingCalParameters extends CalibratorParameters {

    /**
     * isInstance also matches subclasses, and a target with an empty calibrator array fails.
     */
    public static final Predicate<Target> pointingCalParametersFilter = t -> Arrays.stream(t.getCalibratorParameters()).anyMatch(PointingCalParameters.class::isInstance);
}
