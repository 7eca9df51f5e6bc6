/*
 * Builds projects of fixture goals and checks the per-goal tables that a
 * StandardProjectTimeEstimateSummary fills when info() runs. The tables hold total and calibration
 * time per array column, data rate and volume per data column, and a flag for goals that could not
 * be estimated. Expected values are computed with ObservingTimeCalculator, Configuration
 * multipliers and ShadowingExpert, so the tests check how results are combined rather than fixed
 * numbers. project() makes the goals' project the primary project of the shared controller, and
 * the AfterEach hook clears it after each test.
 */
package alma.obsprep.ot.editors.sciencegoals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.entity.xmlbinding.obsproject.types.PerformanceParametersTTimingConstraintsTypeType;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.AbstractScienceGoal;
import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.ObsProgram;
import alma.obsprep.bo.obsproject.ObsProject;
import alma.obsprep.bo.obsproject.PerformanceParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.obsproposal.ObsProposal;
import alma.obsprep.ot.editors.sciencegoals.ProjectTimeEstimateSummary.DataTableColTypes;
import alma.obsprep.ot.editors.sciencegoals.ProjectTimeEstimateSummary.TimeTableColTypes;
import alma.obsprep.ot.gui.toplevel.ObservingToolController;
import alma.obsprep.services.etc.ObservingTimeCalculator;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.services.generator.refactored.ShadowingExpert;
import alma.valuetypes.Time;
import alma.valuetypes.UserSensitivity;
import alma.valuetypes.ValueWithUnit;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The project summary of a project's science goals and the rules it is built by.
 */
class StandardProjectTimeEstimateSummaryTest {

    @AfterEach
    void noPrimaryProject() {
        // The primary project lives on the controller and outlives the test, so it is reset here
        // before the next test builds its own.
        ObservingToolController.getOTGui().setPrimaryProject(null);
    }

    @Test
    void summarisesAProjectOfTwoGoalsOneWithTheACA() throws Exception {
        ScienceGoal twelveMetre = GoalFixture.band6Goal();
        ScienceGoal aca = acaGoal("ACA goal");
        // The cast fails unless the standard generator gives a StandardProjectTimeEstimateSummary.
        StandardProjectTimeEstimateSummary summary = (StandardProjectTimeEstimateSummary) TimeEstimateFactory
                .getTimeEstimateModelGenerator(TimeEstimateFactory.TimeEstimate.STANDARD).getProjectTimeEstimateSummary(project(false, twelveMetre, aca));
        // The tables are read only after info() has run, here and in every test below.
        String text = summary.info();

        Time twelveMetreTime = summary.estimatedTotalTimeData.get(twelveMetre).get(TimeTableColTypes.TWELVEMEXT);
        // The 12 m extended column must match the calculator's total requested time for the 12 m
        // array, to the second.
        assertEquals(new ObservingTimeCalculator(twelveMetre).getTotalRequestedTime(Array.ARRAY_12M, false, false, true).getSecs(), twelveMetreTime.getSecs());
        // Calibration time is part of the total, so it must be strictly smaller.
        assertTrue(summary.estimatedCalibrationTimeData.get(twelveMetre).get(TimeTableColTypes.TWELVEMEXT).isLessThan(twelveMetreTime));
        // A goal without the ACA gets zero in the ACA columns, while the ACA goal must be positive
        // in the three time columns checked and in every data column.
        assertTrue(summary.estimatedTotalTimeData.get(twelveMetre).get(TimeTableColTypes.ACA7M).isZero());
        assertTrue(summary.estimatedDataRates.get(twelveMetre).get(DataTableColTypes.ACA7M).isZero());
        for (TimeTableColTypes column : new TimeTableColTypes[] {TimeTableColTypes.TWELVEMEXT, TimeTableColTypes.ACA7M, TimeTableColTypes.ACATP}) {
            assertPositive(summary.estimatedTotalTimeData.get(aca).get(column));
            assertPositive(summary.estimatedCalibrationTimeData.get(aca).get(column));
        }
        for (DataTableColTypes column : DataTableColTypes.values()) {
            assertPositive(summary.estimatedDataRates.get(aca).get(column));
            assertPositive(summary.estimatedDataVolume.get(aca).get(column));
        }
        assertTrue(text.contains("band 6 goal") && text.contains("ACA goal") && !text.contains("*"), text);
        // The Total line is the sum of the two goals' 12 m extended times in hours, printed to two
        // decimals; Locale.ROOT keeps '.' as the decimal mark whatever the default locale.
        double totalHours = twelveMetreTime.plus(summary.estimatedTotalTimeData.get(aca).get(TimeTableColTypes.TWELVEMEXT)).getContentInUnits(Time.UNIT_H);
        assertTrue(text.lines().filter(line -> line.startsWith("Total ")).findFirst().orElseThrow()
                .contains(String.format(Locale.ROOT, "%.2f", totalHours)), text);
    }

