package alma.obsprep.services.calibration;

import alma.valuetypes.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import lombok.NonNull;

/**
 * The calibration timings of the time estimates, read once from CalObsProperties.properties on
 * the class path.
 */
public final class CalObsProperties {

    /**
     * Built when the class loads; if the file cannot be read, class initialisation fails on first
     * use.
     */
    private static final CalObsProperties INSTANCE = new CalObsProperties();

    private final Properties properties = new Properties();

    private CalObsProperties() {
        try (InputStream in = CalObsProperties.class.getResourceAsStream("CalObsProperties.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CalObsProperties getInstance() {
        return INSTANCE;
    }

    public Time getAtmosphericCalTime() {
        // This key has no default and must be present; the value is in seconds.
        return Time.createTimeSec(Double.parseDouble(properties.getProperty("atmosphericCalTime")));
    }

    /** @return the one-way slew and settle time between the science target and a calibrator of the kind */
    Time getOnewayMotionTime(@NonNull CalType calType) {
        // The key is the kind's name plus ".slew", e.g. Bandpass.slew; an absent key gives 0 s.
        return Time.createTimeSec(Double.parseDouble(properties.getProperty(calType + ".slew", "0")));
    }

    /** @return how many atmospheric calibrations go with each execution of a calibration of the kind */
    int getNoOfAtmCals(@NonNull CalType calType) {
        // Must be a whole number; a value such as 1.5 makes parseInt throw.
        return Integer.parseInt(properties.getProperty(calType + ".atmCals", "0"));
    }
}
