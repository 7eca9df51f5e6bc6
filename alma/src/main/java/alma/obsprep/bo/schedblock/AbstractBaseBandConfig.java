package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.annotations.BaseBand;
import alma.obsprep.bo.annotations.SpectralWindowI;
import alma.valuetypes.DataRate;
import alma.valuetypes.Frequency;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;

/**
 * A base band of a correlator configuration and the spectral windows placed in it. Its windows
 * are seen as SpectralWindowI views: an LSB and a USB window of the same centre frequency make a
 * pair, any other window stands alone.
 */
@SuppressWarnings("serial")
public abstract class AbstractBaseBandConfig extends BusinessObject implements BaseBand {

    /** Each base band is 2 GHz wide (observatory Technical Handbook). */
    static final Frequency BANDWIDTH = Frequency.createFrequencyGHZ(2.0);

    private final BaseBandSpecification baseBandSpecification = adopt(new BaseBandSpecification());
    private final List<AbstractSpectralWindow> spectralWindows = new ArrayList<>();
    /** The views, built again on demand after the windows change. */
    private transient List<SpectralWindowI> pairList;

    public void addSpectralWindow(AbstractSpectralWindow spectralWindow) {
        spectralWindows.add(adopt(spectralWindow));
        // The cached views are dropped so the next read pairs the windows again.
        pairList = null;
    }

    /** The SpectralSpec above the correlator configuration, or null outside a spec. */
    SpectralSpec getSpectralSpec() {
        // The chain is base band, then correlator configuration, then SpectralSpec. Any other
        // chain gives null.
        return getParent() != null && getParent().getParent() instanceof SpectralSpec s ? s : null;
    }

    @Override
    public BaseBandSpecification getBaseBandSpecification() {
        return baseBandSpecification;
    }

    @Override
    public AbstractBaseBandConfig getBaseBandConfig() {
        return this;
    }

    @Override
    public Frequency getBandwidth() {
        // Always 2 GHz, whatever the windows hold.
        return BANDWIDTH;
    }

    /**
     * @return the intermediate frequency of the base band centre (its distance from LO1), in the
     * frame of the window centre frequencies; null while the sky centre or LO1 is unknown
     */
    @Override
    public Frequency getCenterFrequency() {
        SpectralSpec spec = getSpectralSpec();
        Frequency sky = getCenterFrequencySky();
        if (spec == null || spec.getLO1Frequency() == null || sky == null) {
            return null;
        }
        // The IF is |sky - LO1|, so both side bands give a positive value. Example: LO1 94 GHz
        // with sky 100 GHz or 88 GHz both give 6 GHz.
        Frequency offset = sky.minus(spec.getLO1Frequency());
        return offset.getContent() < 0 ? offset.multiply(-1) : offset;
    }

    @Override
    public Frequency getCenterFrequencySky() {
        return baseBandSpecification.getCenterFrequency();
    }

    /** @return the position of this base band in its correlator configuration, -1 outside one */
    @Override
    public int getBaseBandIndex() {
        // Also -1 when the parent's list does not hold this base band.
        return getParent() instanceof AbstractCorrelatorConfiguration cc ? cc.baseBandConfigs.indexOf(this) : -1;
    }

    @Override
    public String getBaseBandName() {
        return baseBandSpecification.getBaseBandName();
    }

    @Override
    public SpectralWindowI[] getSpectralWindow() {
        // pairList is transient and reset on every add, so it is rebuilt here when needed.
        if (pairList == null) {
            refreshPairList();
        }
        return pairList.toArray(new SpectralWindowI[0]);
    }

    @Override
    public SpectralWindowI getSpectralWindow(int index) {
        // The index counts paired views, not single windows; the two counts differ whenever
        // windows pair.
        return getSpectralWindow()[index];
    }

    @Override
    public AbstractSpectralWindow[] getSingleSpectralWindow() {
        return spectralWindows.toArray(new AbstractSpectralWindow[0]);
    }

    @Override
    public AbstractSpectralWindow getSingleSpectralWindow(int i) {
        return spectralWindows.get(i);
    }

    @Override
    public int getSingleSpectralWindowCount() {
        return spectralWindows.size();
    }

    @Override
    public int getSpectralWindowCount() {
        // An LSB/USB pair counts once here, so this can be smaller than
        // getSingleSpectralWindowCount.
        return getSpectralWindow().length;
    }

    /** @return the sum over the windows, or null when a window's rate is unknown */
    @Override
    public DataRate getInstantaneousDataRate() {
        DataRate total = DataRate.createDataRate();
        for (SpectralWindowI window : getSpectralWindow()) {
            DataRate rate = window.getInstantaneousDataRate();
            // One unknown rate makes the total unknown, not partial.
            if (rate == null) {
                return null;
            }
            total.aggregate(rate);
        }
        return total;
    }

    /** Pairs each window with the first later window of the other side band and the same centre. */
    @Override
    public void refreshPairList() {
        List<SpectralWindowI> views = new ArrayList<>();
        // Works on a copy so that removing windows leaves the stored order untouched.
        List<AbstractSpectralWindow> left = new ArrayList<>(spectralWindows);
        while (!left.isEmpty()) {
            AbstractSpectralWindow window = left.remove(0);
            // Pairing is greedy in list order, and Objects.equals also pairs two windows with no
            // centre. Example: USB 100, LSB 100, USB 100 pairs the first two; the third stands
            // alone.
            AbstractSpectralWindow partner = left.stream()
                    .filter(w -> SpectralWindowView.isLSB(w) != SpectralWindowView.isLSB(window)
                            && Objects.equals(w.centerFrequency, window.centerFrequency))
                    .findFirst().orElse(null);
            // With no partner this removes nothing.
            left.remove(partner);
            views.add(new SpectralWindowView(this, window, partner));
        }
        pairList = views;
    }

    /** Writes one line per window, each starting with prefix. */
    @Override
    public void format(Formatter formatter, String prefix) {
        for (SpectralWindowI window : getSpectralWindow()) {
            formatter.format("%s%s %s: centre %s, %s, %s%n", prefix, getBaseBandName(), window.getSpectralWindowName(),
                    window.getCenterFrequency(), window.getSideBandUse(), window.getEffectiveBandwidth());
        }
    }
}
