package jsky.coords;

/**
 * Stand-in for the WorldCoords class of the JSky astronomy library, which no package registry
 * serves: only the angular distance that the project calls.
 */
public final class WorldCoords {

    private WorldCoords() {
    }

    /**
     * @param ra1 right ascension of the first position, degrees (likewise dec1, ra2, dec2)
     * @return the great-circle distance between the two positions in arcminutes
     */
    public static double dist(double ra1, double dec1, double ra2, double dec2) {
        // Haversine formula: well conditioned for the small separations of mosaic pointings
        double phi1 = Math.toRadians(dec1);
        double phi2 = Math.toRadians(dec2);
        double sinHalfDec = Math.sin((phi2 - phi1) / 2.0);
        double sinHalfRa = Math.sin(Math.toRadians(ra2 - ra1) / 2.0);
        double h = sinHalfDec * sinHalfDec + Math.cos(phi1) * Math.cos(phi2) * sinHalfRa * sinHalfRa;
        return Math.toDegrees(2.0 * Math.asin(Math.min(1.0, Math.sqrt(h)))) * 60.0;
    }
}
