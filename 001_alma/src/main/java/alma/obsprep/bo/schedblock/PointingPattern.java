package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.SkyCoordinates;

import java.util.ArrayList;
import java.util.List;

/**
 * The phase centres of a field, as offsets from the field centre: one for a single pointing, more
 * for a custom mosaic.
 */
@SuppressWarnings("serial")
public class PointingPattern extends BusinessObject {

    private final List<SkyCoordinates> phaseCenterCoordinates = new ArrayList<>();

    public SkyCoordinates[] getPhaseCenterCoordinates() {
        return phaseCenterCoordinates.toArray(new SkyCoordinates[0]);
    }

    public int getPhaseCenterCoordinatesCount() {
        return phaseCenterCoordinates.size();
    }

    public void addPhaseCenterCoordinates(SkyCoordinates coordinates) {
        phaseCenterCoordinates.add(coordinates);
    }
}
