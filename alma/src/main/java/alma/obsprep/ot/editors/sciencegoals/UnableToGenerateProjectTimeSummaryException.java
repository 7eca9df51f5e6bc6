package alma.obsprep.ot.editors.sciencegoals;

/**
 * The project time estimate summary cannot be made for the project's science goals as they stand.
 */
public class UnableToGenerateProjectTimeSummaryException extends Exception {

    /**
     * A checked exception, so every caller has to handle a goal set that gives no summary.
     */
    public UnableToGenerateProjectTimeSummaryException(String message) {
        super(message);
    }
}
