package alma.obsprep.ot.editors.spatialvisual;

import alma.obsprep.bo.enumerations.Antenna;
import alma.obsprep.bo.obsproject.Rectangle;
import alma.obsprep.bo.schedblock.PointingPattern;
import alma.valuetypes.Angle;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.UserAngle;

import lombok.NonNull;

/**
 * The pointings that cover a rectangle: a hexagonal grid of the rectangle's spacing, in rows along
 * its long side, rows sqrt(3)/2 spacings apart and every other row shifted by half a spacing. The
 * grid spans at least the rectangle, is centred on it and turned with it.
 */
public class RectangleMosaic {

    private final Rectangle rectangle;
    /** The antenna a spacing in fractions of the main beam is taken for. */
    private final Antenna antenna;

    public RectangleMosaic(@NonNull Rectangle rectangle, @NonNull Antenna antenna) {
        this.rectangle = rectangle;
        this.antenna = antenna;
    }

    /**
     * @param fieldCentre the absolute position the pointings are offsets from
     * @throws IllegalArgumentException when the spacing is not positive
     */
    public PointingPattern getPointingPattern(@NonNull SkyCoordinates fieldCentre) {
        // The spacing may be given in fractions of the beam, so antenna and frequency are set
        // before it is read in arcseconds.
        UserAngle spacing = UserAngle.createUserAngle(rectangle.getSpacing());
        spacing.setAntenna(antenna);
        if (rectangle.getReferenceFrequency() != null) {
            spacing.setObservingFrequency(rectangle.getReferenceFrequency());
        }
        double step = spacing.getContentInUnits(Angle.UNIT_ARCSEC);
        // Written as !(step > 0) so that a NaN spacing is rejected as well as zero and negative
        // ones.
        if (!(step > 0)) {
            throw new IllegalArgumentException("The spacing of a rectangle's pointings must be positive, not " + step + " arcsec");
        }
        // Rows of a hexagonal grid are closer than the spacing: a 10 arcsec spacing puts rows 8.66
        // arcsec apart.
        double rowStep = step * Math.sqrt(3.0) / 2.0;
        // the tolerance keeps a side of a whole number of steps from getting an extra column or row
        int columns = (int) Math.ceil(rectangle.getLongitudeLength().getContentInUnits(Angle.UNIT_ARCSEC) / step - 1e-9) + 1;
        // Example: a 60 arcsec longitude side at 10 arcsec gives 7 columns, and a 30 arcsec
        // latitude side at 8.66 arcsec gives 5 rows.
        int rows = (int) Math.ceil(rectangle.getLatitudeLength().getContentInUnits(Angle.UNIT_ARCSEC) / rowStep - 1e-9) + 1;
        double angle = rectangle.getRotationAngle().getContentInUnits(Angle.UNIT_RAD);
        double centreX = 0;
        double centreY = 0;
        // Without a centre, the grid is centred on the field centre itself.
        if (rectangle.getCentre() != null) {
            SkyCoordinates centre = rectangle.getCentre().getOffsetCoordinates(fieldCentre);
            centreX = centre.getLongitude().getContentInUnits(Angle.UNIT_ARCSEC);
            centreY = centre.getLatitude().getContentInUnits(Angle.UNIT_ARCSEC);
        }
        PointingPattern pattern = new PointingPattern();
        for (int row = 0; row < rows; row++) {
            // a shifted row has one pointing less, between those of its neighbours
            double shift = row % 2 == 1 && columns > 1 ? 0.5 : 0.0;
            // Offsets are centred on zero, so 5 rows sit at -2 to +2 row steps.
            double v = (row - (rows - 1) / 2.0) * rowStep;
            // A shifted row stops at columns - 1, so 7 columns give 6 pointings in that row.
            for (int column = 0; column < columns - 2 * shift; column++) {
                double u = (column + shift - (columns - 1) / 2.0) * step;
                SkyCoordinates offset = SkyCoordinates.createOffsetCoordinates();
                // The grid point (u, v) is turned by the rotation angle and then moved to the
                // rectangle's centre.
                offset.setCoordinates(Latitude.createLatitude(centreY + u * Math.sin(angle) + v * Math.cos(angle), Angle.UNIT_ARCSEC),
                        Longitude.createLongitude(centreX + u * Math.cos(angle) - v * Math.sin(angle), Angle.UNIT_ARCSEC));
                pattern.addPhaseCenterCoordinates(offset);
            }
        }
        return pattern;
    }
}
