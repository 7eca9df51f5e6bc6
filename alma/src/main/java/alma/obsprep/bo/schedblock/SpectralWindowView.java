package alma.obsprep.bo.schedblock;

import alma.obsprep.bo.annotations.SpectralWindowI;
import alma.obsprep.bo.enumerations.SideBandUse;
import alma.obsprep.bo.obsproject.ExpectedSpectralLine;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.valuetypes.DataRate;
import alma.valuetypes.Frequency;
import alma.valuetypes.Time;
import alma.valuetypes.Velocity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * A spectral window of a base band as SpectralWindowI sees it: one window, or an LSB and a USB
 * window of the same centre frequency. Values are read from the first window (the LSB of a pair)
 * and written to both. A window centred at intermediate frequency IF lies in the sky at LO1 - IF
 * on the LSB and LO1 + IF on the USB; the rest frequency removes the source's Doppler shift.
 */
class SpectralWindowView implements SpectralWindowI {

    private final AbstractBaseBandConfig baseBand;
    private final AbstractSpectralWindow lsb;
    private final AbstractSpectralWindow usb;

    /**
     * Either argument may be the LSB. When window is not on the LSB, partner is taken as the LSB
     * without a check. A lone window passes null as partner.
     */
    SpectralWindowView(AbstractBaseBandConfig baseBand, AbstractSpectralWindow window, AbstractSpectralWindow partner) {
        this.baseBand = baseBand;
        this.lsb = isLSB(window) ? window : partner;
        this.usb = isLSB(window) ? partner : window;
    }

    static boolean isLSB(AbstractSpectralWindow window) {
        // Null counts as not LSB, so the constructor needs no separate null check.
        return window != null && window.sideBand == SpectralSpec.SideBand.LSB;
    }

    private AbstractSpectralWindow first() {
        // At least one side must be set; with both null, every getter that reads first() fails.
        return lsb != null ? lsb : usb;
    }

    private Stream<AbstractSpectralWindow> sides() {
        // Leaves out the missing side, so each() and sides() work the same for lone windows and
        // pairs.
        return Stream.of(lsb, usb).filter(w -> w != null);
    }

    private void each(Consumer<AbstractSpectralWindow> change) {
        sides().forEach(change);
    }

    private AbstractSpectralWindow side(SpectralSpec.SideBand b) {
        return b == SpectralSpec.SideBand.LSB ? lsb : usb;
    }

    private Velocity sourceVelocity() {
        SpectralSpec spec = baseBand.getSpectralSpec();
        return spec == null ? null : spec.getSourceVelocity();
    }

    private Frequency sky(SpectralSpec.SideBand b) {
        SpectralSpec spec = baseBand.getSpectralSpec();
        // Both sides share the one IF centre, so the two sky frequencies of a pair lie
        // symmetrically about LO1.
        Frequency if1 = getCenterFrequency();
        if (spec == null || spec.getLO1Frequency() == null || if1 == null) {
            return null;
        }
        return b == SpectralSpec.SideBand.USB ? spec.getLO1Frequency().plus(if1) : spec.getLO1Frequency().minus(if1);
    }

    /**
     * For example, a velocity that shifts 1 GHz rest to 0.999 GHz sky takes 230 GHz sky back to
     * about 230.23 GHz rest.
     */
    private Frequency rest(SpectralSpec.SideBand b, Velocity velocity) {
        Frequency sky = sky(b);
        if (sky == null || velocity == null) {
            // Without a velocity, the sky frequency is returned unchanged as the rest frequency.
            return sky;
        }
        // reverseShift takes a rest frequency to the sky; dividing by its ratio undoes that
        return sky.divide(velocity.reverseShift(Frequency.createFrequencyGHZ(1.0)).getContentInGHz());
    }

    @Override
    public boolean isPair() {
        return lsb != null && usb != null;
    }

    @Override
    public boolean isRepresentativeWindow() {
        // A pair counts as representative when either side carries the flag.
        return sides().anyMatch(w -> w.representativeWindow);
    }

    @Override
    public Frequency getCenterFrequency() {
        // Getters read only the first window. Setters write both sides, which keeps them equal.
        return first().centerFrequency;
    }

    @Override
    public void setCenterFrequency(Frequency centerFrequency) {
        each(w -> w.centerFrequency = centerFrequency);
    }

    @Override
    public Frequency getDesiredCenterFrequency() {
        return first().desiredCenterFrequency;
    }

