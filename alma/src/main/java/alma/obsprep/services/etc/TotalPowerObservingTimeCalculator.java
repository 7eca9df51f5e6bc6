/*
 * Estimates the time of a goal's total-power SBs. getTotalTPExecutionTime sums, for each science
 * target, the integration time times its SB's execution count, then adds overheads from
 * getOverheadTimes. Both methods regenerate the SBs through calculator.generateSBs in
 * getTPSchedBlocks. The overhead method first counts subscans, SB executions and atmospheric
 * calibrations, then prices only the overhead kinds the caller asks for.
 */
package alma.obsprep.services.etc;

import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.calibration.CalObsProperties;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.obsparams.AtmosphericTimer;
import alma.valuetypes.Time;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import lombok.NonNull;

/**
 * Times of the total-power SBs of a goal. Total power has no calibrator targets: its
 * calibrations are an atmospheric calibration each atmospheric cycle of integration and a
 * pointing calibration each execution, both on the science target.
 */
public class TotalPowerObservingTimeCalculator {

    /**
     * Thrown when the SBs cannot be generated, when no total-power SB results, or when a science
     * target has no science parameters.
     */
    public static class UnableToGenerateTPTimeEstimateException extends Exception {
        private static final long serialVersionUID = 1L;

        UnableToGenerateTPTimeEstimateException(String message) {
            super(message);
        }

        UnableToGenerateTPTimeEstimateException(Exception e) {
            super(e);
        }
    }

    private final ScienceGoal scienceGoal;
    private final ObservingTimeCalculator calculator;

    public TotalPowerObservingTimeCalculator(@NonNull ScienceGoal scienceGoal, @NonNull ObservingTimeCalculator calculator) {
        this.scienceGoal = scienceGoal;
        this.calculator = calculator;
    }

    /**
     * Keeps the generated total-power science SBs in their generated order.
     */
    private List<SchedBlock> getTPSchedBlocks(boolean isForFirstVisitOnly)
            throws UnknownEntityException, UnableToGenerateTPTimeEstimateException {
        List<SchedBlock> schedBlocks = new ArrayList<>();
        try {
            for (SchedBlock schedBlock : calculator.generateSBs(scienceGoal).findSchedBlocks()) {
                // With isForFirstVisitOnly, the test fails once one SB is kept, so only the first
                // total-power SB counts; otherwise every one is kept.
                if (schedBlock.isTotalPowerScienceSB() && !(isForFirstVisitOnly && !schedBlocks.isEmpty())) {
                    schedBlocks.add(schedBlock);
                }
            }
        } catch (InvalidObsProgramParametersException e) {
            throw new UnableToGenerateTPTimeEstimateException(e);
        }
        // An empty list throws, so callers never get a silent zero time.
        if (schedBlocks.isEmpty()) {
            throw new UnableToGenerateTPTimeEstimateException("No total power SB was generated for " + scienceGoal.getName());
        }
        return schedBlocks;
    }

    /** @return the science integration time of the TP SBs, plus all overheads or only the calibrations */
    public Time getTotalTPExecutionTime(boolean isForFirstVisitOnly, boolean requestedTimeIncludingOverheads)
            throws UnknownEntityException, UnableToGenerateTPTimeEstimateException {
        Time scienceTime = Time.createTimeSec(0);
        for (SchedBlock schedBlock : getTPSchedBlocks(isForFirstVisitOnly)) {
            for (Target target : schedBlock.getScienceTargets()) {
                // Each target counts once per execution: for example, 10 min with an execution
                // count of 3 adds 30 min.
                scienceTime.aggregate(getIntegrationTime(target).multiply(schedBlock.getSchedBlockControl().getExecutionCount()));
            }
        }
        // Without overheads requested, only the calibration execution times are added to the
        // science time.
        EnumSet<ObservingTimeCalculator.CalibrationOverheads> overheads = requestedTimeIncludingOverheads
                ? EnumSet.allOf(ObservingTimeCalculator.CalibrationOverheads.class)
                : EnumSet.of(ObservingTimeCalculator.CalibrationOverheads.CALIBRATIONEXECTIMES);
        return scienceTime.plus(getOverheadTimes(isForFirstVisitOnly, overheads));
    }

