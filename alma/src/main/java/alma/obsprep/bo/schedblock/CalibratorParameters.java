package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Time;

/**
 * Observing parameters that make a target a calibrator; the subclass names the calibration.
 * A calibration scan lasts the default integration time and, when repeated, recurs every cycle
 * time.
 */
@SuppressWarnings("serial")
public abstract class CalibratorParameters extends BusinessObject {

    /**
     * Both times start at zero seconds rather than null, so the getters return null only after a
     * caller sets null.
     */
    private Time defaultIntegrationTime = Time.createTimeSec(0);
    private Time cycleTime = Time.createTimeSec(0);

    public Time getDefaultIntegrationTime() {
        return defaultIntegrationTime;
    }

    public void setDefaultIntegrationTime(Time defaultIntegrationTime) {
        this.defaultIntegrationTime = defaultIntegrationTime;
    }

    public Time getCycleTime() {
        return cycleTime;
    }

    public void setCycleTime(Time cycleTime) {
        this.cycleTime = cycleTime;
    }
}