    @Override
    public void setDesiredCenterFrequency(Frequency desiredCenterFrequency) {
        each(w -> w.desiredCenterFrequency = desiredCenterFrequency);
    }

    /** Centres the window on the desired frequency, moved as little as needed to fit in the base band. */
    @Override
    public void adjustCenterFrequency() {
        Frequency centre = getDesiredCenterFrequency();
        Frequency baseBandCentre = baseBand.getCenterFrequency();
        if (centre == null) {
            return;
        }
        // Without a base band centre, the desired centre is used as it is, with no clamping.
        if (baseBandCentre != null) {
            // A window without a nominal bandwidth counts as zero width, so its centre may reach
            // the base band edge.
            Frequency width = getNominalBandwidth() == null ? Frequency.createFrequencyGHZ(0) : getNominalBandwidth();
            // For example, a 2 GHz base band and a 0.5 GHz window give 0.75 GHz, so the centre is
            // clamped to the base band centre ± 0.75 GHz.
            Frequency halfRoom = baseBand.getBandwidth().minus(width).divide(2);
            Frequency low = baseBandCentre.minus(halfRoom);
            Frequency high = baseBandCentre.plus(halfRoom);
            centre = centre.isLessThan(low) ? low : centre.isGreaterThan(high) ? high : centre;
        }
        setCenterFrequency(centre);
    }

    @Override
    public String getSpectralWindowName() {
        return first().name;
    }

    @Override
    public Frequency getRestFrequencyLSB() {
        return rest(SpectralSpec.SideBand.LSB, sourceVelocity());
    }

    @Override
    public Frequency getRestFrequencyUSB() {
        return rest(SpectralSpec.SideBand.USB, sourceVelocity());
    }

    @Override
    public Frequency getSkyFrequencyLSB() {
        return sky(SpectralSpec.SideBand.LSB);
    }

    @Override
    public Frequency getSkyFrequencyUSB() {
        return sky(SpectralSpec.SideBand.USB);
    }

    @Override
    public Frequency getNominalBandwidth() {
        return first().nominalBandwidth;
    }

    @Override
    public int getNominalNumberOfChannels() {
        return first().nominalNumberOfChannels;
    }

    @Override
    public Frequency getEffectiveBandwidth() {
        return first().effectiveBandwidth;
    }

    @Override
    public int getEffectiveNumberOfChannels() {
        return first().effectiveNumberOfChannels;
    }

    /** @return the channel spacing, or null without bandwidth or channels */
    @Override
    public Frequency getResolution() {
        Frequency bandwidth = getEffectiveBandwidth();
        int channels = getEffectiveNumberOfChannels();
        // For example, 1.875 GHz over 3840 channels gives 488.28125 kHz. Zero channels give null
        // instead of a division by zero.
        return bandwidth == null || channels == 0 ? null : bandwidth.divide(channels);
    }

    /**
     * Channel counts follow from the bandwidths over the resolutions; of the effective bandwidth
     * and channel count, the one effectiveResolutionType names is held.
     */
    @Override
    public void setBandParameters(Frequency nominalResolution, Frequency effectiveResolution, SpectralWindowBand.ChannelType effectiveResolutionType) {
        // Needs a nominal bandwidth and a nonzero resolution. For example, 1.875 GHz at 488.28125
        // kHz rounds to 3840 channels.
        int nominalChannels = (int) Math.round(getNominalBandwidth().getContentInDefaultUnits() / nominalResolution.getContentInDefaultUnits());
        each(w -> w.nominalNumberOfChannels = nominalChannels);
        // CHANNELS keeps the effective channel count and rescales the bandwidth; BANDWIDTH keeps
        // the bandwidth and recomputes the count.
        if (effectiveResolutionType == SpectralWindowBand.ChannelType.CHANNELS) {
            Frequency bandwidth = effectiveResolution.multiply(getEffectiveNumberOfChannels());
            each(w -> w.effectiveBandwidth = bandwidth);
        } else {
            int channels = (int) Math.round(getEffectiveBandwidth().getContentInDefaultUnits() / effectiveResolution.getContentInDefaultUnits());
            each(w -> w.effectiveNumberOfChannels = channels);
        }
    }

