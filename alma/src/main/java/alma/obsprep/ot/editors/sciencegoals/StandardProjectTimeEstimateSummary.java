/*
 * Builds the project time summary by working out, for each science goal, its total observing time,
 * calibration time, data rate and data volume per array column, and handing these to the inherited
 * build(). info() first clears the six maps it shares with ProjectTimeEstimateSummary and checks
 * that goal names are unique. It then expands each ScienceGoal into its cluster goals through
 * SchedBlockObservingTimeCalculator. For each cluster it fills one row per map, with
 * determineCalibrationTimes and determineDataRates supplying the calibration and data rows. A
 * cluster whose parameters are rejected gets all-zero rows and is flagged in
 * badlyConfiguredScienceGoals, so build() still sees a complete set of rows.
 */
package alma.obsprep.ot.editors.sciencegoals;

import alma.entity.xmlbinding.obsproject.types.PerformanceParametersTTimingConstraintsTypeType;
import alma.hla.runtime.obsprep.util.Log;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.observatorycharacteristics.policies.AlmaPolicies;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.AbstractScienceGoal;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.services.etc.ObservingTimeCalculator;
import alma.obsprep.services.etc.SchedBlockObservingTimeCalculator;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.ToBeSupportedException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.ShadowingExpert;
import alma.valuetypes.DataRate;
import alma.valuetypes.StorageVolume;
import alma.valuetypes.Time;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

/**
 * Holds only the goal array; every result lives in inherited maps that each info() call rebuilds
 * from scratch, so a second call replaces rather than adds to the first.
 */
public class StandardProjectTimeEstimateSummary extends ProjectTimeEstimateSummary implements ProjectTimeEstimateSummaryInterface {

    /**
     * Kept as passed in and may mix ScienceGoal with other AbstractScienceGoal kinds; info()
     * computes rows only for ScienceGoal entries, but every entry's name takes part in the
     * uniqueness check.
     */
    private final AbstractScienceGoal[] abstractScienceGoals;

    /**
     * A null array is rejected by the Lombok-generated check, and an empty array or one holding no
     * ScienceGoal both raise the same IllegalArgumentException, so info() always has at least one
     * goal to compute.
     */
    public StandardProjectTimeEstimateSummary(@NonNull AbstractScienceGoal[] abstractScienceGoals) {
        if (abstractScienceGoals.length == 0) {
            throw new IllegalArgumentException("No science goals have been defined");
        }
        this.abstractScienceGoals = abstractScienceGoals;
        boolean scienceGoalFound = false;
        for (AbstractScienceGoal abstractScienceGoal : this.abstractScienceGoals) {
            // If we find at least one science goal, we're good, otherwise might have
            // all calibration type of goals
            if (abstractScienceGoal instanceof ScienceGoal) {
                scienceGoalFound = true;
            }
        }
        if (scienceGoalFound == false) {
            throw new IllegalArgumentException("No science goals have been defined");
        }
    }

