package alma.observatorycharacteristics.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;

/**
 * A reference offset for one kind of field source and one receiver band; offsets in arcsec.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferenceOffset {
    @XmlAttribute
    private ReferencePositionOffset referencePositionType;
    /**
     * receiverBand is 0 when absent.
     */
    @XmlAttribute
    private int receiverBand;
    /** Only for NON_SIDEREAL offsets */
    @XmlAttribute
    private NonSiderealObjectType nonSiderealObject;
    /**
     * The offsets are in arcsec and are 0 when absent. OTConfigurationHelper.getLongitude and
     * getLatitude convert them.
     */
    @XmlAttribute
    private double offsetLongitude;
    @XmlAttribute
    private double offsetLatitude;
}
