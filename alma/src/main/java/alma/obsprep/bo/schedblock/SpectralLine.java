package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

/**
 * A line attached to one side band of a SchedBlock spectral window.
 */
@SuppressWarnings("serial")
public class SpectralLine extends BusinessObject {

    Frequency restFrequency;
    String transition;

    public Frequency getRestFrequency() {
        return restFrequency;
    }

    public String getTransition() {
        return transition;
    }

    /**
     * A copy of the line at its image: the sky frequency mirrored about LO1 (2 LO1 - f), taken back
     * to the source's rest frame. A line at 230 GHz rest, at rest velocity, with LO1 at 224 GHz has
     * its image at 218 GHz.
     */
    public SpectralLine transposeLineToImageSSW(Velocity sourceVelocity, Frequency lo1Frequency) {
        Frequency sky = sourceVelocity.reverseShift(restFrequency);
        Frequency imageSky = lo1Frequency.multiply(2).minus(sky);
        // The image is a new line, and this line is left unchanged.
        SpectralLine image = new SpectralLine();
        // reverseShift scales by a fixed factor, so dividing by it undoes the shift
        image.restFrequency = imageSky.multiply(restFrequency.getContentInDefaultUnits() / sky.getContentInDefaultUnits());
        // The image keeps the transition label as it is, so the line and its image share one name.
        image.transition = transition;
        return image;
    }
}
