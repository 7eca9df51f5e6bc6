/*
 * Works out the data rates and volume of a science goal from the SBs the time calculator generates
 * for it. Each public method filters those SBs by array and reads the spectral specs of their
 * science targets. It multiplies each base band's per-baseline rate by the array's baseline count
 * and sums the base bands into a spectral spec's rate. The volume joins the time-weighted average
 * rate with the calculator's requested time.
 */
package alma.obsprep.services.etc;

import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.observatorycharacteristics.capabilities.AlmaCapabilities;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.AbstractBaseBandConfig;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.valuetypes.DataRate;
import alma.valuetypes.StorageVolume;
import alma.valuetypes.Time;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

/**
 * Data rates and volume of a science goal, from the spectral specs of its generated SBs. A base
 * band gives the rate of one baseline; the array's antennas give the baselines: N (N - 1) / 2
 * cross-correlations for an interferometer, N auto-correlations for total power.
 */
public class Phase1DataRateCalculator implements Phase1DataRateCalculatorInterface {

    /** The rate of each base band of a spectral spec, for the whole array. */
    public record SpectralSpecDataRate(SpectralSpec spectralSpec, List<DataRate> baseBandDataRates) {
    }

    /**
     * Raised when SBs cannot be generated, the antenna count is unknown, or a base band has no
     * rate.
     */
    public static class UnableToDetermineInstantaneousDataRateException extends Exception {
        private static final long serialVersionUID = 1L;

        UnableToDetermineInstantaneousDataRateException(String message) {
            super(message);
        }

        UnableToDetermineInstantaneousDataRateException(Exception e) {
            super(e);
        }
    }

    /**
     * Used both to generate SBs and to give the requested time for the volume.
     */
    private final ObservingTimeCalculator calculator;
    private final ScienceGoal scienceGoal;

    public Phase1DataRateCalculator(@NonNull ObservingTimeCalculator calculator, ScienceGoal scienceGoal) {
        this.calculator = calculator;
        this.scienceGoal = scienceGoal;
    }

    /**
     * The SBs are generated again on each call. Any array other than 7 m and total power takes
     * both the 12 m extended and the 12 m compact SBs.
     */
    private List<SchedBlock> getSchedBlocks(@NonNull Array array) throws UnableToDetermineInstantaneousDataRateException {
        List<SchedBlock> schedBlocks = new ArrayList<>();
        try {
            for (SchedBlock schedBlock : calculator.generateSBs(scienceGoal).findSchedBlocks()) {
                boolean isForArray = switch (array) {
                    case ARRAY_7M -> schedBlock.isACA7mArraySB();
                    case ARRAY_TP -> schedBlock.isTotalPowerScienceSB();
                    default -> schedBlock.is12mExtendedArraySB() || schedBlock.is12mCompactArraySB();
                };
                if (isForArray) {
                    schedBlocks.add(schedBlock);
                }
            }
        } catch (InvalidObsProgramParametersException | UnknownEntityException e) {
            throw new UnableToDetermineInstantaneousDataRateException(e);
        }
        return schedBlocks;
    }

    private static double getBaselines(@NonNull Array array, @NonNull SpectralSpec spectralSpec)
            throws UnableToDetermineInstantaneousDataRateException {
        try {
            int antennas = AlmaCapabilities.getInstance().getNumAntennasForDataRates(array, spectralSpec.getAbstractCorrelatorConfiguration());
            // The 12 m and 7 m arrays count cross-correlations: 43 antennas give 43 × 42 / 2 =
            // 903. Total power counts one auto-correlation per antenna, so 4 antennas give 4.
            return Array.isTP(array) ? antennas : antennas * (antennas - 1) / 2.0;
        } catch (ReceiverBand.ReceiverNotFoundException e) {
            throw new UnableToDetermineInstantaneousDataRateException(e);
        }
    }

    private static DataRate getBaseBandDataRate(@NonNull AbstractBaseBandConfig baseBandConfig, double baselines)
            throws UnableToDetermineInstantaneousDataRateException {
        DataRate perBaseline = baseBandConfig.getInstantaneousDataRate();
        // A base band with no rate stops the whole estimate rather than counting as zero.
        if (perBaseline == null) {
            throw new UnableToDetermineInstantaneousDataRateException("No correlator dump duration set");
        }
        return perBaseline.multiply(baselines);
    }

    /**
     * The rate of the spec sums every base band's rate, each scaled by the same baseline count.
     */
    private static DataRate getDataRate(@NonNull Array array, @NonNull SpectralSpec spectralSpec)
            throws UnableToDetermineInstantaneousDataRateException {
        double baselines = getBaselines(array, spectralSpec);
        DataRate total = DataRate.createDataRate();
        for (AbstractBaseBandConfig baseBandConfig : spectralSpec.getBaseBandConfig()) {
            total.aggregate(getBaseBandDataRate(baseBandConfig, baselines));
        }
        return total;
    }

