/*
 * Defines a spectral window that may be a single window or a pair with lower and upper sideband
 * members. It covers the effective and desired center frequency, rest and sky frequencies per
 * sideband, nominal and effective bandwidth and channel counts, resolution, polarization products,
 * averaging factor, and window function. It also covers spectral lines, channel average regions,
 * sideband use, the correlator configuration mode, data rate, and a grouping identifier.
 */
package alma.obsprep.bo.annotations;

import alma.obsprep.bo.enumerations.SideBandUse;
import alma.obsprep.bo.obsproject.ExpectedSpectralLine;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.obsprep.bo.schedblock.AbstractSpectralWindow;
import alma.obsprep.bo.schedblock.ChannelAverageRegion;
import alma.obsprep.bo.schedblock.CorrConfigMode;
import alma.obsprep.bo.schedblock.SpectralLine;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.bo.schedblock.SpectralWindowBand;
import alma.obsprep.bo.schedblock.UnknownScalingFactorException;
import alma.valuetypes.DataRate;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public interface SpectralWindowI {

    /**
     * Interface fields are implicitly public static final, so both frequencies are shared
     * constants set when the interface is initialised.
     */
    Frequency centerFrequencyOffset = Frequency.createFrequencyGHZ(2.0);
    Frequency omega_s = Frequency.createFrequencyGHZ(4.0);

    boolean isPair();

    boolean isRepresentativeWindow();

    /**
     * Get the actual center frequency, which is either the single spectral window center frequency,
     * or the center frequency of the parent pair.  This is independent of how the desiredCenterFrequency is specified.
     *
     * @return the effective center frequency (GHz)
     */
    Frequency getCenterFrequency();

    void setCenterFrequency(Frequency centerFrequency);

    /**
     * Kept separate from getCenterFrequency, whose result does not depend on how the desired value
     * is given.
     */
    Frequency getDesiredCenterFrequency();

    void setDesiredCenterFrequency(Frequency desiredCenterFrequency);

    void adjustCenterFrequency();

    String getSpectralWindowName();

    Frequency getRestFrequencyLSB();

    Frequency getRestFrequencyUSB();

    Frequency getSkyFrequencyLSB();

    Frequency getSkyFrequencyUSB();

    Frequency getNominalBandwidth();

    int getNominalNumberOfChannels();

    Frequency getEffectiveBandwidth();

    int getEffectiveNumberOfChannels();

    Frequency getResolution();

    /**
     * Overload that takes nominal and effective resolution together with the channel type of the
     * effective resolution.
     */
    void setBandParameters(Frequency nominalResolution, Frequency effectiveResolution, SpectralWindowBand.ChannelType effectiveResolutionType);

    /**
     * Overload that takes effective bandwidth and channel count together with which parameter is
     * locked.
     */
    void setBandParameters(Frequency effectiveBandwidth, int effectiveNumberOfChannels,
                           SpectralWindowBand.ChannelType lockedParameter);

    void updateSpectralWindowBand();

    String getPolnProducts();

    void setPolnProducts(String polnProducts);

    int getSpectralAveragingFactor();

    void setSpectralAveragingFactor(int factor);

    String getWindowFunction();

    void setWindowFunction(String windowFunction);

    void addSpectralLine(SpectralLine sl);

    List<SpectralLine> getSpectralLines();

    /**
     * Expected lines are added against a given side band, and clearSpectralLines removes them per
     * side band.
     */
    void addExpectedRestFrequencySpectralLine(ExpectedSpectralLine line, SpectralSpec.SideBand sideBand);

    void clearSpectralLines(SpectralSpec.SideBand b);

    int getChannelAverageRegionCount();

    ChannelAverageRegion getChannelAverageRegion(int i);

    void addChannelAverageRegion(int i, ChannelAverageRegion channelAverageRegion);

    boolean removeChannelAverageRegion(ChannelAverageRegion channelAverageRegion);

    boolean changeSideBandUse(SideBandUse newSideBandUse);

    SideBandUse getSideBandUse();

    boolean isValidSideBandUseChoice(SideBandUse newSideBandUse);

    /**
     * Overload that checks the sideband choice against an explicitly given source velocity.
     */
    boolean isValidSideBandUseChoice(SideBandUse newSideBandUse, Velocity sourceVelocity);

    void updateSideband();

    /**
     * Sideband update using an explicitly given source velocity.
     */
    void updateSideband(Velocity sourceVelocity);

    AbstractSpectralWindow getSingleSpectralWindow();

    int getSpectralWindowIndex();

    Set<CorrConfigMode> getApplicableModeSet();

    void updateCorrConfigMode();

    CorrConfigMode getCorrConfigMode();

    String getFilterMode();

    DataRate getInstantaneousDataRate();

    AbstractSpectralWindow getLSB();

    AbstractSpectralWindow getUSB();

    /**
     * Setting the mode and publishing it are separate calls in this interface.
     */
    void setCorrConfigMode(CorrConfigMode corrConfigMode);

    void publishCorrConfigMode();

    Frequency getOmegaIF2();

    /**
     * Declares the checked UnknownScalingFactorException, so every caller must catch or declare
     * it.
     */
    Frequency getEffectiveResolution() throws UnknownScalingFactorException;

    ScienceSpectralWindow getScienceSpectralWindow();

    /**
     * Adds a spectral line to the given side band.
     */
    void addSpectralLine(SpectralSpec.SideBand b, SpectralLine sl);

    /**
     * Grouping identifier is a free string with a matching getter.
     */
    void setGroupingIdentifier(String groupingId);
    
    String getGroupingIdentifier();
}
