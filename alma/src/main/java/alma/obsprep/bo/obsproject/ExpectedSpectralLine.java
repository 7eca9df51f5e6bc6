package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.services.experts.spectralline.SpectralLine;
import alma.valuetypes.Frequency;

import lombok.Getter;
import lombok.Setter;

/**
 * A line the science goal expects to see in a spectral window.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class ExpectedSpectralLine extends BusinessObject {

    private Frequency restFrequency;
    private String transition;

    /** An expected line for a catalogue line, named by its species and transition. */
    public static ExpectedSpectralLine createNewExpectedLine(SpectralLine catalogueLine) {
        ExpectedSpectralLine line = new ExpectedSpectralLine();
        line.restFrequency = catalogueLine.getRestFrequency().deepCopy();
        // Species and transition are joined by one space. A null part appears as "null".
        line.transition = catalogueLine.species() + " " + catalogueLine.getTransition();
        return line;
    }

    @Override
    public String toString() {
        // Either part prints as "null" while it is unset.
        return transition + " at " + restFrequency;
    }
}