    /**
     * Calculates the time estimates for each science goal, stores them in the
     * summary data maps and builds the summary from them.
     */
    @Override
    public String info() throws UnableToGenerateProjectTimeSummaryException, UnknownEntityException {
        // Read once per call; a VLBI proposal takes its times straight from the requested desired
        // time, while any other proposal asks ObservingTimeCalculator for them.
        final boolean vlbiProject = ObsProposal.isVLBIRelated();
        // The maps are fields, so without this clear, rows for goals removed since the last call
        // would still reach build().
        resetProjectSummaryDataMaps();
        // Throws before any computation if two goals share a name; the returned set is used only
        // by the assertion.
        final Set<String> scienceGoalNames = getAllUniqueScienceGoalNames();
        assert null != scienceGoalNames && !scienceGoalNames.isEmpty();
        for (AbstractScienceGoal abstractScienceGoal : this.abstractScienceGoals) {
            if (abstractScienceGoal instanceof ScienceGoal) {
                final ScienceGoal scienceGoal = (ScienceGoal) abstractScienceGoal;
                final SchedBlockObservingTimeCalculator.Builder estimatorBuilder =
                        new SchedBlockObservingTimeCalculator.Builder();
                estimatorBuilder.scienceGoal(scienceGoal);
                SchedBlockObservingTimeCalculator estimator = null;
                // A failure to build the calculator aborts the whole summary, unlike failures for
                // a single cluster, which are caught below and turned into zero rows.
                try {
                    estimator = new SchedBlockObservingTimeCalculator(estimatorBuilder);
                } catch (InvalidObsProgramParametersException ex) {
                    // Rethrow as a summary exception
                    throw new UnableToGenerateProjectTimeSummaryException(ex.getMessage());
                }
                // One input goal can yield several cluster goals, and each one becomes its own row
                // key in every map.
                final List<ScienceGoal> scienceGoalsWithClusters = estimator.getScienceGoalsWithClusters();
                for (ScienceGoal scienceGoalForCluster : scienceGoalsWithClusters) {
                    final boolean isStandAloneACAObservation = scienceGoalForCluster.isStandAloneACA();
                    final boolean isSolarScienceGoal = scienceGoalForCluster.isSolarScienceGoal();
                    final boolean isSimultaneous12and7Observation =
                            scienceGoalForCluster.getPerformanceParameters().isSimultaneous12and7Observation();
                    final String scienceGoalName = scienceGoalForCluster.getName();
                    scienceGoalNameMap.put(scienceGoalForCluster, scienceGoalName);
                    final boolean isACAObservation =
                            scienceGoalForCluster.getPerformanceParameters().getUseACA();
                    // Total power counts only together with ACA, so a goal with TP set but ACA off
                    // gets no TP time here.
                    final boolean isACAObservationWithTP =
                            scienceGoalForCluster.getPerformanceParameters().getUseACA()
                            && scienceGoalForCluster.getPerformanceParameters().getUseTP();
                    try {
                        final PerformanceParameters performanceParameters =
                                scienceGoalForCluster.getPerformanceParameters();
                        final ObservingTimeCalculator observingTimeCalculator =
                                new ObservingTimeCalculator(scienceGoalForCluster);
                        // Desired time is the per visit time for science goals
                        // specifying the desired time.
                        Time desiredTime = null;
                        // A desired time exists only when the goal asks for more time; for full
                        // polarization it is raised to the policy minimum for a polarisation SB.
                        // For example, a 30 min request against a 45 min minimum becomes 45 min.
                        if (performanceParameters.getNeedsMoreTime()) {
                            if (scienceGoalForCluster.isFullPolarization()) {
                                desiredTime = Time.max(
                                        AlmaPolicies.getInstance().getMinTimeForPolarisationSB().deepCopy(),
                                        performanceParameters.getDesiredTime().deepCopy());
                            } else {
                                desiredTime = performanceParameters.getDesiredTime().deepCopy();
                            }
                            assert null != desiredTime;
                        }
                        // Defaults to one visit; only a time-constrained goal whose constraint
                        // type string equals MULTIPLEVISITS takes its visit count, which then
                        // scales every time and data volume below.
                        int visits = 1;
                        if (performanceParameters.getIsTimeConstrained()) {
                            if (null != performanceParameters.getTimingConstraintsType()) {
                                if (performanceParameters.getTimingConstraintsType().equals(
                                        PerformanceParametersTTimingConstraintsTypeType.MULTIPLEVISITS.
                                        toString())) {
                                    visits = performanceParameters.getVisitConstraintCount();
                                }
                            }
                        }
                        // Every column starts at zero time, so a column that no branch below fills
                        // still shows zero in the summary.
                        final Map<TimeTableColTypes, Time> totalTimeRowData =
                                new EnumMap<TimeTableColTypes, Time>(TimeTableColTypes.class);
                        for (TimeTableColTypes columnType : ProjectTimeEstimateSummary.TimeTableColTypes.values()) {
                            totalTimeRowData.put(columnType, Time.createTime());
                        }
                        // The VLBI branch multiplies desiredTime directly and so assumes the goal
                        // asked for more time; otherwise desiredTime stays null.
                        if (vlbiProject == true) {
                            // The 12 m time is simply desired time per visit times visits, for
                            // example 2 h times 3 visits gives 6 h.
                            totalTimeRowData.put(TimeTableColTypes.TWELVEMEXT,
                                    desiredTime.multiply(visits));
                            if (isACAObservation == true) {
                                if (isSolarScienceGoal == false) {
                                    if (isSimultaneous12and7Observation == true) {
                                        // With simultaneous 12 and 7m observations, the 7m time matches
                                        // the 12m time.
                                        totalTimeRowData.put(TimeTableColTypes.ACA7M,
                                                desiredTime.multiply(visits));
                                    } else {
                                        // Get the shadowing factor.
                                        double shadowingFactor = 1;
                                        try {
                                            shadowingFactor =
                                                    ShadowingExpert.getShadowingFactor(scienceGoalForCluster,
                                                    RequestedArray.SEVEN_M);
                                        } catch (InvalidObsProgramParametersException
                                                | InvalidConfigurationParametersException ex) {
                                            Log.logger(ObservingTimeCalculator.class).warning("Unable to calculate the shadowingFactor "
                                                    + "" + ex.getMessage());
                                        }
                                        // The 7 m time is desired time times visits times the
                                        // ACA7M array multiplier times the shadowing factor; for
                                        // example, 6 h with a multiplier of 2 and a factor of 1.1
                                        // gives 13.2 h.
                                        Time requestedTimeByACA = desiredTime.multiply(visits);
                                        requestedTimeByACA = requestedTimeByACA.multiply(
                                                Configuration.getArrayTimeMultiplier(
                                                Configuration.MultiplierEnumType.ACA7M, scienceGoalForCluster));
                                        requestedTimeByACA = requestedTimeByACA.multiply(shadowingFactor);
                                        totalTimeRowData.put(TimeTableColTypes.ACA7M, requestedTimeByACA);
                                    }
                                }
                                // This TP step sits outside the solar check, so a solar goal with
                                // ACA and TP still gets TP time; it applies the ACATP multiplier
                                // but no shadowing factor.
                                if (isACAObservationWithTP == true) {
                                    if (isSimultaneous12and7Observation == true) {
                                        totalTimeRowData.put(TimeTableColTypes.ACATP,
                                                desiredTime.multiply(visits));
                                    } else {
                                        Time requestedTimeByACA = desiredTime.multiply(visits);
                                        requestedTimeByACA = requestedTimeByACA.multiply(
                                                Configuration.getArrayTimeMultiplier(
                                                Configuration.MultiplierEnumType.ACATP, scienceGoalForCluster));
                                        totalTimeRowData.put(TimeTableColTypes.ACATP,
                                                requestedTimeByACA);
                                    }
                                }
                            }
                        } else {
                            // Stand-alone ACA goals get no 12 m time. Any exception from either 12
                            // m call is swallowed and leaves zero in that column instead of
                            // failing the cluster.
                            if (isStandAloneACAObservation == false) {
                                try {
                                    totalTimeRowData.put(TimeTableColTypes.TWELVEMEXT,
                                            observingTimeCalculator.getTotalRequestedTime(
                                            alma.obsprep.bo.enumerations.Array.ARRAY_12M, false, false, true));
                                } catch (Exception ex) {
                                    totalTimeRowData.put(TimeTableColTypes.TWELVEMEXT, Time.createTime());
                                }
                                // Only include compact array observations if not solar
                                if (isSolarScienceGoal == false) {
                                    try {
                                        // The same calculator call as for the extended row,
                                        // differing only in the third flag, gives the compact 12 m
                                        // time; solar goals skip it and keep zero.
                                        Time time = observingTimeCalculator.getTotalRequestedTime(
                                                alma.obsprep.bo.enumerations.Array.ARRAY_12M, false, true, true);
                                        totalTimeRowData.put(TimeTableColTypes.TWELVEMCOMPACT, time);
                                    } catch (Exception ex) {
                                        totalTimeRowData.put(TimeTableColTypes.TWELVEMCOMPACT, Time.createTime());
                                    }
                                }
                            }
                            // Unlike the 12 m calls, these are not wrapped in their own handlers,
                            // so an exception here is not turned into a zero column. For
                            // simultaneous 12 m and 7 m observing, both ACA columns are computed
                            // with the 12 m array.
                            if (isACAObservation == true) {
                                Time time;
                                if (isSolarScienceGoal == false) {
                                    time = observingTimeCalculator.getTotalRequestedTime(
                                            isSimultaneous12and7Observation
                                            ? alma.obsprep.bo.enumerations.Array.ARRAY_12M
                                            : alma.obsprep.bo.enumerations.Array.ARRAY_7M,
                                            false, false, true);
                                    totalTimeRowData.put(TimeTableColTypes.ACA7M, time);
                                }
                                if (isACAObservationWithTP == true) {
                                    time = observingTimeCalculator.getTotalRequestedTime(
                                            isSimultaneous12and7Observation
                                            ? alma.obsprep.bo.enumerations.Array.ARRAY_12M
                                            : alma.obsprep.bo.enumerations.Array.ARRAY_TP,
                                            false, false, true);
                                    totalTimeRowData.put(TimeTableColTypes.ACATP, time);
                                }
                            }
                        }
                        // Stored before calibration and data are worked out; if those later steps
                        // throw InvalidObsProgramParametersException, the handler below overwrites
                        // this row with zeros.
                        estimatedTotalTimeData.put(scienceGoalForCluster, totalTimeRowData);
                        final Map<TimeTableColTypes, Time> calibrationTimeRowData =
                                new EnumMap<TimeTableColTypes, Time>(
                                TimeTableColTypes.class);
                        for (TimeTableColTypes columnType : ProjectTimeEstimateSummary.TimeTableColTypes.values()) {
                            calibrationTimeRowData.put(columnType, Time.createTime());
                        }
                        // Calibration times are computed only when no desired time was requested;
                        // a goal with a desired time keeps an all-zero calibration row.
                        if (null == desiredTime) {
                            // Only calculate this if no desired time was given
                            determineCalibrationTimes(scienceGoalForCluster, calibrationTimeRowData);
                        }
                        estimatedCalibrationTimeData.put(scienceGoalForCluster, calibrationTimeRowData);
                        // Passes the visit count because the data volumes, though not the data
                        // rates, scale with it.
                        determineDataRates(scienceGoalForCluster,
                                isStandAloneACAObservation,
                                scienceGoalName,
                                isACAObservationWithTP,
                                visits);
                    } catch (InvalidObsProgramParametersException iopex) {
                        // For a rejected cluster every column of every map is set to zero and the
                        // goal is flagged, so that build() finds a full row set even if earlier
                        // puts for this cluster never ran.
                        final Map<DataTableColTypes, DataRate> estimatedDataRate =
                                new EnumMap<DataTableColTypes, DataRate>(DataTableColTypes.class);
                        final Map<DataTableColTypes, StorageVolume> estimatedStorageVolume =
                                new EnumMap<DataTableColTypes, StorageVolume>(DataTableColTypes.class);
                        final Map<TimeTableColTypes, Time> calibrationTimeRowData =
                                new EnumMap<TimeTableColTypes, Time>(TimeTableColTypes.class);
                        final Map<TimeTableColTypes, Time> totalTimeRowData =
                                new EnumMap<TimeTableColTypes, Time>(
                                        TimeTableColTypes.class);
                        for (DataTableColTypes dataTableColType : DataTableColTypes.values()) {
                            estimatedStorageVolume.put(dataTableColType, StorageVolume.createStorageVolume());
                            estimatedDataRate.put(dataTableColType, DataRate.createDataRate());
                        }
                        for (TimeTableColTypes timeTableColType : TimeTableColTypes.values()) {
                            totalTimeRowData.put(timeTableColType, Time.createTime());
                            calibrationTimeRowData.put(timeTableColType, Time.createTime());
                        }
                        estimatedDataRates.put(scienceGoalForCluster, estimatedDataRate);
                        estimatedDataVolume.put(scienceGoalForCluster, estimatedStorageVolume);
                        estimatedCalibrationTimeData.put(scienceGoalForCluster, calibrationTimeRowData);
                        estimatedTotalTimeData.put(scienceGoalForCluster, totalTimeRowData);
                        badlyConfiguredScienceGoals.put(scienceGoalForCluster, true);
                    }
                }
            } // Science goal
        }
        // build() belongs to the superclass and turns the maps filled above into the returned
        // summary.
        return build();
    }

