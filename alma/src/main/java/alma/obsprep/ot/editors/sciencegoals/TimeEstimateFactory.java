/*
 * Maps each TimeEstimate constant to a new instance of the matching TimeEstimateInterface
 * implementation.
 */
package alma.obsprep.ot.editors.sciencegoals;

/**
 * This class implements a factory pattern
 */
public class TimeEstimateFactory {

    /**
     * Each constant selects exactly one implementation in the switch below.
     */
    public enum TimeEstimate {

        STANDARD,
        SOLAR,
        VLBI
    };

    /**
     * Use this to get a new time model generator.
     */
    public static TimeEstimateInterface getTimeEstimateModelGenerator(TimeEstimate timeEstimate) {
        // Returns a new object on every call. A null argument makes the switch throw
        // NullPointerException, and the default branch is reached only by a constant that has no
        // case.
        TimeEstimateInterface timeEstimateInterface = null;
        switch (timeEstimate) {
            case STANDARD:
                timeEstimateInterface = new StandardTimeEstimate();
                break;
            case SOLAR:
                timeEstimateInterface = new SolarTimeEstimate();
                break;
            case VLBI:
                timeEstimateInterface = new VLBITimeEstimate();
                break;
            default:
                throw new RuntimeException("Unknown estimate type requested " + timeEstimate);
        }
        return timeEstimateInterface;
    }

} // end TimeEstimateFactory()
