package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.Time;

import lombok.Setter;

/**
 * A reference position of a field source, whose field centre starts as a zero offset, with how
 * often and how long it is observed.
 */
@SuppressWarnings("serial")
@Setter
public class Reference extends BusinessObject {

    /**
     * No generated setter for the field centre; setReferenceCoordinates replaces it instead.
     */
    @Setter(lombok.AccessLevel.NONE)
    private SkyCoordinates fieldCenterCoordinates = SkyCoordinates.createOffsetCoordinates();
    private Time cycleTime;
    private Time integrationTime;
    private Time subScanDuration;

    public static Reference createReference() {
        return new Reference();
    }

    /** The coordinates themselves, which callers change in place. */
    public SkyCoordinates getFieldCenterCoordinates() {
        return fieldCenterCoordinates;
    }

    /** The reference position is the reference's field centre. */
    public void setReferenceCoordinates(SkyCoordinates coordinates) {
        // Replaces the object, so an object obtained earlier from getFieldCenterCoordinates is no
        // longer the reference's position.
        fieldCenterCoordinates = coordinates;
    }
}
