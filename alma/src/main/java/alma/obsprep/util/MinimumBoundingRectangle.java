/*
 * Finds the least-area rectangle around a set of sky offsets. Each offset becomes an (x, y) point
 * in arcsec, convexHull reduces the points to a counter-clockwise hull, and the main loop projects
 * the hull onto each edge's direction and its normal to get one candidate rectangle per edge. It
 * keeps the smallest candidate in a BoundedRectangle with its corners, side lengths and the
 * direction of its longest side. Inputs that cannot enclose an area are rejected with one of the
 * two checked exceptions.
 */
package alma.obsprep.util;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import alma.valuetypes.Angle;
import alma.valuetypes.SkyCoordinates;

import lombok.NonNull;

/**
 * The rectangle of least area that holds a set of offset positions, found by rotating calipers:
 * one side of that rectangle lies along an edge of the points' convex hull, so each hull edge is
 * tried in turn. Positions are (longitude, latitude) offsets in arcsec.
 */
public class MinimumBoundingRectangle {

    public static class UnableToDetermineMinimumBoundingBoxException extends Exception {
        public UnableToDetermineMinimumBoundingBoxException(String message) {
            super(message);
        }
    }

    public static class PointsAreAllCollinearException extends Exception {
        public PointsAreAllCollinearException(String message) {
            super(message);
        }
    }

    public static class BoundedRectangle {
        public enum SideType { LONGEST, SHORTEST }

        public static class Side {
            private final double sideLength;

            private Side(double sideLength) {
                this.sideLength = sideLength;
            }

            /** @return the length in arcsec */
            public double getSideLength() {
                return sideLength;
            }
        }

        private final List<Point2D> corners;
        private final Side longest;
        private final Side shortest;
        private final double rotationAngle;

        private BoundedRectangle(List<Point2D> corners, double longest, double shortest, double rotationAngle) {
            this.corners = corners;
            this.longest = new Side(longest);
            this.shortest = new Side(shortest);
            this.rotationAngle = rotationAngle;
        }

        public Side getSide(@NonNull SideType type) {
            return type == SideType.LONGEST ? longest : shortest;
        }

        /** @return the angle of the longest side from the longitude axis, degrees in [0, 180) */
        public double getRotationAngle() {
            return rotationAngle;
        }

        /** @return the four corners in order round the rectangle, arcsec */
        public List<Point2D> getRectangle() {
            return corners;
        }

        @Override
        public String toString() {
            return String.format("%g x %g arcsec at %g deg, corners %s", longest.sideLength, shortest.sideLength, rotationAngle, corners);
        }
    }

    /**
     * @param offsetCoords offsets from a field centre
     * @throws UnableToDetermineMinimumBoundingBoxException for fewer than three positions
     * @throws PointsAreAllCollinearException when the positions lie on one line
     */
    public BoundedRectangle determineMinimumBoundRectangleForCoordinates(@NonNull List<SkyCoordinates> offsetCoords)
            throws UnableToDetermineMinimumBoundingBoxException, PointsAreAllCollinearException {
        // This counts positions, not distinct ones: three copies of one point pass this check and
        // are rejected by the hull check instead.
        if (offsetCoords.size() < 3) {
            throw new UnableToDetermineMinimumBoundingBoxException("A bounding rectangle needs three positions, got " + offsetCoords.size());
        }
        List<Point2D> points = new ArrayList<>();
        for (SkyCoordinates c : offsetCoords) {
            // Longitude becomes x and latitude becomes y, both used as plain flat offsets with no
            // cos(latitude) factor.
            points.add(new Point2D.Double(c.getLongitude().getContentInUnits(Angle.UNIT_ARCSEC), c.getLatitude().getContentInUnits(Angle.UNIT_ARCSEC)));
        }
        List<Point2D> hull = convexHull(points);
        if (hull.size() < 3) {
            throw new PointsAreAllCollinearException("The " + points.size() + " positions lie on one line");
        }
        BoundedRectangle best = null;
        double bestArea = Double.POSITIVE_INFINITY;
        // Edge i runs from hull point i to point i + 1, and the modulo closes the last edge back
        // to the first point.
        for (int i = 0; i < hull.size(); i++) {
            Point2D a = hull.get(i);
            Point2D b = hull.get((i + 1) % hull.size());
            double theta = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
            double ux = Math.cos(theta);
            double uy = Math.sin(theta);
            double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY;
            double minV = Double.POSITIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
            for (Point2D p : hull) {
                // Rotating by -theta gives u along the edge and v along its left normal. Only hull
                // points are projected, since the extremes of a linear projection always fall on
                // hull vertices.
                double u = p.getX() * ux + p.getY() * uy;
                double v = -p.getX() * uy + p.getY() * ux;
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
            double area = (maxU - minU) * (maxV - minV);
            // The strict comparison keeps the first edge on a tie. For a square, every edge gives
            // the same area, so the first edge is kept.
            if (area < bestArea) {
                bestArea = area;
                List<Point2D> corners = List.of(corner(minU, minV, ux, uy), corner(maxU, minV, ux, uy),
                        corner(maxU, maxV, ux, uy), corner(minU, maxV, ux, uy));
                // When the side along the edge is the longer one, or the two sides are equal, the
                // edge angle is the rotation. Otherwise the longest side lies along the normal, 90
                // degrees further on.
                boolean alongEdge = maxU - minU >= maxV - minV;
                double angle = Math.toDegrees(alongEdge ? theta : theta + Math.PI / 2.0);
                // Java's % keeps the sign of the dividend, so -30 becomes -30, then 150 after
                // adding 180, and 150 after the second %.
                best = new BoundedRectangle(corners, Math.max(maxU - minU, maxV - minV),
                        Math.min(maxU - minU, maxV - minV), ((angle % 180.0) + 180.0) % 180.0);
            }
        }
        // This is never null: the hull has at least three points, and the first edge's finite area
        // beats infinity.
        return best;
    }

    private static Point2D corner(double u, double v, double ux, double uy) {
        // This is the inverse of the projection, a rotation by +theta. With theta at 90 degrees, u
        // = 1 and v = 0 give (0, 1).
        return new Point2D.Double(u * ux - v * uy, u * uy + v * ux);
    }

    /** Andrew's monotone chain; points on a hull edge are left out, so collinear input gives two points */
    private static List<Point2D> convexHull(List<Point2D> points) {
        List<Point2D> sorted = new ArrayList<>(points);
        // The monotone chain needs the points sorted by x, then by y.
        sorted.sort(Comparator.comparingDouble(Point2D::getX).thenComparingDouble(Point2D::getY));
        List<Point2D> hull = new ArrayList<>();
        // Pass 0 builds the lower chain, and pass 1 runs over the reversed points to build the
        // upper one. start stops the pops in pass 1 from reaching into the lower chain.
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (Point2D p : sorted) {
                // A cross product of zero or less means no left turn, so the middle point is
                // dropped and the hull turns counter-clockwise.
                while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                    hull.remove(hull.size() - 1);
                }
                hull.add(p);
            }
            // The last point of each chain is the first point of the next one, so it is removed to
            // avoid a duplicate.
            hull.remove(hull.size() - 1);
            Collections.reverse(sorted);
        }
        return hull;
    }

    private static double cross(Point2D o, Point2D a, Point2D b) {
        // This is positive for a counter-clockwise turn from o through a to b. With o (0,0), a
        // (1,0) and b (1,1): 1 x 1 - 0 x 1 = 1.
        return (a.getX() - o.getX()) * (b.getY() - o.getY()) - (a.getY() - o.getY()) * (b.getX() - o.getX());
    }
}
