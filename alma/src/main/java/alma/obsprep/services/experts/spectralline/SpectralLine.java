package alma.obsprep.services.experts.spectralline;

import alma.valuetypes.Frequency;

import java.io.Serializable;

/**
 * A line of the spectral line catalogue: its catalogue id, species, transition and rest frequency.
 */
public record SpectralLine(int lineId, String species, String transition, Frequency restFrequency) implements Serializable {

    /**
     * Bean-style getters returning the same values as the record's own accessors.
     */
    public int getLineId() {
        return lineId;
    }

    public String getTransition() {
        return transition;
    }

    public Frequency getRestFrequency() {
        return restFrequency;
    }
}
