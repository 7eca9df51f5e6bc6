package alma.valuetypes;

import alma.obsprep.bo.enumerations.Antenna;

import lombok.NonNull;
import lombok.Setter;

/**
 * An angle as a user gives it, which may also be a fraction of the main beam of an antenna at an
 * observing frequency.
 */
@Setter
public class UserAngle extends Angle {
    /**
     * The same text as the arcsec unit, so such angles convert like any Angle.
     */
    public static final String USERUNIT_ARCSEC = UNIT_ARCSEC;
    public static final String USERUNIT_FRACTION_OF_MAIN_BEAM = "fraction of main beam";

    private Antenna antenna;
    private Frequency observingFrequency;

    UserAngle(double content, @NonNull String unit) {
        super(content, unit);
    }

    /** @return a copy of the angle, with its antenna and frequency when it is a user angle */
    public static UserAngle createUserAngle(@NonNull Angle angle) {
        if (angle instanceof UserAngle userAngle) {
            return (UserAngle) userAngle.deepCopy();
        }
        return new UserAngle(angle.content, angle.unit);
    }

    public static UserAngle createUserAngle(double content, @NonNull String unit, @NonNull Frequency observingFrequency) {
        UserAngle userAngle = new UserAngle(content, unit);
        userAngle.observingFrequency = observingFrequency;
        return userAngle;
    }

    @Override
    double factor(String unit) {
        if (!USERUNIT_FRACTION_OF_MAIN_BEAM.equals(unit)) {
            return super.factor(unit);
        }
        // createUserAngle from a plain Angle sets neither field and the other factory only the
        // frequency, so the setters must fill them first.
        if (antenna == null || observingFrequency == null) {
            throw new IllegalStateException("A fraction of the main beam needs an antenna and an observing frequency");
        }
        // The beam size in degrees is the factor: 0.5 of a 0.01-degree beam is 0.005 degrees,
        // shifting when antenna or frequency change.
        return antenna.getBeamSize(observingFrequency).getDegs();
    }
}
