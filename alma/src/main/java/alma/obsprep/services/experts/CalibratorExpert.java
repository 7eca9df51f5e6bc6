package alma.obsprep.services.experts;

/**
 * Where calibrators are looked up: the source catalogues and the catalogue id of the
 * observatory's calibrator catalogue, whose measurements the catalogue marks with that id.
 */
public class CalibratorExpert {

    /**
     * This id marks the measurements of the observatory's own catalogue; it is the list queried by
     * default.
     */
    public static final Integer ALMACalibratorCatalogue = 5;

    /** A source catalogue and the measurements file it is read from when no setting names one. */
    public enum SourceCatalog {
        ALMA("ALMA", "alma/obsprep/services/experts/CalibratorMeasurements.txt");

        private final String name;
        private final String defaultMeasurements;

        SourceCatalog(String name, String defaultMeasurements) {
            this.name = name;
            this.defaultMeasurements = defaultMeasurements;
        }

        public String getName() {
            return name;
        }

        String getDefaultMeasurements() {
            return defaultMeasurements;
        }

        /** @throws IllegalArgumentException when no catalogue has that name */
        public static SourceCatalog byName(String name) {
            for (SourceCatalog catalog : values()) {
                // The display name must match exactly, case included.
                if (catalog.name.equals(name)) {
                    return catalog;
                }
            }
            throw new IllegalArgumentException("No source catalogue " + name);
        }
    }
}
