package alma.obsprep.ot.scripting.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;

/**
 * Root of an actions file: the actions that BatchOT performs, in order.
 */
@XmlRootElement(name = "actions")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class Actions {

    /**
     * Each updateoffset element becomes one action, in file order; with none, the list stays
     * empty.
     */
    @XmlElement(name = "updateoffset")
    private List<UpdateOffsetAction> updateOffset = new ArrayList<>();
}
