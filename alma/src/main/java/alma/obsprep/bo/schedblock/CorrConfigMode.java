package alma.obsprep.bo.schedblock;

import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.services.etc.ETCTimeCalculator;
import alma.valuetypes.Frequency;

import java.io.Serializable;

/**
 * A correlator mode a spectral window can use: its bandwidth, channel count and polarisation
 * products.
 */
@SuppressWarnings("serial")
public class CorrConfigMode implements Serializable {

    /**
     * Final fields that spectral windows of this package read directly when they are configured.
     */
    final Frequency bandwidth;
    final int numberOfChannels;
    final String polnProducts;

    public CorrConfigMode(Frequency bandwidth, int numberOfChannels, String polnProducts) {
        this.bandwidth = bandwidth;
        this.numberOfChannels = numberOfChannels;
        this.polnProducts = polnProducts;
    }

    /**
     * Total-power antennas autocorrelate in the ACA correlator's 4-bit modes, whose sensitivity the
     * time estimates convert to that of the 2-bit modes the interferometric arrays use.
     */
    public static ETCTimeCalculator.CorrelatorModeConversionEnum getCorrelatorConversionMode(Array array) {
        // Only arrays for which Array.isTP is true get the 4-bit to 2-bit conversion; every other
        // array gets none.
        return Array.isTP(array) ? ETCTimeCalculator.CorrelatorModeConversionEnum.Convert4BitModeTo2Bit
                : ETCTimeCalculator.CorrelatorModeConversionEnum.NoCorrelatorConversion;
    }
}
