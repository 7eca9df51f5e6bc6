package alma.obsprep.bo.schedblock;

import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Frequency;

import lombok.NonNull;

/**
 * The receiver bands with their radio-frequency ranges in GHz and sideband type, as the
 * observatory's Proposer's Guide and Technical Handbook (Cycle 12) give them. Band 2 covers
 * 67-116 GHz and so overlaps band 3.
 */
public enum ReceiverBand {
    /**
     * Ranges are in GHz. Bands 2 and 3 share 84 to 116 GHz, and the range lookup resolves that by
     * width.
     */
    ALMA_RB_01(1, 35, 50, "SSB"),
    ALMA_RB_02(2, 67, 116, "2SB"),
    ALMA_RB_03(3, 84, 116, "2SB"),
    ALMA_RB_04(4, 125, 163, "2SB"),
    ALMA_RB_05(5, 163, 211, "2SB"),
    ALMA_RB_06(6, 211, 275, "2SB"),
    ALMA_RB_07(7, 275, 373, "2SB"),
    ALMA_RB_08(8, 385, 500, "2SB"),
    ALMA_RB_09(9, 602, 720, "DSB"),
    ALMA_RB_10(10, 787, 950, "DSB");

    public static class ReceiverNotFoundException extends Exception {
        public ReceiverNotFoundException(String message) {
            super(message);
        }
    }

    private final int number;
    private final double rfMin;
    private final double rfMax;
    private final String type;

    ReceiverBand(int number, double rfMin, double rfMax, String type) {
        this.number = number;
        this.rfMin = rfMin;
        this.rfMax = rfMax;
        this.type = type;
    }

    public int getNumber() {
        return number;
    }

    /** Lower edge of the band in GHz */
    public double getRFMin() {
        return rfMin;
    }

    /** Upper edge of the band in GHz */
    public double getRFMax() {
        return rfMax;
    }

    /** "SSB", "2SB" or "DSB" */
    public String getType() {
        return type;
    }

    /** The band with that number, or null */
    public static ReceiverBand getReceiverBand(int number) {
        // A number outside 1 to 10 gives null rather than an exception.
        for (ReceiverBand band : values())
            if (band.number == number)
                return band;
        return null;
    }

    /** The band of that name (e.g. ALMA_RB_07), or null */
    public static ReceiverBand getReceiverBand(String name) {
        // Exact, case-sensitive match on the constant name. Unlike valueOf, an unknown or null
        // name gives null.
        for (ReceiverBand band : values())
            if (band.name().equals(name))
                return band;
        return null;
    }

    /**
     * The band whose RF range holds the whole frequency range; where bands overlap, the narrowest
     * (band 3 rather than band 2).
     */
    public static ReceiverBand getReceiverBand(@NonNull FrequencyRange frequencyRange) throws ReceiverNotFoundException {
        ReceiverBand found = null;
        for (ReceiverBand band : values()) {
            // Rebuilds each band's range from centre and width. Band 3, for example, is centred on
            // 100 GHz and 32 GHz wide, spanning 84 to 116.
            FrequencyRange rf = FrequencyRange.fastCentredOn(Frequency.createFrequencyGHZ((band.rfMin + band.rfMax) / 2),
                    Frequency.createFrequencyGHZ(band.rfMax - band.rfMin));
            // The whole range must fit, so 110 to 130 GHz straddles bands and matches none. For 90
            // to 100 GHz, band 3 (32 GHz wide) beats band 2 (49). Strict less-than keeps the
            // earlier band on a tie.
            if (rf.contains(frequencyRange) && (found == null || band.rfMax - band.rfMin < found.rfMax - found.rfMin))
                found = band;
        }
        // Gaps between bands, such as 50 to 67 GHz, also end here.
        if (found == null)
            throw new ReceiverNotFoundException("No receiver band covers " + frequencyRange);
        return found;
    }

    /** The band of a spectral set-up's sky frequencies */
    public static ReceiverBand getReceiverBand(@NonNull SpectralSetupParameters spectralSetupParameters) throws ReceiverNotFoundException {
        return getReceiverBand(spectralSetupParameters.getSkyFrequencyRange());
    }

    public static boolean isReceiverBandInSet(ReceiverBand receiverBand, int... numbers) {
        // A null band or an empty number list gives false.
        for (int n : numbers)
            if (receiverBand != null && receiverBand.number == n)
                return true;
        return false;
    }
}