    /**
     * Checks the name of each goal in the array, calibration kinds included, and throws at the
     * first name already seen; for example, names A, B, A fail on the third entry.
     */
    private Set<String> getAllUniqueScienceGoalNames()
            throws UnableToGenerateProjectTimeSummaryException {
        final Set<String> abstractScienceGoalNames = new HashSet<String>();
        for (final AbstractScienceGoal abstractScienceGoal : this.abstractScienceGoals) {
            if (abstractScienceGoalNames.contains(abstractScienceGoal.getName())) {
                throw new UnableToGenerateProjectTimeSummaryException(
                        "All science goals must have unique names");
            }
            abstractScienceGoalNames.add(abstractScienceGoal.getName());
        }
        return abstractScienceGoalNames;
    }

    /**
     * Clears the six inherited maps that info() fills, so a computation starts with no rows.
     */
    private void resetProjectSummaryDataMaps() {
        badlyConfiguredScienceGoals.clear();
        estimatedDataRates.clear();
        estimatedDataVolume.clear();
        estimatedCalibrationTimeData.clear();
        estimatedTotalTimeData.clear();
        scienceGoalNameMap.clear();
    }

    /**
     * Generate the maps of data rates and data volumes required for the proposal
     * summary page.
     */
    private void determineDataRates(@NonNull final ScienceGoal scienceGoalForCluster,
            final boolean isStandAloneACAObservation,
            @NonNull final String scienceGoalName,
            final boolean acaObservationWithTP,
            final int visits) throws InvalidObsProgramParametersException {
        final Map<DataTableColTypes, DataRate> estimatedDataRate =
                new EnumMap<DataTableColTypes, DataRate>(DataTableColTypes.class);
        final Map<DataTableColTypes, StorageVolume> estimatedStorageVolume =
                new EnumMap<DataTableColTypes, StorageVolume>(DataTableColTypes.class);
        // Seed it with 0 for everything
        final DataRate zeroDataRate = DataRate.createDataRate();
        for (final DataTableColTypes dataColumnType : DataTableColTypes.values()) {
            estimatedDataRate.put(dataColumnType, zeroDataRate);
        }
        // A stand-alone ACA goal has no 12 m part, so its 12 m rate is zero.
        if (isStandAloneACAObservation != true) {
            estimatedDataRate.put(DataTableColTypes.TWELVEM,
                    scienceGoalForCluster.getAverageDataRate(
                    alma.obsprep.bo.enumerations.Array.ARRAY_12M));
        } else {
            estimatedDataRate.put(DataTableColTypes.TWELVEM, (DataRate.createDataRate()));
        }
        final boolean isACAObservation = scienceGoalForCluster.getPerformanceParameters().getUseACA();
        if (isACAObservation == true) {
            estimatedDataRate.put(DataTableColTypes.ACA7M,
                    scienceGoalForCluster.getAverageDataRate(
                    alma.obsprep.bo.enumerations.Array.ARRAY_7M));
            if (acaObservationWithTP == true) {
                estimatedDataRate.put(DataTableColTypes.ACATP,
                        scienceGoalForCluster.getAverageDataRate(
                        alma.obsprep.bo.enumerations.Array.ARRAY_TP));
            } else {
                estimatedDataRate.put(DataTableColTypes.ACATP, zeroDataRate);
            }
        }
        // If the goal cannot yet give a 12 m volume (ToBeSupportedException), the failure is
        // logged and the column falls back to zero.
        if (isStandAloneACAObservation != true) {
            try {
                StorageVolume sv =
                        scienceGoalForCluster.getDataVolume(
                                alma.obsprep.bo.enumerations.Array.ARRAY_12M);
                sv = sv.multiply(visits);
                estimatedStorageVolume.put(DataTableColTypes.TWELVEM, sv);
            } catch (ToBeSupportedException ex) {
                Log.logger(StandardProjectTimeEstimateSummary.class).warning(String.format(
                        "Unable to determine data volume for science goal %s for the array %s",
                        scienceGoalName, alma.obsprep.bo.enumerations.Array.ARRAY_12M));
                estimatedStorageVolume.put(DataTableColTypes.TWELVEM, StorageVolume.createStorageVolume());
            }
        } else {
            estimatedStorageVolume.put(DataTableColTypes.TWELVEM, StorageVolume.createStorageVolume());
        }
        // ACA columns are zeroed first so that a ToBeSupportedException below, which only logs,
        // still leaves a value in place.
        estimatedStorageVolume.put(DataTableColTypes.ACA7M, StorageVolume.createStorageVolume());
        estimatedStorageVolume.put(DataTableColTypes.ACATP, StorageVolume.createStorageVolume());
        if (isACAObservation == true) {
            try {
                StorageVolume sv = scienceGoalForCluster.getDataVolume(
                        alma.obsprep.bo.enumerations.Array.ARRAY_7M);
                sv = sv.multiply(visits);
                estimatedStorageVolume.put(DataTableColTypes.ACA7M, sv);
            } catch (ToBeSupportedException ex) {
                Log.logger(StandardProjectTimeEstimateSummary.class).warning(String.format(
                        "Unable to determine data volume for science goal %s for the array %s",
                        scienceGoalName, alma.obsprep.bo.enumerations.Array.ARRAY_7M));
            }
            if (acaObservationWithTP == true) {
                try {
                    StorageVolume sv = scienceGoalForCluster.getDataVolume(
                            alma.obsprep.bo.enumerations.Array.ARRAY_TP);
                    sv = sv.multiply(visits);
                    // A NaN total power volume is replaced by zero so it does not spread into the
                    // summary.
                    if (Double.isNaN(sv.getContent())) {
                        sv = StorageVolume.createStorageVolume();
                    }
                    estimatedStorageVolume.put(DataTableColTypes.ACATP, sv);
                } catch (ToBeSupportedException ex) {
                    Log.logger(StandardProjectTimeEstimateSummary.class).warning(String.format(
                            "Unable to determine data volume for science goal %s for the array %s",
                            scienceGoalName, alma.obsprep.bo.enumerations.Array.ARRAY_TP));
                }
            }
        }
        // Both maps are stored only after every column is set; an exception escaping above leaves
        // them unset for the caller's handler to fill.
        estimatedDataRates.put(scienceGoalForCluster, estimatedDataRate);
        estimatedDataVolume.put(scienceGoalForCluster, estimatedStorageVolume);
    }

