package alma.obsprep.util.astro;

import java.io.Serializable;

import lombok.Value;

/**
 * A position on the sky in degrees: x the longitude (right ascension), y the latitude (declination).
 * Equal positions are equal points.
 */
@Value
public class SkyPoint implements Serializable {
    double x;
    double y;
}
