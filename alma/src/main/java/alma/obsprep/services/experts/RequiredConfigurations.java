package alma.obsprep.services.experts;

/**
 * The 12 m configurations a science goal is observed in: the extended one, and a compact one when
 * the goal needs it.
 */
public class RequiredConfigurations {

    private final Configuration best12mExtConfig;
    private final Configuration twelveMetreCompactConfig;

    /**
     * Package-private, so only this package builds it. A null compact configuration means the goal
     * needs none.
     */
    RequiredConfigurations(Configuration best12mExtConfig, Configuration twelveMetreCompactConfig) {
        this.best12mExtConfig = best12mExtConfig;
        this.twelveMetreCompactConfig = twelveMetreCompactConfig;
    }

    public Configuration getBest12mExtConfig() {
        return best12mExtConfig;
    }

    public boolean has12mCompactConfiguration() {
        return twelveMetreCompactConfig != null;
    }

    /**
     * @throws SchedBlockExpert.UnableToDetermine12mCompactConfiguration when the goal needs no 12 m
     * compact configuration
     */
    public Configuration getTwelveMetreCompactConfig() throws SchedBlockExpert.UnableToDetermine12mCompactConfiguration {
        // Null is the only sign that there is no compact configuration. Call
        // has12mCompactConfiguration first to avoid the exception.
        if (twelveMetreCompactConfig == null) {
            throw new SchedBlockExpert.UnableToDetermine12mCompactConfiguration();
        }
        return twelveMetreCompactConfig;
    }
}
