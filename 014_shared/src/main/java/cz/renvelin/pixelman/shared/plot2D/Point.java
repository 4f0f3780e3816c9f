package cz.renvelin.pixelman.shared.plot2D;

/**
 * Point of a plot in data units.
 */
public class Point {
    /**
     * Public and mutable; the constructor does no checks, so NaN or infinite values are kept.
     */
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
