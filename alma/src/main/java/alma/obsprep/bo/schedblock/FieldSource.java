package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.observatorycharacteristics.capabilities.OTConfigurationHelper;
import alma.valuetypes.SkyCoordinates;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A named source of a SchedBlock: where it is, the pattern that covers it, and its reference
 * positions.
 */
@SuppressWarnings("serial")
public class FieldSource extends BusinessObject {

    private String sourceName;
    /**
     * References are kept in the order added.
     */
    private final List<Reference> references = new ArrayList<>();
    @Getter
    private FieldPattern fieldPattern;
    /** The absolute position the offsets of the pattern are taken from. */
    @Getter
    @Setter
    private SkyCoordinates targetCenter;
    /** The solar-system object the source is (such as "Sun"), or null for a sidereal source. */
    @Getter
    @Setter
    private String solarSystemObject;

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Reference[] getReference() {
        return references.toArray(new Reference[0]);
    }

    public Reference getReference(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to count minus one.
        return references.get(index);
    }

    public void addReference(Reference reference) {
        references.add(adopt(reference));
    }

    public void setFieldPattern(FieldPattern fieldPattern) {
        this.fieldPattern = adopt(fieldPattern);
    }

    public String getFieldPatternType() {
        // Throws NullPointerException while no field pattern is set.
        return fieldPattern.type;
    }

    /** A solar-system object moves against the stars. */
    public boolean getNonSiderealMotion() {
        // Any non-null name counts as non-sidereal.
        return solarSystemObject != null;
    }

    public boolean isSolar() {
        return OTConfigurationHelper.isSun(solarSystemObject);
    }
}
