package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.valuetypes.Frequency;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One spectral window of a base band, on one side band of LO1. Its centre frequency is the
 * intermediate frequency: the distance from LO1 to the window centre in the sky. Callers see it
 * through the SpectralWindowI views of its base band, which pair an LSB and a USB window of the
 * same centre frequency.
 */
@SuppressWarnings("serial")
public abstract class AbstractSpectralWindow extends BusinessObject {

    /** The side band of LO1 the window is on; USB when not LSB. */
    SpectralSpec.SideBand sideBand;
    String name;
    Frequency centerFrequency;
    Frequency desiredCenterFrequency;
    Frequency nominalBandwidth;
    int nominalNumberOfChannels;
    Frequency effectiveBandwidth;
    int effectiveNumberOfChannels;
    String polnProducts;
    /**
     * A factor of 1 leaves the channels unaveraged.
     */
    int spectralAveragingFactor = 1;
    String windowFunction;
    boolean representativeWindow;
    String groupingIdentifier;
    ScienceSpectralWindow scienceSpectralWindow;
    CorrConfigMode corrConfigMode;
    final Set<CorrConfigMode> applicableModes = new LinkedHashSet<>();
    final List<SpectralLine> spectralLines = new ArrayList<>();
    final List<ChannelAverageRegion> channelAverageRegions = new ArrayList<>();

    /**
     * Places the window on a side band of LO1 at an intermediate frequency, with the correlator
     * mode's nominal bandwidth and channels and the effective bandwidth and channels asked for.
     */
    public void configure(SpectralSpec.SideBand sideBand, Frequency intermediateFrequency, CorrConfigMode mode,
                          Frequency effectiveBandwidth, int effectiveNumberOfChannels, ScienceSpectralWindow scienceSpectralWindow) {
        this.sideBand = sideBand;
        this.centerFrequency = intermediateFrequency;
        // The desired centre starts equal to the placed one; both are intermediate frequencies,
        // not sky frequencies.
        this.desiredCenterFrequency = intermediateFrequency;
        this.corrConfigMode = mode;
        // Modes only accumulate, in insertion order: configuring again adds the new mode and keeps
        // the earlier ones.
        this.applicableModes.add(mode);
        // The nominal bandwidth, channels and products come from the mode, while the effective
        // ones are passed in separately.
        this.nominalBandwidth = mode.bandwidth;
        this.nominalNumberOfChannels = mode.numberOfChannels;
        this.polnProducts = mode.polnProducts;
        this.effectiveBandwidth = effectiveBandwidth;
        this.effectiveNumberOfChannels = effectiveNumberOfChannels;
        this.scienceSpectralWindow = scienceSpectralWindow;
        // scienceSpectralWindow must not be null. The representative flag is copied here once and
        // does not follow later changes to the science window.
        this.representativeWindow = scienceSpectralWindow.isRepresentativeWindow();
    }

    void addLine(SpectralLine line) {
        spectralLines.add(adopt(line));
    }

    public SpectralLine[] getSpectralLine() {
        // A new array each call, so changing it leaves the window's lines unchanged.
        return spectralLines.toArray(new SpectralLine[0]);
    }
}
