package alma.observatorycharacteristics.configuration;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;

/**
 * Number of antennas of a principal array that carry a receiver band.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class AntennaAssignment {
    /**
     * One entry per principal array and receiver band.
     */
    private List<AntennasAssignedToBand> antennasAssignedToBand = new ArrayList<>();

    @Getter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AntennasAssignedToBand {
        /** "12m", "7m" or "TP" */
        @XmlAttribute
        private String array;
        @XmlAttribute
        private Integer band;
        /**
         * These are boxed types, so an attribute absent from the element leaves band or noAntennas
         * null rather than 0.
         */
        @XmlAttribute
        private BigInteger noAntennas;
    }
}
