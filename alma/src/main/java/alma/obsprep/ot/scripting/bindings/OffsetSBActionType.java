package alma.obsprep.ot.scripting.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;

/**
 * The offsets for the SB named by UID or by name; with neither, for every SB of the project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class OffsetSBActionType {

    /**
     * Absent attributes stay null.
     */
    @XmlAttribute
    private String sbuid;

    @XmlAttribute
    private String sbname;

    /**
     * No element annotation, so each child element is named offset, after the field.
     */
    private List<OffsetType> offset = new ArrayList<>();
}
