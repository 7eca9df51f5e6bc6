package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Frequency;

import lombok.Getter;
import lombok.Setter;

/**
 * A spectral window as the science goal asks for it; SchedBlock windows are made from it. Its
 * centre is a rest frequency, in the frame of the goal's sources.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class ScienceSpectralWindow extends BusinessObject {

    private Frequency centerFrequency;
    private Frequency bandWidth;
    private Frequency spectralResolution;
    /** The window whose centre is the goal's representative frequency. */
    private boolean representativeWindow;
}
