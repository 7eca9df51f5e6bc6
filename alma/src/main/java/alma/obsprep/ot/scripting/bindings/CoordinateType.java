package alma.obsprep.ot.scripting.bindings;

import javax.xml.bind.annotation.XmlEnum;

/** A field centre given as a position, or as an offset from the source. */
@XmlEnum
public enum CoordinateType {
    /**
     * Also what OffsetType reports when its coordinatetype attribute is absent.
     */
    ABSOLUTE,
    RELATIVE
}
