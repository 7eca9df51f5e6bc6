package alma.obsprep.services.experts;

import alma.obsprep.bo.obsproject.Rectangle;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.valuetypes.SkyCoordinates;

import lombok.NonNull;

/**
 * The rectangle of least area around the pointings of a target.
 */
public class MinBoundingBoxExpert {

    private MinBoundingBoxExpert() {
    }

    /**
     * @return the rectangle, with its centre and rotation on the sky; 0 x 0 on the source when the
     * target is a single field
     */
    public static Rectangle getBoundingRectangle(@NonNull TargetParameters targetParameters) {
        SkyCoordinates[] pointings = targetParameters.getPointingPattern().getPhaseCenterCoordinates();
        // An empty pattern becomes one zero offset. The single-field case therefore gives a 0 x 0
        // rectangle on the field centre, instead of the IllegalArgumentException SchedBlockExpert
        // throws when there are no pointings.
        if (pointings.length == 0) {
            pointings = new SkyCoordinates[] {SkyCoordinates.createOffsetCoordinates()};
        }
        // Unlike the TargetParameters overload in SchedBlockExpert, this does no ICRS conversion
        // and sets no target parameters on the rectangle.
        return SchedBlockExpert.getBoundingRectangle(targetParameters.getFieldCenterCoordinates(), pointings);
    }
}
