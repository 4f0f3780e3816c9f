/*
 * Holds one plotted series: its points, drawing style, colour, width, visibility and the cached
 * minimum and maximum of x and y. The constructors fill data either from paired x and y arrays or
 * from a start value and a step, computing the extremes as they go. UpdateX and UpdateY recompute
 * those extremes after data has been changed directly. A line with no points keeps the sentinel
 * extremes, so min stays above max.
 */
package cz.renvelin.pixelman.shared.plot2D;

import java.awt.Color;
import java.util.ArrayList;

public class PlotLine {

    /**
     * Min starts at 1e300 and max at -1e300, so the first value compared replaces both.
     */
    public static final double INVALID_MINVAL = 1e300;
    public static final double INVALID_MAXVAL = -1e300;
    public static final int TYPE_POINT = 0; //DRAW MARK only
    public static final int TYPE_HISTOGRAM = 1; //DRAW HISTOGRAM withOUT last value
    public static final int TYPE_HISTOGRAM_AUTO = 2; //DRAW HISTOGRAM with last value
    public static final int TYPE_LINE = 3; //draw Line
    public static final int TYPE_LINEPOINTS = 4; //draw Line + MARK
    public ArrayList<Point> data = new ArrayList<Point>();
    public ArrayList<Integer> markPoints = new ArrayList<Integer>();
    public String lineName = "";
    public Point minVal = new Point(INVALID_MINVAL, INVALID_MINVAL);
    public Point maxVal = new Point(INVALID_MAXVAL, INVALID_MAXVAL);
    public int drawStyle = TYPE_LINE;
    public int width = 2;
    public Color color = Color.BLACK;
    public boolean isVisible = true;
    public boolean markPointsVisible = true;

    public PlotLine() {

    }

    /**
     * Reads n elements from each array, so both arrays need at least n entries. A null oY leaves
     * every y at 0 and the y extremes at their sentinels.
     */
    public <E extends Number, U extends Number> PlotLine(E[] oX, int n, U[] oY) {
        // With n of zero the line has no points and all extremes stay at the sentinels.
        if (n == 0) {
            return;
        }

        data.ensureCapacity(n);

        double x1 = 0;
        double y1 = 0;
        for (int i = 0; i < n; i++) {
            x1 = oX[i].doubleValue();
            // y starts at 0 and is filled by the second loop.
            data.add(new Point(x1, 0));
            if (x1 > maxVal.x) {
                maxVal.x = x1;
            }
            if (x1 < minVal.x) {
                minVal.x = x1;
            }
        }

        if (oY != null) {
            for (int i = 0; i < n; i++) {
                y1 = oY[i].doubleValue();
                data.get(i).y = y1;

                if (y1 > maxVal.y) {
                    maxVal.y = y1;
                }
                if (y1 < minVal.y) {
                    minVal.y = y1;
                }

            }
        }
    }

    /**
     * Same as the generic constructor, but reads primitive arrays directly.
     */
    public PlotLine(double[] x, int n, double[] y) {
        if (n == 0) {
            return;
        }

        data.ensureCapacity(n);

        double x1 = 0;
        double y1 = 0;
        for (int i = 0; i < n; i++) {
            x1 = x[i];
            data.add(new Point(x1, 0));
            if (x1 > maxVal.x) {
                maxVal.x = x1;
            }
            if (x1 < minVal.x) {
                minVal.x = x1;
            }
        }

        if (y != null) {
            for (int i = 0; i < n; i++) {
                y1 = y[i];
                data.get(i).y = y1;

                if (y1 > maxVal.y) {
                    maxVal.y = y1;
                }
                if (y1 < minVal.y) {
                    minVal.y = y1;
                }
            }
        }

    }

    /**
     * Point i gets x plus i times dX. For example, x=1, dX=0.5 and n=4 give x values 1, 1.5, 2 and
     * 2.5, while maxVal.x is set to 1+0.5*4=3. A dX of zero takes the else branch, so min and max
     * are both x. The type parameter E is not used.
     */
    public <E extends Number, U extends Number> PlotLine(double x, double dX, int n, U[] oY) {

        data.ensureCapacity(n);
        if (n != 0) {
            if (dX > 0) {
                minVal.x = x;
                maxVal.x = x + dX * n;
            } else {
                minVal.x = x + dX * n;
                maxVal.x = x;
            }
        }
        double x1 = x;

        for (int i = 0; i < n; i++) {
            data.add(new Point(x1, 0));
            // x is built up by repeated addition, so a step that is not exact in binary, such as
            // 0.1, builds up rounding error over many points.
            x1 += dX;
        }

        if (oY != null) {
            double y1 = 0;
            for (int i = 0; i < n; i++) {
                y1 = oY[i].doubleValue();
                data.get(i).y = y1;

                if (y1 > maxVal.y) {
                    maxVal.y = y1;
                }
                if (y1 < minVal.y) {
                    minVal.y = y1;
                }

            }
        }
    }

    /**
     * Same as the generic step-based constructor, but with a primitive y array; the x range is set
     * the same way.
     */
    public PlotLine(double x, double dX, int n, double[] y) {

        data.ensureCapacity(n);
        if (n != 0) {
            if (dX > 0) {
                minVal.x = x;
                maxVal.x = x + dX * n;
            } else {
                minVal.x = x + dX * n;
                maxVal.x = x;
            }
        }
        double x1 = x;

        for (int i = 0; i < n; i++) {
            data.add(new Point(x1, 0));
            x1 += dX;
        }

        if (y != null) {
            double y1 = 0;
            for (int i = 0; i < n; i++) {
                y1 = y[i];
                data.get(i).y = y1;

                if (y1 > maxVal.y) {
                    maxVal.y = y1;
                }
                if (y1 < minVal.y) {
                    minVal.y = y1;
                }

            }
        }

    }

    /**
     * Scans every point, so the cost is linear in data size. On empty data min and max return to
     * the sentinels.
     */
    public void UpdateX() {
        double minX = INVALID_MINVAL;
        double maxX = INVALID_MAXVAL;

        for (int i = 0; i < data.size(); i++) {
            if (minX > data.get(i).x) {
                minX = data.get(i).x;
            }
            if (maxX < data.get(i).x) {
                maxX = data.get(i).x;
            }
        }
        minVal.x = minX;
        maxVal.x = maxX;

    }

    /**
     * Same as UpdateX, applied to y.
     */
    public void UpdateY() {
        double minY = INVALID_MINVAL;
        double maxY = INVALID_MAXVAL;

        for (int i = 0; i < data.size(); i++) {
            if (minY > data.get(i).y) {
                minY = data.get(i).y;
            }
            if (maxY < data.get(i).y) {
                maxY = data.get(i).y;
            }
        }
        minVal.y = minY;
        maxVal.y = maxY;
    }

    public void setLineName(String name) {
        lineName = name;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean getLineVisible() {
        return isVisible;
    }

    /**
     * Package-private, so only classes in the plot2D package can change the mark points.
     */
    void clearMarkPoints() {
        markPoints.clear();
    }

    void addMarkPoint(int x) {
        markPoints.add(x);
    }

}
