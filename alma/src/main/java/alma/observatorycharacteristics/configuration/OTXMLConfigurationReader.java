/*
 * Loads the OT configuration once per Telescope value and shares it through a lazily created
 * singleton. getOTConfiguration finds the file with MiscUtils.findResource and unmarshals it while
 * collecting validation events. It rejects a file that raised any event or that lacks telescope
 * capabilities, and only then caches the tree together with the telescope it came from. A failed
 * load leaves the earlier cache and key as they were, so a later call tries again.
 */
package alma.observatorycharacteristics.configuration;

import alma.hla.runtime.obsprep.util.Log;
import alma.obsprep.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.util.ValidationEventCollector;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads &lt;Telescope&gt;OTConfiguration.xml, the Telescope system property defaulting to "Cycle12",
 * from the otData.dir folder or the class path. The result is kept until the property changes.
 */
public class OTXMLConfigurationReader {

    public static class InvalidOTCOnfigurationException extends Exception {
        public InvalidOTCOnfigurationException(String message) {
            super(message);
        }
    }

    private static final File ALMA_CONFIGURATION_FOLDER = new File("alma/observatorycharacteristics/configuration");

    private static OTXMLConfigurationReader instance;

    private OTConfiguration otConfiguration;

    /**
     * This is the cache key, null until the first successful load.
     */
    private String telescopeUsedDuringLastUnmarshalling;

    public static synchronized OTXMLConfigurationReader getInstance() {
        if (instance == null)
            instance = new OTXMLConfigurationReader();
        return instance;
    }

    /**
     * Synchronized so that concurrent callers cannot load twice or see the cache and its key out
     * of step.
     */
    public synchronized OTConfiguration getOTConfiguration() throws JAXBException, InvalidOTCOnfigurationException {
        final String telescope = System.getProperty("Telescope", "Cycle12");
        // StringUtils.equals accepts null, so the first call, with no key yet, falls through to
        // loading. With Telescope unset, a second call matches "Cycle12" and returns the cached
        // tree.
        if (StringUtils.equals(telescope, telescopeUsedDuringLastUnmarshalling) && otConfiguration != null)
            return otConfiguration;

        final String fileName = telescope + "OTConfiguration.xml";
        Log.logger(OTXMLConfigurationReader.class).info("Loading OT configuration file : " + fileName);
        final URL source = MiscUtils.findResource(ALMA_CONFIGURATION_FOLDER, fileName);
        if (source == null)
            throw new InvalidOTCOnfigurationException("No configuration file " + fileName + " found");

        // A new JAXBContext is built on every load, but loads happen only when the key changes.
        final Unmarshaller um = JAXBContext.newInstance(OTConfiguration.class).createUnmarshaller();
        final ValidationEventCollector events = new ValidationEventCollector();
        // The collector lets unmarshalling go on past recoverable problems, so all of them are
        // logged before the file is refused.
        um.setEventHandler(events);
        final OTConfiguration read;
        try (InputStream in = source.openStream()) {
            read = (OTConfiguration) um.unmarshal(in);
        } catch (IOException e) {
            throw new InvalidOTCOnfigurationException("Unable to read " + fileName + ": " + e.getMessage());
        }
        if (events.hasEvents()) {
            for (ValidationEvent event : events.getEvents())
                Log.logger(OTXMLConfigurationReader.class).warning(event.getMessage());
            // Any event at all, even a warning, rejects the file.
            throw new JAXBException("Unable to unmarshall " + fileName);
        }
        if (read.getTelescopeCapabilities() == null)
            throw new InvalidOTCOnfigurationException(fileName + " holds no telescope capabilities");

        // The cache and its key are set together, and only after every check has passed.
        otConfiguration = read;
        telescopeUsedDuringLastUnmarshalling = telescope;
        return otConfiguration;
    }
}
