package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

/**
 * How a field source is covered: by phase centres (pointing pattern) or by a raster scanned in
 * rows (rectangle pattern).
 */
@SuppressWarnings("serial")
public abstract class FieldPattern extends BusinessObject {
    public static final String TYPE_RECTANGLE = "rectangle";

    /**
     * The constructor's type string decides isRectanglePattern, not the subclass.
     */
    final String type;

    FieldPattern(String type) {
        this.type = type;
    }

    public boolean isRectanglePattern() {
        return TYPE_RECTANGLE.equals(type);
    }
}
