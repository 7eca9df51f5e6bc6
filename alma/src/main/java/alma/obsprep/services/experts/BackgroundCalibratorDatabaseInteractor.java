package alma.obsprep.services.experts;

import alma.common.sourcecatalog.CatalogQueryParameters;
import alma.common.sourcecatalog.LocalSourceCatalogue;
import alma.common.sourcecatalog.Measurement;
import alma.obsprep.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import lombok.NonNull;

/**
 * Queries the calibrator catalogue for the program. The catalogue is reached at the location the
 * setting {@value #LOCATION_PROPERTY} names (a URL or a file); without it, at the catalogue's
 * shipped measurements (otData.dir folder, then class path).
 */
public final class BackgroundCalibratorDatabaseInteractor {

    public static final String LOCATION_PROPERTY = "calibratorCatalogue";

    private static final BackgroundCalibratorDatabaseInteractor INSTANCE = new BackgroundCalibratorDatabaseInteractor();

    /**
     * The setters below replace these under the instance lock.
     */
    private CalibratorExpert.SourceCatalog catalogue = CalibratorExpert.SourceCatalog.ALMA;
    private List<Integer> catalogsToQuery = List.of(CalibratorExpert.ALMACalibratorCatalogue);

    private BackgroundCalibratorDatabaseInteractor() {
    }

    public static BackgroundCalibratorDatabaseInteractor getInstance() {
        return INSTANCE;
    }

    public synchronized void setCatalogueAccess(@NonNull CalibratorExpert.SourceCatalog catalogue) {
        this.catalogue = catalogue;
    }

    public synchronized void setCatalogsToQuery(@NonNull List<Integer> catalogsToQuery) {
        // This is a snapshot, so later changes to the caller's list do not reach queries.
        // List.copyOf also rejects null elements.
        this.catalogsToQuery = List.copyOf(catalogsToQuery);
    }

    /**
     * @return the measurements of the catalogues to query that the parameters select
     * @throws IOException when the catalogue cannot be reached or read
     */
    public synchronized List<Measurement> query(@NonNull CatalogQueryParameters parameters) throws IOException {
        // Holding the lock keeps the catalogue and the list from changing in the middle of a
        // query.
        return LocalSourceCatalogue.query(location(), catalogsToQuery, parameters);
    }

    private URL location() throws IOException {
        // The property is read on every query, so a changed setting applies to the next query.
        String setting = System.getProperty(LOCATION_PROPERTY);
        if (setting == null || setting.isBlank()) {
            URL shipped = MiscUtils.findResource(null, catalogue.getDefaultMeasurements());
            if (shipped == null) {
                throw new IOException("No measurements of the " + catalogue.getName() + " catalogue: set -D" + LOCATION_PROPERTY);
            }
            return shipped;
        }
        try {
            return new URL(setting);
        } catch (MalformedURLException notAURL) {
            // A setting without a URL scheme, such as a plain path, is taken as a file.
            return new File(setting).toURI().toURL();
        }
    }
}
