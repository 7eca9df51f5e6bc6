package alma.obsprep.ot.scripting.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;

/**
 * A new field centre for the sources of one name, or for the targets of one calibration intent:
 * RA/Dec in sexagesimal text, or latitude/longitude in the given unit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class OffsetType {

    @XmlAttribute
    private IntentType intent;

    @XmlAttribute
    private String sourcename;

    /**
     * The XML attribute is named RA, in capitals.
     */
    @XmlAttribute(name = "RA")
    private String RA;

    @XmlAttribute
    private String dec;

    /**
     * Boxed so that an absent attribute reads as null rather than 0.
     */
    @XmlAttribute
    private Double latitude;

    @XmlAttribute
    private Double longitude;

    /** arcsec, arcmin or deg */
    @XmlAttribute
    private String unit;

    @XmlAttribute
    private CoordinateType coordinatetype;

    /**
     * No default here: null when the attribute is absent, unlike coordinatetype.
     */
    @XmlAttribute
    private CoordinateSystemType system;

    /** ABSOLUTE when the attribute is absent. */
    public CoordinateType getCoordinatetype() {
        return coordinatetype == null ? CoordinateType.ABSOLUTE : coordinatetype;
    }
}
