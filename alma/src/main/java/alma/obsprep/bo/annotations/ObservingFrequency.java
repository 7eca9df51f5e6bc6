/*
 * Lets a window state its frequency as an input value with a FrequencyType saying whether it is a
 * rest or a sky frequency, together with a source velocity. Rest and sky frequencies are read
 * through separate getters. The nested enum maps each type to its display label and back.
 */
package alma.obsprep.bo.annotations;

import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

/**
 * Interface for classes that specify frequency - i.e., SpectralWindow, ScienceSpectralWindow
 *
 */
public interface ObservingFrequency {

        public enum FrequencyType {
        REST_FREQUENCY("Rest Frequency"), SKY_FREQUENCY("Sky Frequency");

        /**
         * The display label is what toString returns, so the enum shows as "Rest Frequency" or
         * "Sky Frequency".
         */
        private final String label;

        private FrequencyType(final String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        public String getLabel() {
            return toString();
        }

        public static int getCount() {
            return FrequencyType.values().length;
        }

        /**
         * Labels come out in declaration order: {"Rest Frequency", "Sky Frequency"}.
         */
        public static String[] getLabels() {
            final String[] labels = new String[getCount()];
            int count = 0;
            for (FrequencyType f : FrequencyType.values()) {
                labels[count++] = f.getLabel();
            }
            return labels;
        }

        /**
         * Exact, case-sensitive label match; "rest frequency" or a null label matches nothing and
         * returns null.
         */
        public static FrequencyType getFrequencyType(final String label) {
            FrequencyType matchingFreqType = null;
            for (FrequencyType f : FrequencyType.values()) {
                if (f.label.equals(label)) {
                    return f;
                }
            }
            return matchingFreqType;
        }
    }

    Frequency getInputFrequency();

    void setInputFrequency(Frequency inputFrequency);

    FrequencyType getFrequencyType();

    void setFrequencyType(FrequencyType frequencyType);

    Velocity getSourceVelocity();

    void setSourceVelocity(Velocity sourceVelocity);

    Frequency getRestFrequency();

    Frequency getSkyFrequency();

    /**
     * No-op default, so implementors that do not track a target index need not override it.
     */
    default void setTargetIndex(int index) {
    	return;
    }

}
