package alma.obsprep.services.etc;

import alma.hla.runtime.obsprep.util.Log;
import alma.observatorycharacteristics.capabilities.AlmaCapabilities;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.obsproject.UnableToFindSolutionException;
import alma.obsprep.bo.schedblock.CorrConfigMode;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.bo.schedblock.SchedulingConstraints;
import alma.obsprep.services.experts.InvalidFrequencyException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Frequency;
import alma.valuetypes.Sensitivity;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import lombok.NonNull;

/**
 * The on-source time a pointing needs to reach a sensitivity, by the radiometer equation of the
 * observatory's published sensitivity calculator:
 * <pre>
 *   sigma = 2 k Tsys / (eta_q eta_c eta_a A sqrt(N (N - 1) n_p dnu t))
 * </pre>
 * for an interferometer of N antennas, and with N in place of N (N - 1) and twice the time for
 * the on-off switching of total power. The figures are in ETCTimeCalculator.properties.
 */
public abstract class ETCTimeCalculator {

    /** How the correlator mode's sampling enters the efficiency of the estimate. */
    public enum CorrelatorModeConversionEnum {
        NoCorrelatorConversion,
        /** Counts a 4-bit mode as 2-bit: an upper limit of the time. */
        Convert4BitModeTo2Bit
    }

    /**
     * Keys used: surfaceRmsM, illuminationEfficiency, quantisationEfficiency2Bit and 4Bit,
     * correlatorEfficiency and tsys.band followed by the band number.
     */
    private static final Properties FIGURES = new Properties();

