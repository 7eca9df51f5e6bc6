package alma.obsprep.services.experts;

import alma.obsprep.services.generator.refactored.RequestedArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The 12 m configurations a science goal is scheduled in: for each pairing, the extended (TM1)
 * configuration and the compact (TM2) one when the goal needs it.
 */
@SuppressWarnings("serial")
public class ScienceGoalConfigurations extends ArrayList<ScienceGoalConfigurations.ScheduledConfigurations> {

    /** Ordered as their extended configurations, the most compact first. */
    public static class ScheduledConfigurations implements Comparable<ScheduledConfigurations> {
        private final Configuration tm1Configuration;
        private final Configuration tm2Configuration;

        /**
         * Either configuration may be null; the getters wrap them in Optional.
         */
        ScheduledConfigurations(Configuration tm1Configuration, Configuration tm2Configuration) {
            this.tm1Configuration = tm1Configuration;
            this.tm2Configuration = tm2Configuration;
        }

        public Optional<Configuration> getTM1Configuration() {
            return Optional.ofNullable(tm1Configuration);
        }

        public Optional<Configuration> getTM2Configuration() {
            return Optional.ofNullable(tm2Configuration);
        }

        @Override
        public int compareTo(ScheduledConfigurations other) {
            // A null or unknown extended configuration has index -1, so such pairings sort before
            // every known one.
            List<Configuration> order = Configuration.getKnownConfigurations(RequestedArray.TWELVE_M);
            return Integer.compare(order.indexOf(tm1Configuration), order.indexOf(other.tm1Configuration));
        }
    }

    public List<Configuration> getExtendedConfigurations() {
        // Pairings with no extended configuration are left out, and the rest keep list order
        // rather than compareTo order.
        return stream().map(ScheduledConfigurations::getTM1Configuration).flatMap(Optional::stream).toList();
    }
}
