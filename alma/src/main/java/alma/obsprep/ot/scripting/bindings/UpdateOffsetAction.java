package alma.obsprep.ot.scripting.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Getter;

/**
 * Moves field sources in the SBs of one stored project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class UpdateOffsetAction {

    @XmlAttribute
    private String projectuid;

    /**
     * Child elements are named sb, after the field; with none, the list stays empty.
     */
    private List<OffsetSBActionType> sb = new ArrayList<>();
}
