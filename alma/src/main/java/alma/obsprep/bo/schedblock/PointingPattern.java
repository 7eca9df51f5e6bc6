package alma.obsprep.bo.schedblock;

import alma.valuetypes.SkyCoordinates;

import java.util.ArrayList;
import java.util.List;

/**
 * The phase centres of a field, as offsets from the field centre: one for a single pointing, more
 * for a custom mosaic.
 */
@SuppressWarnings("serial")
public class PointingPattern extends FieldPattern {

    private final List<SkyCoordinates> phaseCenterCoordinates = new ArrayList<>();
    /**
     * Set on its own; it is not derived from the number of phase centres.
     */
    private boolean isMosaic;

    public PointingPattern() {
        super("pointing");
    }

    public SkyCoordinates[] getPhaseCenterCoordinates() {
        return phaseCenterCoordinates.toArray(new SkyCoordinates[0]);
    }

    public int getPhaseCenterCoordinatesCount() {
        return phaseCenterCoordinates.size();
    }

    public void addPhaseCenterCoordinates(SkyCoordinates coordinates) {
        // Coordinates go in without adopt, unlike the children of other objects. Duplicates are
        // kept.
        phaseCenterCoordinates.add(coordinates);
    }

    /** Removes that very object, not an equal position. */
    public void removePhaseCenterCoordinates(SkyCoordinates coordinates) {
        // Every occurrence of that object goes, while an equal copy stays.
        phaseCenterCoordinates.removeIf(c -> c == coordinates);
    }

    public int getNumberOfPointings() {
        // Same as the phase-centre count, whether or not isMosaic is set.
        return phaseCenterCoordinates.size();
    }

    public void setIsMosaic(boolean isMosaic) {
        this.isMosaic = isMosaic;
    }
}
