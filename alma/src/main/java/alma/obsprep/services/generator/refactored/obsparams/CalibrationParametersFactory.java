package alma.obsprep.services.generator.refactored.obsparams;

import alma.obsprep.bo.schedblock.CalibratorParameters;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.valuetypes.Time;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Makes the calibrator parameters of generated SBs, with the scan lengths and cycle times of the
 * shipped CalibrationParameters.properties.
 */
public final class CalibrationParametersFactory {

    private static final Properties SETTINGS = new Properties();

    static {
        // The resource name is relative to this class's package.
        try (InputStream in = CalibrationParametersFactory.class.getResourceAsStream("CalibrationParameters.properties")) {
            SETTINGS.load(in);
        } catch (IOException | NullPointerException e) {
            throw new ExceptionInInitializerError("Cannot read CalibrationParameters.properties: " + e);
        }
    }

    /**
     * @param parameters new parameters, whose class names the calibration (Bandpass, Phase...)
     * @return the parameters, with the kind's scan length and its cycle time in the band (zero
     * for a calibrator observed once)
     */
    public static <T extends CalibratorParameters> T create(T parameters, ReceiverBand band) {
        // Example: BandpassCalParameters becomes "Bandpass", read from Bandpass.integration and
        // Bandpass.cycle.
        String kind = parameters.getClass().getSimpleName().replace("CalParameters", "");
        // Every kind needs an .integration setting; this one has no default.
        parameters.setDefaultIntegrationTime(Time.createTimeSec(Double.parseDouble(SETTINGS.getProperty(kind + ".integration"))));
        parameters.setCycleTime(getCycleTime(kind, band));
        return parameters;
    }

    /** The cycle time of a kind: one value, or one per receiver band 1 to 10; zero when none is set. */
    static Time getCycleTime(String kind, ReceiverBand band) {
        String value = SETTINGS.getProperty(kind + ".cycle", "0");
        String[] perBand = value.split(",");
        // Example: "120" applies to every band, while in "60, 60, 90" band 3 takes 90. A list
        // shorter than the band number fails with ArrayIndexOutOfBoundsException.
        return Time.createTimeSec(Double.parseDouble(perBand.length == 1 ? perBand[0] : perBand[band.getNumber() - 1].trim()));
    }

    private CalibrationParametersFactory() {
    }
}
