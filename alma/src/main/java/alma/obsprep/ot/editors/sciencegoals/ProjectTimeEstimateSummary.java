package alma.obsprep.ot.editors.sciencegoals;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.valuetypes.DataRate;
import alma.valuetypes.StorageVolume;
import alma.valuetypes.Time;
import alma.valuetypes.ValueWithUnit;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The rows of a project's time estimate summary, each keyed by the (cluster) science goal it
 * belongs to, and the summary text built from them: the time and the calibration time of each
 * goal per array, its data rate and volume per array, and the project's totals. A goal that could
 * not be estimated is marked, its rows holding zeros.
 */
public abstract class ProjectTimeEstimateSummary {

    /** The columns of the time table. */
    public enum TimeTableColTypes {
        /**
         * Declaration order is the column order. Headers come from values(), and row cells follow
         * EnumMap key order.
         */
        TWELVEMEXT("12-m ext."),
        TWELVEMCOMPACT("12-m comp."),
        ACA7M("7-m"),
        ACATP("TP");

        private final String label;

        TimeTableColTypes(String label) {
            this.label = label;
        }
    }

    /** The columns of the data table. */
    public enum DataTableColTypes {
        TWELVEM("12-m"),
        ACA7M("7-m"),
        ACATP("TP");

        private final String label;

        DataTableColTypes(String label) {
            this.label = label;
        }
    }

    /** The goals in the order they are shown, with their names. */
    protected final Map<ScienceGoal, String> scienceGoalNameMap = new LinkedHashMap<>();
    /**
     * build() reads a row from each of these four maps for every goal in scienceGoalNameMap. A
     * missing row ends in a NullPointerException in cells() or add().
     */
    protected final Map<ScienceGoal, Map<TimeTableColTypes, Time>> estimatedTotalTimeData = new HashMap<>();
    protected final Map<ScienceGoal, Map<TimeTableColTypes, Time>> estimatedCalibrationTimeData = new HashMap<>();
    protected final Map<ScienceGoal, Map<DataTableColTypes, DataRate>> estimatedDataRates = new HashMap<>();
    protected final Map<ScienceGoal, Map<DataTableColTypes, StorageVolume>> estimatedDataVolume = new HashMap<>();
    /**
     * A goal missing from this map counts as estimated normally.
     */
    protected final Map<ScienceGoal, Boolean> badlyConfiguredScienceGoals = new HashMap<>();

    /** @return the summary text of the goals named in scienceGoalNameMap; the other maps hold a row for each */
    protected String build() {
        // Totals hold only the columns that some goal supplied. A column no goal has is left out
        // of the total row.
        Map<TimeTableColTypes, Time> totalTime = new EnumMap<>(TimeTableColTypes.class);
        Map<TimeTableColTypes, Time> totalCalibrationTime = new EnumMap<>(TimeTableColTypes.class);
        // Rates are not summed, so only the volume has a total row in the data table.
        Map<DataTableColTypes, StorageVolume> totalVolume = new EnumMap<>(DataTableColTypes.class);
        StringBuilder times = new StringBuilder(row("Time (h)", Stream.of(TimeTableColTypes.values()).map(c -> c.label).toList()));
        StringBuilder data = new StringBuilder(row("Data", Stream.of(DataTableColTypes.values()).map(c -> c.label).toList()));
        boolean anyBadlyConfigured = false;
        for (Map.Entry<ScienceGoal, String> entry : scienceGoalNameMap.entrySet()) {
            ScienceGoal goal = entry.getKey();
            boolean badlyConfigured = badlyConfiguredScienceGoals.getOrDefault(goal, false);
            anyBadlyConfigured |= badlyConfigured;
            // The "* " prefix matches the footnote added after the data table. It is shown only on
            // the goal's time row and rate row.
            String name = (badlyConfigured ? "* " : "") + entry.getValue();
            times.append(row(name, cells(estimatedTotalTimeData.get(goal), Time.UNIT_H, "%.2f")));
            times.append(row("  calibration", cells(estimatedCalibrationTimeData.get(goal), Time.UNIT_H, "%.2f")));
            data.append(row(name + " rate (MB/s)", cells(estimatedDataRates.get(goal), "MB/s", "%.3f")));
            data.append(row("  volume (GB)", cells(estimatedDataVolume.get(goal), "GB", "%.2f")));
            // The first value for a column is stored as given, and later goals are added with
            // plus. For example, 1.5 h and 2.0 h give 3.50.
            add(totalTime, estimatedTotalTimeData.get(goal));
            add(totalCalibrationTime, estimatedCalibrationTimeData.get(goal));
            add(totalVolume, estimatedDataVolume.get(goal));
        }
        times.append(row("Total", cells(totalTime, Time.UNIT_H, "%.2f")));
        times.append(row("  calibration", cells(totalCalibrationTime, Time.UNIT_H, "%.2f")));
        data.append(row("Total volume (GB)", cells(totalVolume, "GB", "%.2f")));
        if (anyBadlyConfigured) {
            data.append("* could not be estimated: check the goal's set-up\n");
        }
        return times.append(data).toString();
    }

    private static String row(String label, List<String> cells) {
        // Labels are left-aligned in 40 characters and cells right-aligned in 12. Longer text is
        // not cut, so it pushes the row out.
        return String.format("%-40s", label) + cells.stream().map(c -> String.format("%12s", c)).collect(Collectors.joining()) + "\n";
    }

    /**
     * Cells are written in the map's iteration order with no key lookup. A row missing a column
     * would shift the later cells under the wrong header.
     */
    private static <V extends ValueWithUnit<V>> List<String> cells(Map<?, V> values, String unit, String format) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale is. For example,
        // 1.5 h with "%.2f" gives "1.50", never "1,50".
        return values.values().stream().map(v -> String.format(Locale.ROOT, format, v.getContentInUnits(unit))).toList();
    }

    private static <K, V extends ValueWithUnit<V>> void add(Map<K, V> total, Map<K, V> values) {
        values.forEach((column, value) -> total.merge(column, value, ValueWithUnit::plus));
    }
}
