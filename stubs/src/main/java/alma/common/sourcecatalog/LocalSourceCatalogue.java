package alma.common.sourcecatalog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import jsky.coords.WorldCoords;

/**
 * Stands in for the observatory's calibrator source catalogue, a server that cannot be had here.
 * It answers a query from a text file of measurements, one a line: source id, name, RA and Dec
 * (ICRS degrees), frequency (GHz), flux (Jy), date observed (yyyy-mm-dd), catalogue id and uvMax
 * ('-' for none); '#' starts a comment. Like the server it keeps the rows of the catalogues asked
 * for that lie in the cone and between the frequency bounds, sorts them by the column named
 * (source_id, frequency, flux or date_observed) and returns the rows of at most the number of
 * sources asked for, the first in that order.
 */
public final class LocalSourceCatalogue {

    private static final Map<String, Comparator<Measurement>> COLUMNS = Map.of(
            "source_id", Comparator.comparing(Measurement::getSourceId),
            "frequency", Comparator.comparing(Measurement::getFrequency),
            "flux", Comparator.comparing(Measurement::getFlux),
            "date_observed", Comparator.comparing(Measurement::getDateObserved));

    private LocalSourceCatalogue() {
    }

    /**
     * @throws IOException when the file cannot be read or holds a line it cannot parse
     * @throws IllegalArgumentException when the cone is not given or the sort column is unknown
     */
    public static List<Measurement> query(URL measurements, Collection<Integer> catalogues, CatalogQueryParameters query) throws IOException {
        if (query.rightAscension == null || query.declination == null || query.radius == null) {
            throw new IllegalArgumentException("A catalogue query needs a cone: right ascension, declination and radius");
        }
        Comparator<Measurement> order = query.sortBy == null ? null : COLUMNS.get(query.sortBy);
        if (query.sortBy != null && order == null) {
            throw new IllegalArgumentException("No column " + query.sortBy + " to sort by");
        }
        Stream<Measurement> rows = read(measurements).stream()
                .filter(m -> catalogues.contains(m.catalogueId))
                .filter(m -> WorldCoords.dist(query.rightAscension, query.declination, m.rightAscension, m.declination) / 60.0 <= query.radius)
                .filter(m -> query.minFrequency == null || m.frequency >= query.minFrequency * 1e9)
                .filter(m -> query.maxFrequency == null || m.frequency <= query.maxFrequency * 1e9);
        if (order != null) {
            rows = rows.sorted(order);
        }
        if (query.maxSources != null) {
            Set<Integer> sources = new HashSet<>();
            rows = rows.filter(m -> sources.contains(m.sourceId) || sources.size() < query.maxSources && sources.add(m.sourceId));
        }
        return rows.toList();
    }

    private static List<Measurement> read(URL measurements) throws IOException {
        List<Measurement> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(measurements.openStream(), StandardCharsets.UTF_8))) {
            int number = 0;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                number++;
                line = line.replaceFirst("#.*", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] c = line.split("\\s+");
                try {
                    rows.add(new Measurement(Integer.valueOf(c[0]), Double.parseDouble(c[2]), Double.parseDouble(c[3]),
                            Double.parseDouble(c[4]) * 1e9, Double.valueOf(c[5]), Date.valueOf(c[6]), Integer.valueOf(c[7]),
                            "-".equals(c[8]) ? null : Double.valueOf(c[8])));
                } catch (RuntimeException e) {
                    throw new IOException(measurements + " line " + number + ": " + e.getMessage(), e);
                }
            }
        }
        return rows;
    }
}
