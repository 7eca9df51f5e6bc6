package alma.obsprep.bo.schedblock;

import java.util.Set;

import lombok.NonNull;

/**
 * Holds the correlator modes the observatory offers, as numbered in the OT configuration.
 */
public class OTConfigModeDecoder {

    private static final OTConfigModeDecoder INSTANCE = new OTConfigModeDecoder();

    /**
     * Empty until set. The setter stores an immutable copy, so later changes to the caller's set
     * do not show here, and a null element throws.
     */
    private Set<Integer> availableModes = Set.of();

    public static OTConfigModeDecoder getInstance() {
        return INSTANCE;
    }

    public void setAvailableModes(@NonNull Set<Integer> availableModes) {
        this.availableModes = Set.copyOf(availableModes);
    }
}
