package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.SkyCoordinates;

/**
 * A reference position of a field source, whose field centre starts as a zero offset.
 */
@SuppressWarnings("serial")
public class Reference extends BusinessObject {

    private final SkyCoordinates fieldCenterCoordinates = SkyCoordinates.createOffsetCoordinates();

    public static Reference createReference() {
        return new Reference();
    }

    /** The coordinates themselves, which callers change in place. */
    public SkyCoordinates getFieldCenterCoordinates() {
        return fieldCenterCoordinates;
    }
}
