package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The spectral setup a science goal asks for: spectral line or single continuum windows, or a
 * spectral scan, and the polarisation products.
 */
@SuppressWarnings("serial")
public class SpectralSetupParameters extends BusinessObject {

    /** The polarisation products asked for, and how many polarisations each puts in the sensitivity. */
    public enum Polarisation {
        /**
         * FULL adds cross products but counts two polarisations, the same as DUAL.
         */
        SINGLE(1), DUAL(2), FULL(2);

        private final int numberOfPolarisations;

        Polarisation(int numberOfPolarisations) {
            this.numberOfPolarisations = numberOfPolarisations;
        }

        public int getNumberOfPolarisations() {
            return numberOfPolarisations;
        }
    }

    public static class CannotDetermineLowestFrequencyException extends Exception {
        public CannotDetermineLowestFrequencyException(String message) {
            super(message);
        }
    }

    /**
     * New set-ups default to DUAL.
     */
    @Getter
    @Setter
    private Polarisation polarisation = Polarisation.DUAL;
    /** Four continuum windows at one tuning rather than line windows. */
    @Setter
    private boolean singleContinuum;
    /** 90-degree Walsh switching of LO1 separates the side bands of a double-side-band receiver. */
    @Setter
    private boolean walshSwitching;
    @Getter
    private SpectralScan spectralScan;
    /**
     * Windows are added only through addScienceSpectralWindow, which adopts them.
     */
    private final List<ScienceSpectralWindow> scienceSpectralWindows = new ArrayList<>();

    public void setSpectralScan(SpectralScan spectralScan) {
        this.spectralScan = adopt(spectralScan);
    }

    public void addScienceSpectralWindow(ScienceSpectralWindow window) {
        scienceSpectralWindows.add(adopt(window));
    }

    /**
     * Returns a new array on each call.
     */
    public ScienceSpectralWindow[] getScienceSpectralWindow() {
        return scienceSpectralWindows.toArray(new ScienceSpectralWindow[0]);
    }

    public int getScienceSpectralWindowCount() {
        return scienceSpectralWindows.size();
    }

    public boolean isSingleContinuum() {
        return singleContinuum;
    }

    public boolean isWalshSwitching() {
        return walshSwitching;
    }

    public boolean isSpectralScan() {
        return spectralScan != null;
    }

    public boolean isSpectralLine() {
        // A scan takes precedence: a set-up with a scan is never spectral line, even when
        // singleContinuum is false.
        return !isSpectralScan() && !singleContinuum;
    }

    public boolean isFullPolarisation() {
        return polarisation == Polarisation.FULL;
    }

    /**
     * The rest frequency the sensitivity is asked at: the centre of the representative window (the
     * first window when none is marked), or the middle of a spectral scan; null when there is none.
     */
    public Frequency getRepresentativeFrequency() {
        if (isSpectralScan()) {
            // The midpoint of the scan. Example: 84 to 116 GHz gives 100 GHz.
            return spectralScan.getStartFrequency().plus(spectralScan.getEndFrequency()).divide(2);
        }
        // The first marked window wins over later marked ones. The result is a copy, so callers
        // cannot move the window's centre through it.
        return scienceSpectralWindows.stream().filter(ScienceSpectralWindow::isRepresentativeWindow).findFirst()
                .or(() -> scienceSpectralWindows.stream().findFirst())
                .map(w -> w.getCenterFrequency().deepCopy()).orElse(null);
    }

    /**
     * @return the lowest centre frequency of the windows, or the start of a spectral scan
     * @throws CannotDetermineLowestFrequencyException when the set-up has neither
     */
    public Frequency getLowestCentralFrequency() throws CannotDetermineLowestFrequencyException {
        if (isSpectralScan()) {
            return spectralScan.getStartFrequency().deepCopy();
        }
        // Windows with no centre are skipped, and on a tie the earlier window is kept. The method
        // throws when there is no window or no window has a centre.
        return scienceSpectralWindows.stream().map(ScienceSpectralWindow::getCenterFrequency).filter(f -> f != null)
                .reduce((a, b) -> b.isLessThan(a) ? b : a).map(Frequency::deepCopy)
                .orElseThrow(() -> new CannotDetermineLowestFrequencyException("The spectral setup has no window frequency"));
    }

    /** The velocity of the goal's key target, zero outside a goal. */
    public Velocity getSourceVelocity() {
        // Only a ScienceGoal parent supplies a velocity; any other parent, or none, gives 0 km/s.
        return getParent() instanceof ScienceGoal goal ? goal.getSourceVelocity() : Velocity.createVelocity(0, Velocity.UNIT_KM_PER_S);
    }

    /** The representative frequency as observed: Doppler-shifted by the source velocity. */
    public Frequency getRepresentativeFrequencyWithSkyOffset() {
        return getSourceVelocity().reverseShift(getRepresentativeFrequency());
    }

    /** The receiver band of the set-up, or null while none is known. */
    public ReceiverBand getReceiverBand() {
        try {
            // Returns null both when no band holds the range and when the set-up has neither
            // windows nor a scan.
            return ReceiverBand.getReceiverBand(getSkyFrequencyRange());
        } catch (ReceiverBand.ReceiverNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The sky frequencies the windows or the scan span, Doppler-shifted by the velocity of the
     * goal's key target.
     *
     * @throws IllegalArgumentException when the set-up has no window and no scan
     */
    public FrequencyRange getSkyFrequencyRange() {
        // The extremes start at their opposites, so the first window or the scan sets both.
        double low = Double.MAX_VALUE;
        double high = 0;
        // With a scan the loop below still runs, so any windows can widen the scan's range.
        if (isSpectralScan()) {
            low = spectralScan.getStartFrequency().getContentInGHz();
            high = spectralScan.getEndFrequency().getContentInGHz();
        } else if (scienceSpectralWindows.isEmpty()) {
            throw new IllegalArgumentException("The spectral setup has no spectral window and no spectral scan");
        }
        for (ScienceSpectralWindow w : scienceSpectralWindows) {
            // Window edges are centre ± half the width. Example: centre 100 GHz and width 1.875
            // GHz give 99.0625 to 100.9375 GHz.
            double halfWidth = w.getBandWidth().getContentInGHz() / 2;
            low = Math.min(low, w.getCenterFrequency().getContentInGHz() - halfWidth);
            high = Math.max(high, w.getCenterFrequency().getContentInGHz() + halfWidth);
        }
        Velocity velocity = getSourceVelocity();
        // Each edge is shifted on its own, so the width follows the Doppler shift as well as the
        // centre.
        Frequency skyLow = velocity.reverseShift(Frequency.createFrequencyGHZ(low));
        Frequency skyHigh = velocity.reverseShift(Frequency.createFrequencyGHZ(high));
        // The range is given as a centre and a width. Example: sky edges 99 and 101 GHz give
        // centre 100 GHz and width 2 GHz.
        return FrequencyRange.fastCentredOn(skyLow.plus(skyHigh).divide(2), skyHigh.minus(skyLow));
    }
}