    /**
     * The locked parameter takes its new value and the other follows at the present channel
     * spacing; without a spacing both take theirs.
     */
    @Override
    public void setBandParameters(Frequency effectiveBandwidth, int effectiveNumberOfChannels, SpectralWindowBand.ChannelType lockedParameter) {
        // The spacing is read before any write, so it is the spacing of the old values.
        Frequency spacing = getResolution();
        // For example, a 1 MHz spacing with CHANNELS locked at 100 channels gives 100 MHz,
        // whatever bandwidth was passed.
        Frequency bandwidth = spacing != null && lockedParameter == SpectralWindowBand.ChannelType.CHANNELS
                ? spacing.multiply(effectiveNumberOfChannels) : effectiveBandwidth;
        // Without a spacing, both arguments are written as given.
        int channels = spacing != null && lockedParameter == SpectralWindowBand.ChannelType.BANDWIDTH
                ? (int) Math.round(effectiveBandwidth.getContentInDefaultUnits() / spacing.getContentInDefaultUnits()) : effectiveNumberOfChannels;
        each(w -> {
            w.effectiveBandwidth = bandwidth;
            w.effectiveNumberOfChannels = channels;
        });
    }

    /**
     * The effective channels are the nominal channels within the effective bandwidth (the
     * nominal one when unset), divided by the spectral averaging factor.
     */
    @Override
    public void updateSpectralWindowBand() {
        Frequency nominal = getNominalBandwidth();
        if (nominal == null) {
            return;
        }
        // An unset effective bandwidth is filled in with the nominal one, on both sides.
        Frequency effective = getEffectiveBandwidth() == null ? nominal : getEffectiveBandwidth();
        // The averaging factor must be nonzero. For example, 3840 channels with half the nominal
        // bandwidth and factor 2 give 3840 × 0.5 / 2 = 960.
        int channels = (int) Math.round(getNominalNumberOfChannels() * effective.getContentInDefaultUnits()
                / nominal.getContentInDefaultUnits() / getSpectralAveragingFactor());
        each(w -> {
            w.effectiveBandwidth = effective;
            w.effectiveNumberOfChannels = channels;
        });
    }

    @Override
    public String getPolnProducts() {
        return first().polnProducts;
    }

    @Override
    public void setPolnProducts(String polnProducts) {
        each(w -> w.polnProducts = polnProducts);
    }

    @Override
    public int getSpectralAveragingFactor() {
        return first().spectralAveragingFactor;
    }

    @Override
    public void setSpectralAveragingFactor(int factor) {
        each(w -> w.spectralAveragingFactor = factor);
    }

    @Override
    public String getWindowFunction() {
        return first().windowFunction;
    }

    @Override
    public void setWindowFunction(String windowFunction) {
        each(w -> w.windowFunction = windowFunction);
    }

    /** Adds the line to the first window, the LSB of a pair. */
    @Override
    public void addSpectralLine(SpectralLine sl) {
        // Unlike the setters, the line is not copied to the USB of a pair.
        first().addLine(sl);
    }

    /** @return the lines of all the windows, LSB first */
    @Override
    public List<SpectralLine> getSpectralLines() {
        List<SpectralLine> lines = new ArrayList<>();
        // Each call returns a new list, so adding to it adds no line to a window.
        each(w -> lines.addAll(w.spectralLines));
        return lines;
    }

    @Override
    public void addExpectedRestFrequencySpectralLine(ExpectedSpectralLine line, SpectralSpec.SideBand sideBand) {
        SpectralLine sl = new SpectralLine();
        sl.restFrequency = line.getRestFrequency();
        sl.transition = line.getTransition();
        // When the chosen side has no window, the line is dropped.
        addSpectralLine(sideBand, sl);
    }

    @Override
    public void clearSpectralLines(SpectralSpec.SideBand b) {
        if (side(b) != null) {
            side(b).spectralLines.clear();
        }
    }

    @Override
    public int getChannelAverageRegionCount() {
        // Counts only the first window; the counts agree while regions are added and removed
        // through this view.
        return first().channelAverageRegions.size();
    }

    @Override
    public ChannelAverageRegion getChannelAverageRegion(int i) {
        return first().channelAverageRegions.get(i);
    }

    @Override
    public void addChannelAverageRegion(int i, ChannelAverageRegion channelAverageRegion) {
        // Inserts at the same index on both sides; i must be within the size of each list.
        each(w -> w.channelAverageRegions.add(i, channelAverageRegion));
    }

