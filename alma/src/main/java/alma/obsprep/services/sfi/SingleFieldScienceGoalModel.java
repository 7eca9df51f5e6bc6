package alma.obsprep.services.sfi;

import alma.common.sourcecatalog.Measurement;
import alma.observatorycharacteristics.capabilities.AlmaCapabilities;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.PhaseCalParameters;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.services.etc.ETCTimeCalculator;
import alma.obsprep.services.etc.SourceNeverVisibleException;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.InvalidFrequencyException;
import alma.obsprep.services.generator.refactored.DGCOnlineCalibratorExpert;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.obsparams.CalibrationParametersFactory;
import alma.obsprep.services.generator.refactored.obsparams.UnableToDetermineCalibrationParametersException;
import alma.obsprep.services.generator.refactored.spectralspec.SpectralSpecFactory;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * The flux a phase calibrator of a single-field goal needs: the flux at which one phase-calibrator
 * scan gives each antenna a gain solution of signal-to-noise {@value #GAIN_SNR}, after the
 * radiometer equation of ETCTimeCalculator.
 */
public final class SingleFieldScienceGoalModel {

    /** A gain phase is good to about 1/SNR radian: an SNR of 10 keeps it within about 6 degrees. */
    private static final double GAIN_SNR = 10;
    /**
     * This is the bandwidth assumed for the DGC reference set-up when the caller gives none.
     */
    private static final Frequency REFERENCE_BANDWIDTH = Frequency.createFrequencyGHZ(SpectralSpecFactory.REFERENCE_BANDWIDTH_GHZ);

    /** The antenna flux (Jy) a calibrator needs at a frequency, in a bandwidth unless one is given. */
    @FunctionalInterface
    public interface AntennaFlux {
        double of(Configuration configuration, ScienceGoal goal, Optional<Frequency> bandwidth, Frequency frequency)
                throws UnableToDetermineCalibrationParametersException, InvalidFrequencyException;
    }

    public static class ExtrapolatedFluxValues {
        private final double s_antenna;

        ExtrapolatedFluxValues(double s_antenna) {
            this.s_antenna = s_antenna;
        }

        public double getS_antenna() {
            return s_antenna;
        }
    }

    private SingleFieldScienceGoalModel() {
    }

    /**
     * @throws SourceNeverVisibleException the calibrator never rises above the elevation limit
     */
    public static ExtrapolatedFluxValues getExtrapolatedFluxValues(@NonNull Configuration configuration, @NonNull ScienceGoal goal,
            @NonNull Optional<Frequency> bandwidth, @NonNull DGCOnlineCalibratorExpert.AdjustedFluxValue calibrator,
            @NonNull Frequency frequency, @NonNull AntennaFlux antennaFlux)
            throws UnableToDetermineCalibrationParametersException, InvalidFrequencyException, SourceNeverVisibleException {
        Measurement measurement = calibrator.getMeasurement();
        SkyCoordinates position = SkyCoordinates.createOffsetCoordinates();
        // Latitude takes the declination and longitude the right ascension, both in degrees, as an
        // absolute position.
        position.setType(SkyCoordinates.TYPE_ABSOLUTE);
        position.setCoordinates(Latitude.createLatitude(measurement.getDeclination(), Angle.UNIT_DEG),
                Longitude.createLongitude(measurement.getRightAscension(), Angle.UNIT_DEG));
        // Visibility is checked before any flux work, so an invisible calibrator throws before the
        // antenna flux function is called.
        ETCTimeCalculator.checkSourceVisible(position);
        return new ExtrapolatedFluxValues(antennaFlux.of(configuration, goal, bandwidth, frequency));
    }

    /** In the science set-up: the goal's windows together, unless a bandwidth is given. */
    public static double getS_Antenna(@NonNull Configuration configuration, @NonNull ScienceGoal goal, @NonNull Optional<Frequency> bandwidth,
            @NonNull Frequency frequency) throws UnableToDetermineCalibrationParametersException, InvalidFrequencyException {
        // This sum is computed even when a bandwidth is given. For example, four 1.875 GHz windows
        // give 7.5 GHz; no windows give 0, which antennaFlux rejects.
        double scienceGHz = Stream.of(goal.getSpectralSetupParameters().getScienceSpectralWindow())
                .mapToDouble(w -> w.getBandWidth().getContentInGHz()).sum();
        return antennaFlux(configuration, goal, frequency, bandwidth.orElse(Frequency.createFrequencyGHZ(scienceGHz)));
    }

    /** In the DGC reference set-up, unless a bandwidth is given. */
    public static double getS_Antenna_ref(@NonNull Configuration configuration, @NonNull ScienceGoal goal, @NonNull Optional<Frequency> bandwidth,
            @NonNull Frequency frequency) throws UnableToDetermineCalibrationParametersException, InvalidFrequencyException {
        return antennaFlux(configuration, goal, frequency, bandwidth.orElse(REFERENCE_BANDWIDTH));
    }

    /*
     * A baseline's noise is 2 k Tsys / (efficiency x area) / sqrt(polarisations x bandwidth x time);
     * an antenna's gain is solved from its N - 1 baselines, which divides it by sqrt(N - 1).
     */
    private static double antennaFlux(Configuration configuration, ScienceGoal goal, Frequency frequency, Frequency bandwidth)
            throws UnableToDetermineCalibrationParametersException, InvalidFrequencyException {
        // Any configuration not listed as a 7 m one counts as 12 m, both for the antenna count and
        // for the dish diameter.
        boolean sevenMetre = Configuration.getKnownConfigurations(RequestedArray.SEVEN_M).contains(configuration);
        ReceiverBand band;
        int antennas;
        try {
            // A zero-width range centred on the frequency finds the band that contains it. A
            // frequency outside every band becomes an InvalidFrequencyException.
            band = ReceiverBand.getReceiverBand(FrequencyRange.fastCentredOn(frequency, Frequency.createFrequencyGHZ(0)));
            antennas = AlmaCapabilities.getInstance().getNumAntennas(sevenMetre ? Array.ARRAY_7M : Array.ARRAY_12M, band);
        } catch (ReceiverBand.ReceiverNotFoundException e) {
            throw new InvalidFrequencyException(e.getMessage());
        }
        // At least two antennas are needed to form one baseline and to keep N - 1 above zero. A
        // zero bandwidth would make the baseline noise unbounded.
        if (antennas < 2 || bandwidth.getContentInGHz() <= 0) {
            throw new UnableToDetermineCalibrationParametersException("No gain solution with " + antennas + " antennas in "
                    + bandwidth + " at " + frequency);
        }
        // The scan length is the default phase-calibrator integration time for the band.
        double seconds = CalibrationParametersFactory.create(new PhaseCalParameters(), band).getDefaultIntegrationTime().getSecs();
        double baselineNoise = ETCTimeCalculator.baselineNoise(sevenMetre ? 7.0 : 12.0, frequency, band, true,
                goal.getSpectralSetupParameters().getPolarisation().getNumberOfPolarisations(), bandwidth, seconds);
        // For example, 43 antennas and a baseline noise of 0.01 Jy give 10 x 0.01 / sqrt(42),
        // about 0.0154 Jy.
        return GAIN_SNR * baselineNoise / Math.sqrt(antennas - 1.0);
    }
}
