/*
 * Holds the length of one monitoring observation, which starts as a default Time.
 */
package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Time;

/**
 * One monitoring observation of a continuously monitored science goal.
 */
@SuppressWarnings("serial")
public class MonitoringConstraint extends BusinessObject {

    /**
     * Starts with a default Time, so the getter returns a value before any set.
     */
    private Time monitoringLength = Time.createTime();

    public Time getMonitoringLength() {
        return monitoringLength;
    }

    /**
     * Keeps the given object itself, and a null replaces the default.
     */
    public void setMonitoringLength(Time monitoringLength) {
        this.monitoringLength = monitoringLength;
    }
}