    @Test
    void projectsWithoutScienceGoalsAreRefused() {
        // Refusal happens in the constructor, for an empty array and for one holding no
        // ScienceGoal.
        assertThrows(IllegalArgumentException.class, () -> new StandardProjectTimeEstimateSummary(new AbstractScienceGoal[0]));
        AbstractScienceGoal notAScienceGoal = new AbstractScienceGoal() {
        };
        assertThrows(IllegalArgumentException.class, () -> new StandardProjectTimeEstimateSummary(new AbstractScienceGoal[] {notAScienceGoal}));
    }

    @Test
    void duplicateNamesFailTheSummary() {
        // Both fixture goals carry the name "band 6 goal", which fails with the summary's own
        // exception rather than an IllegalArgumentException.
        AbstractScienceGoal[] sameNames = project(false, GoalFixture.band6Goal(), GoalFixture.band6Goal());
        assertThrows(UnableToGenerateProjectTimeSummaryException.class, () -> new StandardProjectTimeEstimateSummary(sameNames).info());
    }

    @Test
    void aGoalThatCannotBeEstimatedIsMarkedAndZeroed() throws Exception {
        ScienceGoal good = GoalFixture.band6Goal();
        ScienceGoal bad = GoalFixture.band6Goal();
        bad.setName("no sensitivity");
        // A desired sensitivity of 0 mJy makes only this goal impossible to estimate: it is
        // flagged, its four rows are zeroed, and the other goal is still estimated.
        bad.getPerformanceParameters().setDesiredSensitivity(UserSensitivity.createUserSensitivity(0, UserSensitivity.UNIT_MJY));
        StandardProjectTimeEstimateSummary summary = new StandardProjectTimeEstimateSummary(project(false, good, bad));
        String text = summary.info();

        assertTrue(summary.badlyConfiguredScienceGoals.get(bad));
        // A goal that could be estimated gets no entry at all, not an entry set to false.
        assertFalse(summary.badlyConfiguredScienceGoals.containsKey(good));
        assertAllZero(summary.estimatedTotalTimeData.get(bad));
        assertAllZero(summary.estimatedCalibrationTimeData.get(bad));
        assertAllZero(summary.estimatedDataRates.get(bad));
        assertAllZero(summary.estimatedDataVolume.get(bad));
        assertPositive(summary.estimatedTotalTimeData.get(good).get(TimeTableColTypes.TWELVEMEXT));
        assertTrue(text.contains("* no sensitivity") && !text.contains("* band 6 goal") && text.contains("could not be estimated"), text);
    }

    @Test
    void vlbiProjectsTakeTheDesiredTimeTimesTheVisitsAndArrayMultipliers() throws Exception {
        // Expected values for this VLBI goal: 1 h desired × 2 visits = 2 h in the 12 m extended
        // column. The 7 m column is 2 h × its multiplier × the shadowing factor, the TP column is
        // 2 h × its own multiplier, and the compact column is zero.
        ScienceGoal goal = acaGoal("VLBI goal");
        // Northern sources transit low, where the 7 m dishes shadow one another
        for (TargetParameters target : goal.getTargetParameters()) {
            target.setSourceCoordinates(GoalFixture.target("north", 84, 30).getSourceCoordinates());
        }
        PerformanceParameters performance = goal.getPerformanceParameters();
        // With needsMoreTime set, the 1 h desired time is what gets scaled, as the 2 h result
        // below shows.
        performance.setNeedsMoreTime(true);
        performance.setDesiredTime(Time.createTime(1, Time.UNIT_H));
        visits(performance, 2);
        StandardProjectTimeEstimateSummary summary = new StandardProjectTimeEstimateSummary(project(true, goal));
        summary.info();

        Map<TimeTableColTypes, Time> times = summary.estimatedTotalTimeData.get(goal);
        double sevenMetre = Configuration.getArrayTimeMultiplier(Configuration.MultiplierEnumType.ACA7M, goal);
        double totalPower = Configuration.getArrayTimeMultiplier(Configuration.MultiplierEnumType.ACATP, goal);
        double shadowing = ShadowingExpert.getShadowingFactor(goal, RequestedArray.SEVEN_M);
        // The expectations below only prove scaling if the factors differ from 1, so that is
        // checked first; the message prints the shadowing factor on failure.
        assertTrue(sevenMetre > 1 && totalPower > sevenMetre && shadowing > 1, shadowing + "");
        assertEquals(2.0, times.get(TimeTableColTypes.TWELVEMEXT).getContentInUnits(Time.UNIT_H), 1e-9);
        assertEquals(2.0 * sevenMetre * shadowing, times.get(TimeTableColTypes.ACA7M).getContentInUnits(Time.UNIT_H), 1e-9);
        assertEquals(2.0 * totalPower, times.get(TimeTableColTypes.ACATP).getContentInUnits(Time.UNIT_H), 1e-9);
        assertTrue(times.get(TimeTableColTypes.TWELVEMCOMPACT).isZero());
        // A desired time replaces the estimate: no calibration time of its own.
        assertAllZero(summary.estimatedCalibrationTimeData.get(goal));
    }

