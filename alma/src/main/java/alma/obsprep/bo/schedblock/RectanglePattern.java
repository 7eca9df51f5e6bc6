package alma.obsprep.bo.schedblock;

import alma.valuetypes.Angle;

import lombok.Getter;
import lombok.Setter;

/**
 * A raster mapped on the fly: rows along the longitude, one orthogonal step apart across the
 * latitude length.
 */
@SuppressWarnings("serial")
@Setter
public class RectanglePattern extends FieldPattern {
    @Getter
    private Angle latitudeLength = Angle.createAngle();
    private Angle orthogonalStep = Angle.createAngle();

    public RectanglePattern() {
        super(TYPE_RECTANGLE);
    }

    /** @return the rows that cover the latitude length, both edges included; one without a step */
    public int getRowCount() {
        double step = orthogonalStep.getContentInUnits(Angle.UNIT_ARCSEC);
        // The 1e-9 stops an exact multiple gaining a row through rounding. 60 arcsec at a 20
        // arcsec step gives 3 + 1 = 4 rows, while 61 arcsec gives 5.
        return step <= 0 ? 1 : (int) Math.ceil(latitudeLength.getContentInUnits(Angle.UNIT_ARCSEC) / step - 1e-9) + 1;
    }
}
