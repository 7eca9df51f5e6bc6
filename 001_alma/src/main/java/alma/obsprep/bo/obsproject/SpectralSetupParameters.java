package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.schedblock.ReceiverBand;

/**
 * The spectral setup a science goal asks for.
 */
@SuppressWarnings("serial")
public class SpectralSetupParameters extends BusinessObject {

    private ReceiverBand receiverBand;

    /** The receiver band of the set-up, or null while none is known. */
    public ReceiverBand getReceiverBand() {
        return receiverBand;
    }
}
