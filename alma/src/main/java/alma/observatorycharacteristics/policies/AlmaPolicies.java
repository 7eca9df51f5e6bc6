/*
 * Exposes observatory planning policies as typed values from a properties file loaded once by a
 * lazily created singleton. Each getter looks up its key on every call and parses the trimmed text
 * as a double, and duration getters turn that number into a Time in minutes. A missing file fails
 * at the first getInstance, while a missing key or a non-numeric value fails only when its getter
 * is called.
 */
package alma.observatorycharacteristics.policies;

import alma.obsprep.util.MiscUtils;
import alma.valuetypes.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Properties;

/**
 * The observatory's planning policies, read once from AlmaPolicies.properties (otData.dir folder,
 * then class path).
 */
public final class AlmaPolicies {

    private static final String SETTINGS = "alma/observatorycharacteristics/policies/AlmaPolicies.properties";
    private static AlmaPolicies instance;

    private final Properties settings = new Properties();

    private AlmaPolicies() {
        URL source = MiscUtils.findResource(null, SETTINGS);
        if (source == null) {
            throw new IllegalStateException("Policy settings " + SETTINGS + " not found");
        }
        try (InputStream in = source.openStream()) {
            settings.load(in);
        } catch (IOException e) {
            // The exception is wrapped unchecked so getInstance needs no throws clause, and since
            // instance stays null, a later call tries again.
            throw new UncheckedIOException("Cannot read " + source, e);
        }
    }

    public static synchronized AlmaPolicies getInstance() {
        if (instance == null) {
            instance = new AlmaPolicies();
        }
        return instance;
    }

    private double value(String key) {
        String text = settings.getProperty(key);
        if (text == null) {
            throw new IllegalStateException("Policy " + key + " missing from " + SETTINGS);
        }
        // A value that is not a number throws NumberFormatException, and trimming allows spaces
        // around the value.
        return Double.parseDouble(text.trim());
    }

    private Time minutes(String key) {
        // For example, a stored value of 90 gives a Time of 90 minutes.
        return Time.createTime(value(key), Time.UNIT_MIN);
    }

    public Time getNominalSbLength() {
        return minutes("nominalSbLength");
    }

    public Time getTPNominalSbLength() {
        return minutes("tpNominalSbLength");
    }

    public Time getMinTimeForPolarisationSB() {
        return minutes("minTimeForPolarisationSB");
    }

    public Time getMinTimeOnSourcePerSB() {
        return minutes("minTimeOnSourcePerSB");
    }

    public double getNominalTotalToScienceRatio() {
        return value("nominalTotalToScienceRatio");
    }

    public double getNominalTotalToScienceACA7MRatio() {
        return value("nominalTotalToScienceACA7MRatio");
    }

    public double getNominalTotalToScienceMultipleTuningsRatio() {
        return value("nominalTotalToScienceMultipleTuningsRatio");
    }

    public double getNominalTotalToWalshScienceRatio() {
        return value("nominalTotalToWalshScienceRatio");
    }

    public double getNominalTotalToSciencePolarizationRatio() {
        return value("nominalTotalToSciencePolarizationRatio");
    }

    public double getNominalTotalToScienceDGCRatio() {
        return value("nominalTotalToScienceDGCRatio");
    }

    /** @param array ACA7M or ACATP: the array whose time is asked relative to the 12 m time */
    public double getArrayTimeMultiplier(String array) {
        // The array name is appended to the key, so ACA7M reads timeMultiplierACA7M.
        return value("timeMultiplier" + array);
    }
}