    @Test
    void multipleVisitsScaleTheTimesAndVolumesButNotTheRates() throws Exception {
        ScienceGoal once = acaGoal("once");
        ScienceGoal thrice = acaGoal("thrice");
        visits(thrice.getPerformanceParameters(), 3);
        StandardProjectTimeEstimateSummary summary = new StandardProjectTimeEstimateSummary(project(false, once, thrice));
        summary.info();

        // Every visit is generated and estimated: three times the time of one, in each column
        Map<TimeTableColTypes, Time> times = summary.estimatedTotalTimeData.get(thrice);
        for (TimeTableColTypes column : TimeTableColTypes.values()) {
            double seconds = summary.estimatedTotalTimeData.get(once).get(column).getSecs();
            // The tolerance is relative, one millionth of the single-visit value, because column
            // times differ greatly in size.
            assertEquals(3 * seconds, times.get(column).getSecs(), 1e-6 * seconds);
        }
        // As the goal's total time has it: the 12 m time, then the longer of the 7 m and TP times
        Time total = times.get(TimeTableColTypes.TWELVEMEXT).plus(Time.max(times.get(TimeTableColTypes.ACA7M), times.get(TimeTableColTypes.ACATP)));
        // Worked rule: total = 12 m extended + max(7 m, TP), which must equal the calculator's
        // total for the three-visit goal.
        assertEquals(new ObservingTimeCalculator(thrice).getTotalTimeForScienceGoal(false).getSecs(), total.getSecs(), 1e-6 * total.getSecs());

        for (DataTableColTypes column : DataTableColTypes.values()) {
            double volume = summary.estimatedDataVolume.get(once).get(column).getContentInUnits("GB");
            assertTrue(volume > 0);
            assertEquals(3 * volume, summary.estimatedDataVolume.get(thrice).get(column).getContentInUnits("GB"), 1e-6 * volume);
            // Rates are per unit of time, so visits leave them equal while volumes triple.
            assertEquals(summary.estimatedDataRates.get(once).get(column), summary.estimatedDataRates.get(thrice).get(column));
        }
    }

    private static ScienceGoal acaGoal(String name) {
        // Each call builds a separate band 6 goal with ACA and TP turned on; callers give distinct
        // names, since duplicate names fail the summary.
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.setName(name);
        goal.getPerformanceParameters().setUseACA(true);
        goal.getPerformanceParameters().setUseTP(true);
        return goal;
    }

    private static void visits(PerformanceParameters performance, int count) {
        performance.setTimeConstrained(true);
        // Multiple visits are set by the time constraint, the constraint type as its string form,
        // and the visit count; the tests set all three together.
        performance.setTimingConstraintsType(PerformanceParametersTTimingConstraintsTypeType.MULTIPLEVISITS.toString());
        performance.setVisitConstraintCount(count);
    }

    /** Puts the goals into one proposal, of the running program's primary project. */
    private static AbstractScienceGoal[] project(boolean vlbi, ScienceGoal... goals) {
        ObsProgram program = new ObsProgram();
        for (ScienceGoal goal : goals) {
            program.addScienceGoal(goal);
        }
        ObsProposal proposal = new ObsProposal();
        proposal.setObsProgram(program);
        proposal.setVLBIorPhasedArray(vlbi);
        ObsProject project = new ObsProject();
        project.setObsProposal(proposal);
        ObservingToolController.getOTGui().setPrimaryProject(project);
        // The program's goals come back as the AbstractScienceGoal array the summary takes, in the
        // order they were added.
        return program.getAbstractScienceGoal();
    }

    private static void assertAllZero(Map<?, ? extends ValueWithUnit<?>> row) {
        // Passes only if every value in the row is zero; on failure the whole row is printed.
        assertTrue(row.values().stream().allMatch(ValueWithUnit::isZero), row.toString());
    }

    private static void assertPositive(ValueWithUnit<?> value) {
        // Compares in default units, so it holds for times, rates and volumes alike.
        assertTrue(value.getContentInDefaultUnits() > 0, String.valueOf(value));
    }
}
