package alma.obsprep.bo.schedblock;

/**
 * The bandwidth and channel parameters of a spectral window.
 */
public final class SpectralWindowBand {

    /** The band parameter that is held while the other one follows from the resolution. */
    public enum ChannelType {
        BANDWIDTH, CHANNELS
    }

    /**
     * Never instantiated; the class only carries the ChannelType enum.
     */
    private SpectralWindowBand() {
    }
}
