package alma.observatorycharacteristics.capabilities;

import alma.observatorycharacteristics.configuration.NonSiderealObjectType;
import alma.obsprep.bo.enumerations.Array;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;

import java.util.List;
import java.util.Locale;

import lombok.NonNull;

/**
 * Turns the plain values of the OT configuration file into value types and business-object
 * enumerations. The file gives frequencies in GHz, elevations in degrees and offsets in arcsec.
 */
public class OTConfigurationHelper {

    /**
     * Checked, so every caller of mapSiderealObject must handle an object name that has no
     * configured type.
     */
    public static class UnableToMapSiderealObjectException extends Exception {
        public UnableToMapSiderealObjectException(String message) {
            super(message);
        }
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private OTConfigurationHelper() {
    }

    public static Frequency getFrequency(double frequencyInGHz) {
        return Frequency.createFrequencyGHZ(frequencyInGHz);
    }

    public static List<Frequency> getFrequencyList(@NonNull List<Double> frequenciesInGHz) {
        return frequenciesInGHz.stream().map(OTConfigurationHelper::getFrequency).toList();
    }

    public static Angle getAngle(double degrees) {
        return Angle.createAngleDegs(degrees);
    }

    /**
     * The value is in arcsec, so 3600 gives one degree of longitude.
     */
    public static Longitude getLongitude(double arcsec) {
        return Longitude.createLongitude(arcsec, Angle.UNIT_ARCSEC);
    }

    public static Latitude getLatitude(double arcsec) {
        return Latitude.createLatitude(arcsec, Angle.UNIT_ARCSEC);
    }

    /**
     * @param array "12m", "7m" or "TP", as the antenna assignments name the arrays
     */
    public static Array mapPrincipalArray(@NonNull String array) {
        // Leading and trailing spaces are ignored but case is not, so "12M" or "tp" throw
        // IllegalArgumentException.
        switch (array.trim()) {
            case "12m": return Array.ARRAY_12M;
            case "7m": return Array.ARRAY_7M;
            case "TP": return Array.ARRAY_TP;
            default: throw new IllegalArgumentException("Unknown principal array " + array + " in the OT configuration");
        }
    }

    /**
     * @param solarSystemObject the object name of a field source, such as "Moon" or "Jupiter"
     */
    public static NonSiderealObjectType mapSiderealObject(@NonNull String solarSystemObject) throws UnableToMapSiderealObjectException {
        try {
            // A name such as " jupiter " maps to JUPITER. Locale.ROOT makes "mercury" become
            // MERCURY even under a Turkish default locale.
            return NonSiderealObjectType.valueOf(solarSystemObject.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException is dropped as the cause; only the name reaches the
            // message.
            throw new UnableToMapSiderealObjectException("No configured object type for " + solarSystemObject);
        }
    }

    /** @return whether the object name maps to the Sun; no name, or one not mapped (an ephemeris object), does not */
    public static boolean isSun(String solarSystemObject) {
        try {
            // The null test comes first because the @NonNull parameter of mapSiderealObject throws
            // NullPointerException on null.
            return solarSystemObject != null && mapSiderealObject(solarSystemObject) == NonSiderealObjectType.SUN;
        } catch (UnableToMapSiderealObjectException e) {
            return false;
        }
    }
}