    @Override
    public boolean removeChannelAverageRegion(ChannelAverageRegion channelAverageRegion) {
        // toList makes the removal run on both sides before the check; a short-circuiting match
        // could leave the region in the USB list.
        return sides().map(w -> w.channelAverageRegions.remove(channelAverageRegion)).toList().contains(true);
    }

    /** Moves a lone window to the other side band; pairs change only by adding or removing a window. */
    @Override
    public boolean changeSideBandUse(SideBandUse newSideBandUse) {
        // A pair always reports BOTH, so it is refused; so are the current side band and BOTH,
        // with no change made.
        if (isPair() || newSideBandUse == getSideBandUse() || newSideBandUse == SideBandUse.SIDEBANDUSE_BOTH) {
            return false;
        }
        // This view's final lsb and usb fields keep the window in its old slot, so getSideBandUse
        // here still reports the old side band afterwards.
        first().sideBand = newSideBandUse == SideBandUse.SIDEBANDUSE_LSB ? SpectralSpec.SideBand.LSB : SpectralSpec.SideBand.USB;
        baseBand.refreshPairList();
        return true;
    }

    @Override
    public SideBandUse getSideBandUse() {
        return isPair() ? SideBandUse.SIDEBANDUSE_BOTH : lsb != null ? SideBandUse.SIDEBANDUSE_LSB : SideBandUse.SIDEBANDUSE_USB;
    }

    @Override
    public boolean isValidSideBandUseChoice(SideBandUse newSideBandUse) {
        return isValidSideBandUseChoice(newSideBandUse, sourceVelocity());
    }

    /** A use is valid when a window is on each side band it names and its rest frequency there is known. */
    @Override
    public boolean isValidSideBandUseChoice(SideBandUse newSideBandUse, Velocity sourceVelocity) {
        // A rest frequency needs LO1 and a centre; with a null velocity the sky frequency is used.
        boolean lsbOk = lsb != null && rest(SpectralSpec.SideBand.LSB, sourceVelocity) != null;
        boolean usbOk = usb != null && rest(SpectralSpec.SideBand.USB, sourceVelocity) != null;
        return switch (newSideBandUse) {
            case SIDEBANDUSE_LSB -> lsbOk;
            case SIDEBANDUSE_USB -> usbOk;
            case SIDEBANDUSE_BOTH -> lsbOk && usbOk;
        };
    }

    /** A lone window moves to the side band of LO1 its base band centre lies on. */
    @Override
    public void updateSideband() {
        SpectralSpec spec = baseBand.getSpectralSpec();
        // Uses the base band's sky centre, not this window's.
        Frequency centre = baseBand.getCenterFrequencySky();
        if (isPair() || spec == null || spec.getLO1Frequency() == null || centre == null) {
            return;
        }
        // A centre exactly at LO1 counts as USB.
        changeSideBandUse(centre.isLessThan(spec.getLO1Frequency()) ? SideBandUse.SIDEBANDUSE_LSB : SideBandUse.SIDEBANDUSE_USB);
    }

    /** The side band follows from sky frequencies, which the source velocity does not change. */
    @Override
    public void updateSideband(Velocity sourceVelocity) {
        // The velocity argument is not used.
        updateSideband();
    }

    /** @return the first window, the LSB of a pair */
    @Override
    public AbstractSpectralWindow getSingleSpectralWindow() {
        return first();
    }

