package alma.observatorycharacteristics.timings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One timing entry, identified by the correlator set-up it applies to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CorrelatorTimings {
    /** "BL" (12 m array) or "ACA" (7 m array) */
    @XmlAttribute
    String correlator;
    /** "TDM" or "FDM" */
    @XmlAttribute
    String divisionMode;
    /**
     * These are boxed, so an absent attribute stays null. In the duplicate check null differs from
     * false, and null equals null.
     */
    @XmlAttribute
    Boolean isVLBI;
    @XmlAttribute
    Boolean isFullPolarization;
    @XmlAttribute
    Boolean isHighDataRate;
    @XmlAttribute
    Boolean isLongBaseline;
    @XmlAttribute
    Boolean isSingleContinuumFDM;
    @XmlAttribute
    Boolean isWalshEnabled;
}
