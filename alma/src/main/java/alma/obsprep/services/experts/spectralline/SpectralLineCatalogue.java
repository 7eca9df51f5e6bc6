package alma.obsprep.services.experts.spectralline;

import alma.valuetypes.Frequency;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The spectral line catalogue, read from SpectralLineCatalogue.txt shipped beside this class:
 * one line a row, "id;species;transition;rest frequency in GHz".
 */
public final class SpectralLineCatalogue {

    private static SpectralLineCatalogue instance;

    private final EventList<SpectralLine> rootCatalogue = new BasicEventList<>();

    /** @param reload read the catalogue file again rather than keep the one read before */
    public static synchronized SpectralLineCatalogue getInstance(boolean reload) {
        // A reload replaces the shared instance; earlier holders keep the old list.
        if (instance == null || reload) {
            instance = new SpectralLineCatalogue();
        }
        return instance;
    }

    private SpectralLineCatalogue() {
        // A name without a leading slash is looked up in this class's package.
        try (InputStream in = SpectralLineCatalogue.class.getResourceAsStream("SpectralLineCatalogue.txt")) {
            if (in == null) {
                throw new IllegalStateException("SpectralLineCatalogue.txt not found");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String row = reader.readLine(); row != null; row = reader.readLine()) {
                // Only rows whose first character is '#' are comments; leading spaces make the row
                // data.
                if (!row.isBlank() && !row.startsWith("#")) {
                    // A row with fewer than four columns or an unparsable number throws, and the
                    // whole catalogue fails to load.
                    String[] columns = row.split(";");
                    rootCatalogue.add(new SpectralLine(Integer.parseInt(columns[0].trim()), columns[1].trim(), columns[2].trim(),
                            Frequency.createFrequencyGHZ(Double.parseDouble(columns[3].trim()))));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the spectral line catalogue", e);
        }
    }

    /** @return all the lines of the catalogue, in file order */
    public EventList<SpectralLine> getRootCatalogue() {
        return rootCatalogue;
    }
}
