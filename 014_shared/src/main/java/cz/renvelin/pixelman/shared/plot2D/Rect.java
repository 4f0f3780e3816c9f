/*
 * Integer rectangle stored as left, top, right and bottom edges, with width and height taken as
 * differences of those edges. grow moves each horizontal edge outward by h and each vertical edge
 * by v. It works in long arithmetic and keeps origin and size within int range before storing the
 * result.
 */
package cz.renvelin.pixelman.shared.plot2D;

public class Rect  {
    public int left;
    public int right;
    public int top;
    public int bottom;

    public Rect(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
    }
    
    public int getWidth() {
        return (right-left);
    }
    
    public int getHeight() {
        return (bottom-top);
    }

    // Computed in long and clamped to the int range to avoid overflow
    public void grow(int h, int v) {
        // Example: left=10, top=20, right=30, bottom=50 with grow(5, 2) gives x0=5, x1=35, so
        // width 30, and y0=18, y1=52, so height 34. The resulting edges are 5, 18, 35 and 52.
        long x0 = left;
        long y0 = top;
        long x1 = (long)(right - left);
        long y1 = (long)(bottom - top);
        
        x1 = x1 + x0;
        y1 = y1 + y0;
        x0 = x0 - (long)h;
        y0 = y0 - (long)v;
        x1 = x1 + (long)h;
        y1 = y1 + (long)v;
        // Negative growth larger than half the size crosses the edges. For example, left=0,
        // right=4 with h=-3 gives x0=3 and x1=1, so the width becomes -2 and right ends up left of
        // left.
        if(x1 < x0) {
            x1 = x1 - x0;
            {
                if(x1 < Integer.MIN_VALUE) {
                    x1 = Integer.MIN_VALUE;
                }
                if(x0 < Integer.MIN_VALUE) {
                    x0 = Integer.MIN_VALUE;
                }
                else if(x0 > Integer.MAX_VALUE) {
                    x0 = Integer.MAX_VALUE;
                }
            }
        } else {
            if(x0 < Integer.MIN_VALUE) {
                x0 = Integer.MIN_VALUE;
            }
            else if(x0 > Integer.MAX_VALUE) {
                x0 = Integer.MAX_VALUE;
            }
            x1 = x1 - x0;
            {
                if(x1 < Integer.MIN_VALUE) {
                    x1 = Integer.MIN_VALUE;
                }
                else if(x1 > Integer.MAX_VALUE) {
                    x1 = Integer.MAX_VALUE;
                }
            }
        }
        if(y1 < y0) {
            y1 = y1 - y0;
            {
                if(y1 < Integer.MIN_VALUE) {
                    y1 = Integer.MIN_VALUE;
                }
                if(y0 < Integer.MIN_VALUE) {
                    y0 = Integer.MIN_VALUE;
                }
                else if(y0 > Integer.MAX_VALUE) {
                    y0 = Integer.MAX_VALUE;
                }
            }
        } else {
            if(y0 < Integer.MIN_VALUE) {
                y0 = Integer.MIN_VALUE;
            }
            else if(y0 > Integer.MAX_VALUE) {
                y0 = Integer.MAX_VALUE;
            }
            y1 = y1 - y0;
            {
                if(y1 < Integer.MIN_VALUE) {
                    y1 = Integer.MIN_VALUE;
                }
                else if(y1 > Integer.MAX_VALUE) {
                    y1 = Integer.MAX_VALUE;
                }
            }
        }


        // Right and bottom are rebuilt as origin plus the clamped size.
        setBounds((int)x0, (int)y0, (int)(x0 + x1), (int)(y0 + y1));
    }

    /**
     * Reports the origin and size rather than the right and bottom edges.
     */
    public String toString() {
        return "[x=" + left + ", y=" + top + ", w=" + getWidth() + ", h=" + getHeight() + "]";
    }
    
    /**
     * Stores the edges as given without reordering them, so width or height can be negative.
     */
    private void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
