package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.services.generator.refactored.spectralspec.CorrelatorExpert;
import alma.valuetypes.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * The correlator configuration of a SpectralSpec: its base band configurations in order.
 */
@SuppressWarnings("serial")
public abstract class AbstractCorrelatorConfiguration extends BusinessObject {

    /**
     * Kept in the order added, which is the base band order of the configuration.
     */
    final List<AbstractBaseBandConfig> baseBandConfigs = new ArrayList<>();
    private Time dumpDuration;
    private boolean enable90DegreeWalshFunction;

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

    public boolean getEnable90DegreeWalshFunction() {
        return enable90DegreeWalshFunction;
    }

    public void setEnable90DegreeWalshFunction(boolean enable90DegreeWalshFunction) {
        this.enable90DegreeWalshFunction = enable90DegreeWalshFunction;
    }

    /**
     * One integration is one written dump: the dump duration, or the correlator's usual one while
     * none is set.
     */
    public Time getIntegrationDuration() {
        // A new CorrelatorExpert supplies the default on each call and nothing is stored, so a
        // dump duration set later takes over.
        return dumpDuration != null ? dumpDuration : Time.createTime(new CorrelatorExpert().calcDumpDurationInmsecs(), Time.UNIT_MS);
    }

    /**
     * Integration and dump duration are one stored value: setting either changes what both getters
     * return.
     */
    public void setIntegrationDuration(Time integrationDuration) {
        this.dumpDuration = integrationDuration;
    }

    /** The receiver band of the SpectralSpec holding this configuration, or null. */
    public ReceiverBand getReceiverBand() {
        // Null while the configuration is detached or held by anything other than a SpectralSpec.
        return getParent() instanceof SpectralSpec spectralSpec ? spectralSpec.getReceiverBand() : null;
    }
}