    /**
     * Generate the maps of time estimates required for the proposal summary page.
     */
    private void determineCalibrationTimes(final ScienceGoal scienceGoalForCluster,
            final Map<TimeTableColTypes, Time> calibrationTimeRowData)
            throws InvalidObsProgramParametersException, UnknownEntityException {
        final PerformanceParameters performanceParameters =
                scienceGoalForCluster.getPerformanceParameters();
        final boolean isStandAloneACAObservation = scienceGoalForCluster.isStandAloneACA();
        final boolean isSolarScienceGoal = scienceGoalForCluster.isSolarScienceGoal();
        final EnumSet<ObservingTimeCalculator.CalibrationOverheads> calibrationOverheads =
                EnumSet.of(
                ObservingTimeCalculator.CalibrationOverheads.CALIBRATIONEXECTIMES,
                ObservingTimeCalculator.CalibrationOverheads.CALIBRATIONOVERHEADS,
                ObservingTimeCalculator.CalibrationOverheads.CALIBRATIONSLEWTIME);
        final TargetParameters targetParameters = scienceGoalForCluster.getSoleTargetParameters();
        // Non stand-alone goals take their extended 12 m calibration time from the 12 m array;
        // stand-alone ACA goals take their 7 m time instead.
        if (isStandAloneACAObservation == false) {
            calibrationTimeRowData.put(TimeTableColTypes.TWELVEMEXT,
                    scienceGoalForCluster.getOverheadTimes(calibrationOverheads,
                    alma.obsprep.bo.enumerations.Array.ARRAY_12M,
                    targetParameters, false));
            if (isSolarScienceGoal == false) {
                // The factor stays at 1 when ShadowingExpert fails, so the compact time then
                // equals the extended time times the COMPACT12M multiplier.
                double shadowingFactor = 1;
                try {
                    shadowingFactor = ShadowingExpert.getShadowingFactor(scienceGoalForCluster,
                            RequestedArray.TWELVE_M);
                } catch (InvalidConfigurationParametersException | InvalidObsProgramParametersException ex) {
                    Log.logger(StandardProjectTimeEstimateSummary.class).warning("Cannot calculate the shadowing factor for TM2 "
                            + ex.getMessage());
                }
                // Compact calibration time is extended time times the COMPACT12M multiplier times
                // the shadowing factor; for example, 20 min with a multiplier of 1.5 and a factor
                // of 1.2 gives 36 min.
                Time newTime =
                        calibrationTimeRowData.get(TimeTableColTypes.TWELVEMEXT).multiply(
                        Configuration.getArrayTimeMultiplier(Configuration.MultiplierEnumType.COMPACT12M,
                        scienceGoalForCluster));
                newTime = newTime.multiply(shadowingFactor);
                calibrationTimeRowData.put(TimeTableColTypes.TWELVEMCOMPACT, newTime);
            }
        } else {
            calibrationTimeRowData.put(TimeTableColTypes.ACA7M,
                    scienceGoalForCluster.getOverheadTimes(calibrationOverheads,
                    alma.obsprep.bo.enumerations.Array.ARRAY_7M,
                    targetParameters, false));
        }
        final boolean isACAObservation = performanceParameters.getUseACA();
        if (isACAObservation == true) {
            // With simultaneous 12 m and 7 m observing, both ACA calibration columns are zero,
            // replacing any stand-alone 7 m value set above.
            if (scienceGoalForCluster.getPerformanceParameters().isSimultaneous12and7Observation() == true) {
                calibrationTimeRowData.put(TimeTableColTypes.ACA7M, Time.createTime());
                calibrationTimeRowData.put(TimeTableColTypes.ACATP, Time.createTime());
            } else {
                // Solar goals keep whatever ACA7M value is already in the row, which is the
                // stand-alone value or the caller's zero seed.
                if (isSolarScienceGoal == false) {
                    calibrationTimeRowData.put(TimeTableColTypes.ACA7M,
                            scienceGoalForCluster.getOverheadTimes(calibrationOverheads,
                            alma.obsprep.bo.enumerations.Array.ARRAY_7M,
                            targetParameters, false));
                }
                // If there is the possibility of TP observation
                if (performanceParameters.getUseTP() == true) {
                    calibrationTimeRowData.put(TimeTableColTypes.ACATP,
                            scienceGoalForCluster.getOverheadTimes(calibrationOverheads,
                            alma.obsprep.bo.enumerations.Array.ARRAY_TP,
                            targetParameters, false));
                } else {
                    calibrationTimeRowData.put(TimeTableColTypes.ACATP, Time.createTime());
                }
            }
        } else {
            calibrationTimeRowData.put(TimeTableColTypes.ACATP, Time.createTime());
            calibrationTimeRowData.put(TimeTableColTypes.ACA7M, Time.createTime());
        }
    }
}