    /**
     * On-source overheads are the subscan latencies and the SB execution overhead; calibration
     * overheads the scan latency of each calibration. TP calibrations are on the target, so
     * there is no calibration slew.
     */
    public Time getOverheadTimes(boolean isForFirstVisitOnly, @NonNull EnumSet<ObservingTimeCalculator.CalibrationOverheads> overHeadsToInclude)
            throws UnknownEntityException, UnableToGenerateTPTimeEstimateException {
        long subscans = 0;
        long executions = 0;
        long atmCals = 0;
        for (SchedBlock schedBlock : getTPSchedBlocks(isForFirstVisitOnly)) {
            int executionCount = schedBlock.getSchedBlockControl().getExecutionCount();
            // Each execution gets one pointing calibration, so this sum also counts pointings.
            executions += executionCount;
            for (Target target : schedBlock.getScienceTargets()) {
                // getIntegrationTime throws for a target without science parameters, so the
                // Optional.get on the next line is reached only when they exist.
                double integrationSecs = getIntegrationTime(target).getSecs();
                double subscanSecs = target.getFirstScienceParameters().get().getSubScanDuration().getSecs();
                // Subscans are counted over all executions together and rounded up: 600 s
                // integration, 2 executions and 90 s subscans give ceil(13.3) = 14.
                subscans += (long) Math.ceil(integrationSecs * executionCount / subscanSecs);
                // Atmospheric calibrations are rounded up per execution, then multiplied. For
                // example, 600 s against a 480 s cycle gives ceil(1.25) = 2 per execution, and 4
                // for 2 executions.
                atmCals += executionCount * (long) Math.ceil(integrationSecs
                        / AtmosphericTimer.getCycleTime(target.getSpectralSpec().getReceiverBand()).getSecs());
            }
        }
        // Starts at zero; each overhead kind is added only when the set contains it, so an empty
        // set returns zero.
        Time total = Time.createTimeSec(0);
        if (overHeadsToInclude.contains(ObservingTimeCalculator.CalibrationOverheads.ONSOURCEOVERHEADS)) {
            total.aggregate(ObservingTimeCalculator.SUBSCAN_LATENCY.multiply(subscans)
                    .plus(ObservingTimeCalculator.SB_EXEC_OVERHEAD.multiply(executions)));
        }
        if (overHeadsToInclude.contains(ObservingTimeCalculator.CalibrationOverheads.CALIBRATIONEXECTIMES)) {
            // Prices each atmospheric calibration at the configured calibration time, plus one
            // pointing calibration per execution.
            total.aggregate(CalObsProperties.getInstance().getAtmosphericCalTime().multiply(atmCals)
                    .plus(Time.createTimeSec(ObservingTimeCalculator.POINTING_CAL_EXECUTION_TIME_S * executions)));
        }
        if (overHeadsToInclude.contains(ObservingTimeCalculator.CalibrationOverheads.CALIBRATIONOVERHEADS)) {
            // Each calibration is its own scan, so there is one scan latency for each atmospheric
            // calibration and each pointing.
            total.aggregate(ObservingTimeCalculator.SCAN_LATENCY.multiply(atmCals + executions));
        }
        return total;
    }

    /**
     * Takes the integration time of the target's first science parameters.
     */
    private static Time getIntegrationTime(@NonNull Target target) throws UnableToGenerateTPTimeEstimateException {
        return target.getFirstScienceParameters().map(ScienceParameters::getIntegrationTime).map(Time.class::cast)
                .orElseThrow(() -> new UnableToGenerateTPTimeEstimateException("Science target without science parameters"));
    }
}
