/*
 * Loads the scheduling-block timing configuration from an XML resource and caches the parsed
 * Timings for the telescope named by the "Telescope" system property. getSBTimingInformation
 * builds the file name from that property, locates and opens the resource, unmarshals it with
 * JAXB, fails on any collected validation event, then runs the duplicate check before caching. The
 * cache is reused only while the property value matches the one used for the last successful load.
 * getInstance hands out one shared reader, and main runs a single load as a standalone check.
 */
package alma.observatorycharacteristics.timings;

import alma.hla.runtime.obsprep.util.Log;
import alma.observatorycharacteristics.capabilities.AlmaCapabilities;
import alma.obsprep.ot.gui.toplevel.InitServices;
import alma.obsprep.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.util.ValidationEventCollector;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads in SB timing information.
 *
 */
public class SchedBlockTimingsXMLReader {

    /**
     * Inner (non-static) class, so creating one needs an enclosing SchedBlockTimingsXMLReader
     * instance.
     */
    public class InvalidOTCOnfigurationException extends Exception {
        private static final long serialVersionUID = 115074371526577720L;

        public InvalidOTCOnfigurationException(String message) {
            super(message);
        }
    }

    /** folder location relative to ALMA module
     *
     */
    public static final File ALMA_TIMING_CONFIGURATION_PROPERTIES_FOLDER = new File("alma/observatorycharacteristics/timings");

    /**
     * Stays null until a load passes both the validation-event check and the duplicate check.
     */
    private Timings sbTimings = null;

    /**
     * Changing the Telescope property at runtime makes the next call miss the cache and re-read
     * the file.
     */
    private String telescopeUsedDuringLastUnmarshalling = null;

    private static SchedBlockTimingsXMLReader instance;


    /**
     *
     * @return the timing information
     * @throws javax.xml.bind.JAXBException if the unmarshalling had a problem
     * @throws InvalidOTCOnfigurationException if the configuration seems invalid
     */
    public Timings getSBTimingInformation() throws JAXBException, InvalidOTCOnfigurationException {
        // With -DTelescope=X the file read is "XSBTimingConfiguration.xml"; with no property it is
        // "Cycle12SBTimingConfiguration.xml".
        final String desiredTelescope = System.getProperty("Telescope", "Cycle12");
        // StringUtils.equals is null-safe, so the first call, with a null remembered name, always
        // falls through to a load.
        if (StringUtils.equals(desiredTelescope, telescopeUsedDuringLastUnmarshalling) && sbTimings != null) {
        	return sbTimings;
        }
        final JAXBContext jaxbContext = JAXBContext.newInstance(ObjectFactory.class);
        final Unmarshaller um = jaxbContext.createUnmarshaller();
        // The collector records validation events instead of stopping at the first one; they are
        // inspected after unmarshalling.
        final ValidationEventCollector eventCollector = new ValidationEventCollector();
        um.setEventHandler(eventCollector);

        InputStream inputStream = null;
        final String sbTimingFileName = desiredTelescope + "SBTimingConfiguration.xml";
        Log.logger(SchedBlockTimingsXMLReader.class).info("Loading SB Timing file : " + sbTimingFileName);
        try {
            // Any exception while locating or opening the resource is logged and rethrown
            // unchecked, not as JAXBException.
            final URL source = MiscUtils.findResource(ALMA_TIMING_CONFIGURATION_PROPERTIES_FOLDER, sbTimingFileName);
            inputStream = source.openStream();
        } catch (Exception e) {
            Log.logger(AlmaCapabilities.class).log(Level.WARNING, "Error accessing " + sbTimingFileName + " file: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        assert (inputStream != null);
        final JAXBElement<Timings> unmarshalledObject;
        // try-with-resources closes the stream once unmarshalling ends; an IOException here is
        // also rethrown unchecked.
        try (InputStream in = inputStream) {
            unmarshalledObject = (JAXBElement<Timings>) um.unmarshal(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        final Timings timings = unmarshalledObject.getValue();
        // Any collected event logs every message and aborts; the cache fields are untouched, so
        // the next call tries again.
        if (eventCollector.hasEvents()) {
            for (ValidationEvent validationEvent : eventCollector.getEvents()) {
                Log.logger(SchedBlockTimingsXMLReader.class).warning(validationEvent.getMessage());
            }
            throw new JAXBException("Unable to unmarshall SB timing parameters XML");
        }
        performIntegrityCheck(timings);
        // The cache and telescope name are set only after every check passes, so a rejected file
        // is never cached.
        sbTimings = timings;
        telescopeUsedDuringLastUnmarshalling = desiredTelescope;
        return sbTimings;
    }

    /**
     * Rejects two correlator timing entries with the same field values. Entries are compared
     * pairwise, so the cost grows with the square of the entry count.
     */
    private void performIntegrityCheck(@NonNull Timings t) {
        // One-based position of the current entry, used only in the error message.
        int count = 1;
        final List<List<Object>> seenFieldValues = new ArrayList<List<Object>>();
        for (CorrelatorTimings ct : t.getCorrelatorTimings()) {
            // the field values identify a timing entry
            final List<Object> fieldValues = Arrays.asList(ct.correlator, ct.isVLBI, ct.divisionMode, ct.isFullPolarization,
                    ct.isHighDataRate, ct.isLongBaseline, ct.isSingleContinuumFDM, ct.isWalshEnabled);
            // Each entry is compared with all earlier ones; List.equals compares element by
            // element and treats two nulls as equal. If entries 1 and 3 match, the check at count
            // 3 hits i = 0 and reports "check timing 3 and 1".
            for (int i = 0; i < seenFieldValues.size(); i++) {
                if (seenFieldValues.get(i).equals(fieldValues)) {
                    throw new RuntimeException("Duplicate entries found in XML file - check timing " + count + " and " + (i + 1));
                }
            }
            // Incremented before the next entry so count stays equal to that entry's one-based
            // position.
            ++count;
            seenFieldValues.add(fieldValues);
        }
    }

    /**
     * Created on first call; later calls return the same reader and therefore share its cache.
     */
    public static SchedBlockTimingsXMLReader getInstance() {
        if (null == instance) {
            instance = new SchedBlockTimingsXMLReader();
        }
        return instance;
    }

    /**
     * Sets otData.dir and initialises model support before reading; a JAXBException exits with
     * status -1, while unchecked exceptions propagate.
     */
    public static void main(String[] args) throws InvalidOTCOnfigurationException {
        System.setProperty("otData.dir", "config\\otData");
        InitServices.initModelSupportClasses();
        SchedBlockTimingsXMLReader reader = getInstance();
        try {
            reader.getSBTimingInformation();
        } catch (JAXBException e) {
            e.printStackTrace();
            System.exit(-1);
        }
        assert(reader != null);
        System.out.println("OT SB timing configuration XML file read in");
    }
}
