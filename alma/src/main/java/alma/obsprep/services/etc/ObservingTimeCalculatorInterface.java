/*
 * Declares the time estimates a science goal's calculator offers: requested, on-source, overhead
 * and calibration times per array, SB generation, and the goal's total. The estimate methods throw
 * InvalidObsProgramParametersException, except the total, which throws the calculator's own
 * exception.
 */
package alma.obsprep.services.etc;

import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.valuetypes.Time;

import java.util.EnumSet;

/**
 * The observing time estimates of a science goal.
 */
public interface ObservingTimeCalculatorInterface {

    Time getTimeForSecond12mCompactArray(Time timeFor12mExtendedArray, boolean adjustForPolarization)
            throws InvalidObsProgramParametersException;

    /**
     * Same as the two-argument form, plus a flag to skip the time constraints.
     */
    Time getTimeForSecond12mCompactArray(Time timeFor12mExtendedArray, boolean adjustForPolarization, boolean skipTimeConstraints)
            throws InvalidObsProgramParametersException;

    Time getRequestedTimeForAllConfigurations(Array array, boolean includeOverheads) throws InvalidObsProgramParametersException;

    Time adjustForFullPolarization(Time requestedTime);

    Time getTheoreticalOnSourceTimeForArray(Array array) throws InvalidObsProgramParametersException;

    ObsUnitSet generateSBs(ScienceGoal scienceGoal) throws InvalidObsProgramParametersException;

    Time getOnSourceOverheadsTime(boolean isForFirstVisitOnly, Array array) throws InvalidObsProgramParametersException;

    Time getTotalOnSourceTime(Array array, boolean isForFirstVisitOnly) throws InvalidObsProgramParametersException;

    Time getTotalRequestedTime(Array array) throws InvalidObsProgramParametersException;

    Time getTotalRequestedTime(Array array, boolean isForFirstVisitOnly, boolean include12mCompactArray,
                               boolean requestedTimeIncludingOverheads) throws InvalidObsProgramParametersException;

    /**
     * The set of CalibrationOverheads chooses which overheads go into the time for the array and
     * target.
     */
    Time getOverheadTimes(boolean isForFirstVisitOnly, EnumSet<ObservingTimeCalculator.CalibrationOverheads> overHeadsToInclude,
                          Array array, TargetParameters tp) throws InvalidObsProgramParametersException;

    Time getOverheadTimeForCalObs();

    /**
     * The SBRetriever supplies the SBs worked on, either generated ones or a single given SB. This
     * method can also fail with SourceNeverVisibleException.
     */
    Time getCalibrationExecutionTimeStats(boolean isForFirstVisitOnly, Array array, TargetParameters targetParameters,
                                          boolean perSBExecution, SBRetriever sbRetriever)
            throws InvalidObsProgramParametersException, SourceNeverVisibleException;

    boolean isSBToBeExecutedUsingSessions();

    Time getTotalTimeForScienceGoal(boolean skipTimeConstraints) throws ObservingTimeCalculator.UnableToCalculateTimeEstimateException;

    /**
     * The flags can leave out the 7 m array and the second 12 m compact configuration, skip time
     * constraints, or adjust the time for polarisation.
     */
    Time getTotalTimeForScienceGoal(boolean excludeACA, boolean skipTimeConstraints, boolean exclude12mCompactConfiguration,
                                    boolean adjust4Pol) throws ObservingTimeCalculator.UnableToCalculateTimeEstimateException;
}
