package alma.obsprep.services.experts;

import alma.obsprep.util.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.NonNull;

import org.xml.sax.SAXException;

/**
 * A standard observing mode: its name and the XML document describing it, found through
 * MiscUtils.findResource (otData.dir folder, then class path).
 */
public class ObservingModeProperties {

    private final String name;
    private final String documentFile;

    public ObservingModeProperties(@NonNull String name, @NonNull String documentFile) {
        this.name = name;
        this.documentFile = documentFile;
    }

    /**
     * Parses the mode document.
     *
     * @throws IOException if the document is missing or unreadable
     * @throws SAXException if it is not well-formed XML
     */
    public void readObservingModeDocument() throws IOException, SAXException, ParserConfigurationException {
        // A null result means the document was found in neither place. It is reported as an
        // IOException naming both the file and the mode.
        URL source = MiscUtils.findResource(null, documentFile);
        if (source == null)
            throw new IOException("Observing mode document " + documentFile + " of mode " + name + " not found");
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = source.openStream()) {
            // The parsed document is not kept. The call only checks that the file can be read and
            // is well-formed XML.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }
}