    @Override
    public List<SpectralSpecDataRate> getInstantaneousBaseBandBasedDataRates(@NonNull RequestedArray array)
            throws UnableToDetermineInstantaneousDataRateException {
        List<SpectralSpecDataRate> rates = new ArrayList<>();
        // Only the keys of that map are used, so the specs come in the same order, and the same
        // errors arise first. The rates are then worked out again, one for each base band.
        for (SpectralSpec spectralSpec : getInstantaneousSpectralSpecBasedDataRates(array).keySet()) {
            double baselines = getBaselines(array.getArray(), spectralSpec);
            List<DataRate> baseBandRates = new ArrayList<>();
            for (AbstractBaseBandConfig baseBandConfig : spectralSpec.getBaseBandConfig()) {
                baseBandRates.add(getBaseBandDataRate(baseBandConfig, baselines));
            }
            rates.add(new SpectralSpecDataRate(spectralSpec, baseBandRates));
        }
        return rates;
    }

    /** @return the rate of each spectral spec the array's science targets use, in SB order */
    @Override
    public Map<SpectralSpec, DataRate> getInstantaneousSpectralSpecBasedDataRates(@NonNull RequestedArray array)
            throws UnableToDetermineInstantaneousDataRateException {
        // The LinkedHashMap keeps the order in which specs are first met. The containsKey check
        // makes a spec shared by several targets or SBs count once.
        Map<SpectralSpec, DataRate> rates = new LinkedHashMap<>();
        for (SchedBlock schedBlock : getSchedBlocks(array.getArray())) {
            for (Target target : schedBlock.getScienceTargets()) {
                if (!rates.containsKey(target.getSpectralSpec())) {
                    rates.put(target.getSpectralSpec(), getDataRate(array.getArray(), target.getSpectralSpec()));
                }
            }
        }
        return rates;
    }

    @Override
    public DataRate getPeakDataRate(@NonNull Array array, boolean forFirstVisitOnly)
            throws UnableToDetermineInstantaneousDataRateException {
        // The peak is the highest single spec rate over the science targets, not a sum.
        DataRate peak = DataRate.createDataRate();
        for (SchedBlock schedBlock : getSchedBlocks(array)) {
            for (Target target : schedBlock.getScienceTargets()) {
                peak = DataRate.max(peak, getDataRate(array, target.getSpectralSpec()));
            }
            // When forFirstVisitOnly is set, only the first matching SB is looked at, even if it
            // has no science targets.
            if (forFirstVisitOnly) {
                break;
            }
        }
        return peak;
    }

    /** @return the science targets' rates weighted by their integration times, zero without targets */
    @Override
    public DataRate getAverageDataRate(@NonNull Array array) throws UnableToDetermineInstantaneousDataRateException {
        double bytes = 0;
        double seconds = 0;
        for (SchedBlock schedBlock : getSchedBlocks(array)) {
            for (Target target : schedBlock.getScienceTargets()) {
                // A target with no science parameters counts for 0 s. Its integration time is
                // multiplied by the SB's execution count, so 60 s over 3 executions weighs 180 s.
                double targetSeconds = target.getFirstScienceParameters().map(ScienceParameters::getIntegrationTime)
                        .map(Time::getSecs).orElse(0.0) * schedBlock.getSchedBlockControl().getExecutionCount();
                bytes += getDataRate(array, target.getSpectralSpec()).getContentInUnits("B/s") * targetSeconds;
                seconds += targetSeconds;
            }
        }
        // For example, 100 s at 10 MB/s and 300 s at 2 MB/s give 1.6e9 B over 400 s, which is 4
        // MB/s. With no weighted seconds the result is 0 rather than a division by zero.
        return DataRate.createDataRate(seconds == 0 ? 0 : bytes / seconds / 1e6, "MB/s");
    }

    /** @return the average rate over the whole time requested for the array, overheads included */
    @Override
    public StorageVolume getDataVolume(@NonNull Array array) throws InvalidObsProgramParametersException {
        try {
            // The requested time includes overheads (true), so the volume covers the whole
            // requested time at the average science rate.
            double bytes = getAverageDataRate(array).getContentInUnits("B/s")
                    * calculator.getRequestedTimeForAllConfigurations(array, true).getSecs();
            // For example, 4 MB/s over 3600 s is 1.44e10 B, which is 14.4 GB. A failure to find a
            // rate is rethrown as InvalidObsProgramParametersException.
            return StorageVolume.createStorageVolume(bytes / 1e9, "GB");
        } catch (UnableToDetermineInstantaneousDataRateException e) {
            throw new InvalidObsProgramParametersException(e);
        }
    }
}
