package alma.obsprep.ot.gui.toplevel;

import alma.observatorycharacteristics.capabilities.AlmaCapabilities;

/**
 * Start-up of the services the model classes rely on.
 */
public class InitServices {

    private InitServices() {
    }

    /**
     * Loads the observatory capabilities that model classes consult.
     *
     * @throws IllegalStateException if they cannot be built from the configuration
     */
    public static void initModelSupportClasses() {
        // A null instance stops start-up with an exception, so model classes are never left
        // without capabilities.
        if (AlmaCapabilities.getInstance() == null)
            throw new IllegalStateException("The observatory capabilities could not be read from the OT configuration");
    }
}
