package alma.obsprep.bo.schedblock;

import alma.valuetypes.Frequency;

import java.io.Serializable;

/**
 * A correlator mode a spectral window can use: its bandwidth, channel count and polarisation
 * products.
 */
@SuppressWarnings("serial")
public class CorrConfigMode implements Serializable {

    final Frequency bandwidth;
    final int numberOfChannels;
    final String polnProducts;

    public CorrConfigMode(Frequency bandwidth, int numberOfChannels, String polnProducts) {
        this.bandwidth = bandwidth;
        this.numberOfChannels = numberOfChannels;
        this.polnProducts = polnProducts;
    }
}
