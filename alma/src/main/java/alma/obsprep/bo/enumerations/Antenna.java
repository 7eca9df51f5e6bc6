package alma.obsprep.bo.enumerations;

import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;

import lombok.NonNull;

/**
 * The antenna types of the observatory, by dish diameter in metres.
 */
public enum Antenna {
    ANTENNA_12M(12.0), ANTENNA_7M(7.0);

    private final double diameter;

    Antenna(double diameter) {
        this.diameter = diameter;
    }

    /** @return the dish diameter in metres */
    public double getDiameter() {
        return diameter;
    }

    /**
     * @return the main (primary) beam width, FWHM = 1.13 lambda / D (observatory Technical
     * Handbook): about 58 arcsec for a 12 m dish at 100 GHz
     */
    public Angle getBeamSize(@NonNull Frequency frequency) {
        // Wavelength in metres over diameter in metres gives radians. For a 12 m dish at 100 GHz:
        // 1.13 × 0.0030 m / 12 m ≈ 2.8e-4 rad, about 58 arcsec.
        return Angle.createAngle(1.13 * frequency.getWavelengthM() / diameter, Angle.UNIT_RAD);
    }
}
