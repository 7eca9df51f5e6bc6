package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

import java.util.Optional;

/**
 * The spectral setup of a SchedBlock target: the first local oscillator, the source velocity and
 * the correlator configuration with its base bands and spectral windows.
 */
@SuppressWarnings("serial")
public class SpectralSpec extends BusinessObject {

    /** The side of the first local oscillator (LO1) a frequency lies on. */
    public enum SideBand {
        LSB, USB
    }

    private final AbstractCorrelatorConfiguration correlatorConfiguration;
    private Frequency lO1Frequency;
    private Velocity sourceVelocity;

    public SpectralSpec(AbstractCorrelatorConfiguration correlatorConfiguration) {
        this.correlatorConfiguration = adopt(correlatorConfiguration);
    }

    /** A spec for the baseline (12 m array) correlator; the context is not needed to build it. */
    public static SpectralSpec createSpectralSpecWithBLCorrelatorConfiguration(Optional<SBGenerationContext> context) {
        return new SpectralSpec(new BLCorrelatorConfiguration());
    }

    /** A spec for the ACA (7 m and total-power) correlator; the context is not needed to build it. */
    public static SpectralSpec createSpectralSpecWithACACorrelatorConfiguration(Optional<SBGenerationContext> context) {
        return new SpectralSpec(new ACACorrelatorConfiguration());
    }

    public AbstractCorrelatorConfiguration getAbstractCorrelatorConfiguration() {
        return correlatorConfiguration;
    }

    public AbstractBaseBandConfig[] getBaseBandConfig() {
        return correlatorConfiguration.baseBandConfigs.toArray(new AbstractBaseBandConfig[0]);
    }

    public Frequency getLO1Frequency() {
        return lO1Frequency;
    }

    public void setLO1Frequency(Frequency lO1Frequency) {
        this.lO1Frequency = lO1Frequency;
    }

    /** The receiver band that LO1 lies in, or null when LO1 is unset or in no band. */
    public ReceiverBand getReceiverBand() {
        if (lO1Frequency == null)
            return null;
        try {
            return ReceiverBand.getReceiverBand(FrequencyRange.fastCentredOn(lO1Frequency, Frequency.createFrequencyGHZ(0)));
        } catch (ReceiverBand.ReceiverNotFoundException e) {
            return null;
        }
    }

    /** The source velocity that Doppler-shifts rest frequencies to sky frequencies, or null. */
    public Velocity getSourceVelocity() {
        return sourceVelocity;
    }

    public void setSourceVelocity(Velocity sourceVelocity) {
        this.sourceVelocity = sourceVelocity;
    }
}