    static {
        try (InputStream in = ETCTimeCalculator.class.getResourceAsStream("ETCTimeCalculator.properties")) {
            FIGURES.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Boltzmann's constant in J/K; JANSKY is 1 Jy in W m^-2 Hz^-1, used to turn the noise into Jy.
     */
    private static final double BOLTZMANN = 1.380649e-23;
    private static final double JANSKY = 1e-26;

    protected final Log.Logger logger = Log.logger(getClass());
    protected ScienceGoal scienceGoal;
    protected ObsUnitSet obsUnitSet;
    protected double beamsizeFactor;
    protected double sigma;
    protected int numRetunings;

    private static double figure(String key) {
        // Every key read must be present, since parseDouble throws on a missing one.
        return Double.parseDouble(FIGURES.getProperty(key));
    }

    /**
     * @return the noise (Jy) of one baseline between dishes of the diameter (m) at the frequency in
     * the band, over the bandwidth in the polarisations for the seconds, sampled with 2 or 4 bits
     */
    public static double baselineNoise(double diameter, @NonNull Frequency frequency, @NonNull ReceiverBand band, boolean twoBit,
                                       int polarisations, @NonNull Frequency bandwidth, double seconds) {
        // Ruze loss: e.g. a 25 micrometre surface at 1 mm wavelength gives 0.314, and
        // exp(-0.314^2) is about 0.906.
        double ruze = 4 * Math.PI * figure("surfaceRmsM") / frequency.getWavelengthM();
        double apertureEfficiency = figure("illuminationEfficiency") * Math.exp(-ruze * ruze);
        double quantisationEfficiency = twoBit ? figure("quantisationEfficiency2Bit") : figure("quantisationEfficiency4Bit");
        // The effective area is the efficiencies times pi D^2 / 4, e.g. 113.1 m^2 for a 12 m dish.
        double efficiency = quantisationEfficiency * figure("correlatorEfficiency") * apertureEfficiency
                * Math.PI * diameter * diameter / 4;
        // Noise of one baseline; the number of baselines enters only in singlePointOnSourceTime.
        return 2 * BOLTZMANN * figure("tsys.band" + band.getNumber()) / (efficiency * JANSKY)
                / Math.sqrt(polarisations * bandwidth.getContentInDefaultUnits() * seconds);
    }

    /**
     * @throws SourceNeverVisibleException the position never rises above the elevation limit at
     *                                     the site latitude: its transit elevation is 90 deg less
     *                                     its declination's distance from the latitude
     */
    public static void checkSourceVisible(@NonNull SkyCoordinates position) throws SourceNeverVisibleException {
        double declination = position.getJ2000SkyCoordinates().getLatitude().getDegs();
        // E.g. at a latitude of -20 deg, a source at declination +40 transits at 90 - 60 = 30 deg.
        double transitElevation = 90.0 - Math.abs(declination - SchedulingConstraints.SITE_LATITUDE_DEG);
        // A transit exactly at the limit counts as visible.
        if (transitElevation < AlmaCapabilities.getInstance().getElLimit().getDegs()) {
            throw new SourceNeverVisibleException("A source at declination " + declination + " deg never rises above the elevation limit");
        }
    }

    /** @return the tunings of a spectral scan, 1 for any other set-up */
    protected int getNoOfTunings() throws InvalidObsProgramParametersException {
        // Anything other than a spectral scan never reaches the tuning solution, so it cannot
        // throw.
        if (!scienceGoal.getSpectralSetupParameters().isSpectralScan()) {
            return 1;
        }
        try {
            return scienceGoal.getSpectralSetupParameters().getSpectralScan().getTunings().getNumberOfTunings().intValue();
        } catch (UnableToFindSolutionException e) {
            // Wrapped so that callers handle the same checked exception as other parameter errors.
            throw new InvalidObsProgramParametersException("Cannot determine spectral scan solution", e);
        }
    }

    /**
     * The time on one pointing of the target for the goal's sensitivity on the array, with the
     * array's correlator conversion.
     */
    protected Time getSinglePointOnSourceTime(@NonNull Array array, @NonNull TargetParameters tp, boolean isFirstVisitOnly)
            throws InvalidObsProgramParametersException {
        PerformanceParameters performanceParameters = scienceGoal.getPerformanceParameters();
        // The 7 m array uses the ACA sensitivity and TP its own; every other array uses the main
        // one.
        Sensitivity sensitivity = switch (array) {
            case ARRAY_7M -> performanceParameters.getDesiredACASensitivity();
            case ARRAY_TP -> performanceParameters.getDesiredTPSensitivity();
            default -> performanceParameters.getDesiredSensitivity();
        };
        try {
            return singlePointOnSourceTime(array, sensitivity, tp, performanceParameters.getSensitivityFrequencyWidth(),
                    isFirstVisitOnly, CorrConfigMode.getCorrelatorConversionMode(array));
        } catch (InvalidFrequencyException | SourceNeverVisibleException e) {
            // Both failures become one checked exception, with the original kept as its cause.
            throw new InvalidObsProgramParametersException(e);
        }
    }

    /**
     * The time on one pointing to reach the sensitivity over the bandwidth at the goal's
     * representative frequency, in the polarisations of the goal's set-up. A pointing takes the same time on every
     * visit, so isForFirstVisitOnly does not change it: the callers count the visits.
     *
     * @throws InvalidFrequencyException the frequency lies in no receiver band, or the bandwidth is not positive
     * @throws SourceNeverVisibleException the target never rises above the elevation limit
     */
    public Time singlePointOnSourceTime(@NonNull Array array, @NonNull Sensitivity sensitivity, @NonNull TargetParameters tp,
                                        @NonNull Frequency bandwidth, boolean isForFirstVisitOnly,
                                        @NonNull CorrelatorModeConversionEnum conversion)
            throws InvalidFrequencyException, SourceNeverVisibleException {
        // Checked first, so an invisible target throws before any band lookup.
        checkSourceVisible(tp.getSourceCoordinates());

        Frequency frequency = scienceGoal.getRepresentativeFrequencyInSky();
        ReceiverBand band;
        int antennas;
        try {
            // A zero-width range centred on the frequency selects the band containing it.
            band = ReceiverBand.getReceiverBand(FrequencyRange.fastCentredOn(frequency, Frequency.createFrequencyGHZ(0)));
            // The goal's own band overrides the lookup, yet a frequency in no band still throws,
            // because the lookup runs first.
            band = scienceGoal.getReceiverBand() != null ? scienceGoal.getReceiverBand() : band;
            antennas = AlmaCapabilities.getInstance().getNumAntennas(array, band);
        } catch (ReceiverBand.ReceiverNotFoundException e) {
            throw new InvalidFrequencyException(e.getMessage());
        }
        // Zero would divide by zero in baselineNoise, and a negative bandwidth puts a negative
        // under the root.
        if (bandwidth.getContentInDefaultUnits() <= 0) {
            throw new InvalidFrequencyException("The bandwidth for the sensitivity must be positive");
        }

        // The noise is taken for 1 s, so the time scales as (noise / sensitivity)^2. TP uses 12 m
        // dishes, and without conversion the 4-bit efficiency is always used.
        double noisePerRootSecond = baselineNoise(Array.is7m(array) ? 7.0 : 12.0, frequency, band,
                conversion == CorrelatorModeConversionEnum.Convert4BitModeTo2Bit,
                scienceGoal.getSpectralSetupParameters().getPolarisation().getNumberOfPolarisations(), bandwidth, 1);
        // For TP, N / 2 stands for N with twice the time; for the interferometer, e.g. 43 antennas
        // give 43 * 42 = 1806, and 1 antenna gives 0.
        double baselines = Array.isTP(array) ? antennas / 2.0 : antennas * (antennas - 1.0);
        double ratio = noisePerRootSecond / sensitivity.getContentInDefaultUnits();
        // E.g. 0.1 Jy in 1 s against 0.001 Jy gives a ratio of 100, and 10000 / 1806 is about 5.5
        // s.
        return Time.createTimeSec(ratio * ratio / baselines);
    }
}
