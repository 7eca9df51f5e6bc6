package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.obsprep.services.generator.refactored.spectralspec.CorrelatorExpert;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

import java.util.Optional;

import lombok.NonNull;

/**
 * The spectral setup of a SchedBlock target: the first local oscillator, the source velocity and
 * the correlator configuration with its base bands and spectral windows.
 */
@SuppressWarnings("serial")
public class SpectralSpec extends BusinessObject {

    /** The side of the first local oscillator (LO1) a frequency lies on. */
    public enum SideBand {
        /**
         * An LSB window lies in the sky at LO1 - IF and a USB window at LO1 + IF, as
         * getFilteredSpectralWindow computes.
         */
        LSB, USB
    }

    /** Which spectral window getFilteredSpectralWindow picks. */
    public enum FilteringCriteria {
        /**
         * This is the only criterion, and getFilteredSpectralWindow always returns the lowest sky
         * frequency.
         */
        LOWESTFREQUENCY
    }

    /**
     * A checked exception, so callers must handle the case where LO1 or the windows are not set
     * yet.
     */
    public static class IncompleteCorrelatorSetupFoundException extends Exception {
        public IncompleteCorrelatorSetupFoundException(String message) {
            super(message);
        }
    }

    /**
     * Final and set once in the constructor, so both configuration getters always return this same
     * object.
     */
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
        ACACorrelatorConfiguration configuration = new ACACorrelatorConfiguration();
        // The ACA correlator writes its data at the usual cadence, which the data rates rest on.
        configuration.setDumpDuration(configuration.getIntegrationDuration());
        return new SpectralSpec(configuration);
    }

    public AbstractCorrelatorConfiguration getAbstractCorrelatorConfiguration() {
        return correlatorConfiguration;
    }

    public AbstractCorrelatorConfiguration getCorrelatorConfiguration() {
        return correlatorConfiguration;
    }

    /**
     * Each call makes a new CorrelatorExpert, and none is kept on the spec.
     */
    public CorrelatorExpert getCorrelatorExpert() {
        return new CorrelatorExpert();
    }

    /**
     * @return the sky centre frequency of the spectral window the criteria pick: LO1 plus or minus
     * the window's intermediate frequency, by its side band
     * @throws IncompleteCorrelatorSetupFoundException when LO1 or the windows are not set up
     */
    public Frequency getFilteredSpectralWindow(@NonNull FilteringCriteria criteria) throws IncompleteCorrelatorSetupFoundException {
        // Stays null on a configuration without windows, which the check after the loops turns
        // into an exception.
        Frequency lowest = null;
        for (AbstractBaseBandConfig baseBand : correlatorConfiguration.baseBandConfigs) {
            for (AbstractSpectralWindow window : baseBand.getSingleSpectralWindow()) {
                // This is checked per window, so an empty configuration throws the no-window
                // message even when LO1 is unset.
                if (lO1Frequency == null || window.centerFrequency == null) {
                    throw new IncompleteCorrelatorSetupFoundException("A spectral window has no sky frequency yet");
                }
                // For example, LO1 at 100 GHz and IF 6 GHz give 94 GHz on the LSB and 106 GHz on
                // the USB. Any side band other than LSB, null included, is taken as USB.
                Frequency sky = window.sideBand == SideBand.LSB ? lO1Frequency.minus(window.centerFrequency) : lO1Frequency.plus(window.centerFrequency);
                // A strict comparison keeps the first window found among equal frequencies.
                if (lowest == null || sky.isLessThan(lowest)) {
                    lowest = sky;
                }
            }
        }
        if (lowest == null) {
            throw new IncompleteCorrelatorSetupFoundException("The correlator configuration has no spectral window");
        }
        return lowest;
    }

    public AbstractBaseBandConfig[] getBaseBand() {
        return getBaseBandConfig();
    }

    public AbstractBaseBandConfig[] getBaseBandConfig() {
        // Each call builds a new array, so changing it leaves the configuration's list as it was.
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
            // A range of zero width centred on LO1, so the band lookup tests LO1 as a single
            // point.
            return ReceiverBand.getReceiverBand(FrequencyRange.fastCentredOn(lO1Frequency, Frequency.createFrequencyGHZ(0)));
        } catch (ReceiverBand.ReceiverNotFoundException e) {
            // An LO1 outside every band also gives null, so callers cannot tell it from an unset
            // LO1.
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
