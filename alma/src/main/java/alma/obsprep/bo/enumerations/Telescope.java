package alma.obsprep.bo.enumerations;

/**
 * The telescope the program prepares observations for, chosen by the "Telescope" system property.
 * That property names either the telescope or one of its observing cycles (default "Cycle12");
 * every value but the test facility's is the full array.
 */
public enum Telescope {
    ALMA,
    ATF;

    public static Telescope getTelescopeSelection() {
        // Only the exact text "ATF" selects the test facility. An unset property, the default
        // cycle name or any other value gives ALMA.
        return ATF.name().equals(System.getProperty("Telescope", "Cycle12")) ? ATF : ALMA;
    }
}
