package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A named source of a SchedBlock with its reference positions.
 */
@SuppressWarnings("serial")
public class FieldSource extends BusinessObject {

    private String sourceName;
    private final List<Reference> references = new ArrayList<>();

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
        return references.get(index);
    }

    public void addReference(Reference reference) {
        references.add(adopt(reference));
    }
}
