package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * The correlator configuration of a SpectralSpec: its base band configurations in order.
 */
@SuppressWarnings("serial")
public abstract class AbstractCorrelatorConfiguration extends BusinessObject {

    final List<AbstractBaseBandConfig> baseBandConfigs = new ArrayList<>();
    private Time dumpDuration;

    public void addBaseBandConfig(AbstractBaseBandConfig baseBandConfig) {
        baseBandConfigs.add(adopt(baseBandConfig));
    }

    /** How often the correlator writes out its data, or null when not set. */
    public Time getDumpDuration() {
        return dumpDuration;
    }

    public void setDumpDuration(Time dumpDuration) {
        this.dumpDuration = dumpDuration;
    }

    /** The receiver band of the SpectralSpec holding this configuration, or null. */
    public ReceiverBand getReceiverBand() {
        return getParent() instanceof SpectralSpec spectralSpec ? spectralSpec.getReceiverBand() : null;
    }
}
