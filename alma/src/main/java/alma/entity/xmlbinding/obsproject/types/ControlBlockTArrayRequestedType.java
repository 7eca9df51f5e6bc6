package alma.entity.xmlbinding.obsproject.types;

/**
 * The array an SB's ObsUnitControl asks for, stored by these names.
 */
public enum ControlBlockTArrayRequestedType {
    /**
     * Values are stored by these names, so renaming a constant changes what is read back.
     */
    TWELVE_M,
    SEVEN_M,
    TP
}
