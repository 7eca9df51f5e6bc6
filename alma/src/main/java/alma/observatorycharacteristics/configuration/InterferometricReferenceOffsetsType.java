/*
 * Binds the interferometric reference offsets of the OT configuration to a list, with JAXB reading
 * the fields directly.
 */
package alma.observatorycharacteristics.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class InterferometricReferenceOffsetsType {
    /**
     * Stays empty, not null, when the file lists no offset.
     */
    private List<ReferenceOffset> referenceOffset = new ArrayList<>();
}
