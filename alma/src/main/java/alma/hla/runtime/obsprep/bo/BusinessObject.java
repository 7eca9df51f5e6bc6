package alma.hla.runtime.obsprep.bo;

import java.io.Serializable;

/**
 * A node of a project or proposal tree. Each object knows the object that holds it; the root has
 * none. Trees are stored by Java serialisation.
 */
@SuppressWarnings("serial")
public abstract class BusinessObject implements Serializable {

    /**
     * Not transient, so serialising any node also writes its parent and everything reachable from
     * that parent.
     */
    private BusinessObject parent;

    public BusinessObject getParent() {
        return parent;
    }

    /** Makes this object the parent of child, and returns child. */
    protected <T extends BusinessObject> T adopt(T child) {
        ((BusinessObject) child).parent = this;
        // Only the back-reference is set; holding the child in a field or list is left to the
        // caller.
        return child;
    }
}
