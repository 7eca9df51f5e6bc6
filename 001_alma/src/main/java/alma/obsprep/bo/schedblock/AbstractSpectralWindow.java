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
    int spectralAveragingFactor = 1;
    String windowFunction;
    boolean representativeWindow;
    String groupingIdentifier;
    ScienceSpectralWindow scienceSpectralWindow;
    CorrConfigMode corrConfigMode;
    final Set<CorrConfigMode> applicableModes = new LinkedHashSet<>();
    final List<SpectralLine> spectralLines = new ArrayList<>();
    final List<ChannelAverageRegion> channelAverageRegions = new ArrayList<>();

    void addLine(SpectralLine line) {
        spectralLines.add(adopt(line));
    }

    public SpectralLine[] getSpectralLine() {
        return spectralLines.toArray(new SpectralLine[0]);
    }
}
