/*
 * An atmospheric calibration whose scan time is the fixed configured atmospheric calibration time,
 * with no visibility check.
 */
package alma.obsprep.services.calibration;

import alma.valuetypes.Time;

public class AtmosphericCalObs extends CalObs {
    public AtmosphericCalObs() {
        super(CalType.Atmospheric);
    }

    @Override
    public Time calTime() {
        return CalObsProperties.getInstance().getAtmosphericCalTime();
    }
}
