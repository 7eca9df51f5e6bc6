package alma.obsprep.bo.enumerations;

/**
 * The principal arrays: the 12 m array, the 7 m compact array and the total-power antennas.
 */
public enum Array {
    ARRAY_12M,
    ARRAY_7M,
    ARRAY_TP;

    /**
     * A null array gives false here and in is7m; it never throws.
     */
    public static boolean isTP(Array array) {
        return array == ARRAY_TP;
    }

    public static boolean is7m(Array array) {
        return array == ARRAY_7M;
    }
}