    @Override
    public int getSpectralWindowIndex() {
        // Matched by identity with each view's first window; -1 when the base band does not list
        // this one.
        SpectralWindowI[] views = baseBand.getSpectralWindow();
        for (int i = 0; i < views.length; i++) {
            if (views[i].getSingleSpectralWindow() == first()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Set<CorrConfigMode> getApplicableModeSet() {
        return first().applicableModes;
    }

    /** Takes the first applicable mode matching the nominal bandwidth, channels and products, or none. */
    @Override
    public void updateCorrConfigMode() {
        // With no match the mode is cleared to null. Among several matches, the set's iteration
        // order decides which one is taken.
        setCorrConfigMode(getApplicableModeSet().stream()
                .filter(m -> m.bandwidth.equals(getNominalBandwidth()) && m.numberOfChannels == getNominalNumberOfChannels()
                        && m.polnProducts.equals(getPolnProducts()))
                .findFirst().orElse(null));
    }

    @Override
    public CorrConfigMode getCorrConfigMode() {
        return first().corrConfigMode;
    }

    @Override
    public void setCorrConfigMode(CorrConfigMode corrConfigMode) {
        each(w -> w.corrConfigMode = corrConfigMode);
    }

    /** Writes the mode's bandwidth, channels and products into the windows' nominal values. */
    @Override
    public void publishCorrConfigMode() {
        CorrConfigMode mode = getCorrConfigMode();
        // Without a mode, the nominal values stay as they are.
        if (mode != null) {
            each(w -> {
                w.nominalBandwidth = mode.bandwidth;
                w.nominalNumberOfChannels = mode.numberOfChannels;
                w.polnProducts = mode.polnProducts;
            });
        }
    }

    /**
     * @return "TDM" for a window spanning the whole 2 GHz base band, "FDM" otherwise (the two
     * correlator filter modes of the observatory Technical Handbook); null without a bandwidth
     */
    @Override
    public String getFilterMode() {
        Frequency bandwidth = getNominalBandwidth();
        // A bandwidth equal to or above the base band's counts as TDM. For example, 2 GHz in a 2
        // GHz base band is TDM and 1.875 GHz is FDM.
        return bandwidth == null ? null : bandwidth.isLessThan(baseBand.getBandwidth()) ? "FDM" : "TDM";
    }

    /**
     * @return the visibility data a baseline produces per second: for each window, channel and
     * polarisation product a complex value of two 4-byte floats each correlator dump; null without
     * a dump duration
     */
    @Override
    public DataRate getInstantaneousDataRate() {
        // The dump duration is taken only from a parent that is a correlator configuration; any
        // other parent gives null.
        Time dump = baseBand.getParent() instanceof AbstractCorrelatorConfiguration cc ? cc.getDumpDuration() : null;
        if (dump == null) {
            return null;
        }
        // Products are counted by commas, and null counts none. For example, 3840 channels with
        // "XX,YY" give 8 × 3840 × 2 = 61440 bytes per dump. Both sides of a pair are added.
        double bytes = sides().mapToDouble(w -> 8.0 * w.effectiveNumberOfChannels
                * (w.polnProducts == null ? 0 : w.polnProducts.split(",").length)).sum();
        return DataRate.createDataRate(bytes / dump.getSecs(), "B/s");
    }

    @Override
    public AbstractSpectralWindow getLSB() {
        return lsb;
    }

    @Override
    public AbstractSpectralWindow getUSB() {
        return usb;
    }

    /**
     * @return the IF2 frequency of the window centre: the base band is sampled between
     * centerFrequencyOffset (2 GHz) and omega_s (4 GHz); null while a centre is unknown
     */
    @Override
    public Frequency getOmegaIF2() {
        Frequency centre = getCenterFrequency();
        Frequency baseBandCentre = baseBand.getCenterFrequency();
        if (centre == null || baseBandCentre == null) {
            return null;
        }
        // For example, the midpoint (2 + 4) / 2 = 3 GHz, with the window 0.2 GHz above the base
        // band centre, gives 3.2 GHz.
        return centerFrequencyOffset.plus(omega_s).divide(2).plus(centre.minus(baseBandCentre));
    }

    /** Channel spacing times the window function's resolution factor; known for unaveraged Hanning only. */
    @Override
    public Frequency getEffectiveResolution() throws UnknownScalingFactorException {
        // Hanning smoothing doubles the resolution width over the channel spacing (Technical Handbook)
        if ("HANNING".equals(getWindowFunction()) && getSpectralAveragingFactor() == 1 && getResolution() != null) {
            return getResolution().multiply(2.0);
        }
        // Any other window function, an averaging factor other than 1, or a missing resolution
        // ends here.
        throw new UnknownScalingFactorException("No resolution factor for window function " + getWindowFunction()
                + " with averaging factor " + getSpectralAveragingFactor());
    }

    @Override
    public ScienceSpectralWindow getScienceSpectralWindow() {
        return first().scienceSpectralWindow;
    }

    @Override
    public void addSpectralLine(SpectralSpec.SideBand b, SpectralLine sl) {
        // Nothing is added when there is no window on that side.
        if (side(b) != null) {
            side(b).addLine(sl);
        }
    }

    @Override
    public void setGroupingIdentifier(String groupingId) {
        each(w -> w.groupingIdentifier = groupingId);
    }

    @Override
    public String getGroupingIdentifier() {
        return first().groupingIdentifier;
    }
}
