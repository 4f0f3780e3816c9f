/*
 * Draws lines kept in layers inside a framed plot area with ticked, labelled axes, below a bar
 * holding the Auto X, Auto Y and Clear controls. The public methods change lines, points and layer
 * flags under a lock on mLayers. paintComponent holds the same lock while it recomputes the auto
 * ranges, maps data to pixels and draws. Each change repaints unless auto repaint is off. A mouse
 * drag inside the plot area sets a new range for one axis, switches that axis's auto range off and
 * reports to the callback, which runs outside the lock.
 */
package cz.renvelin.pixelman.shared.plot2D;

import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Plot of lines in layers, with axes and a bar of controls above the plot.
 * Dragging over the plot sets the X range (with Shift: the Y range) and calls back CBUI_X
 * (CBUI_Y); the controls call back CBUI_AUTOX, CBUI_AUTOY and CBUI_CLEAR.
 */
public class Plot2D extends JPanel {

    // room for the axis labels around the plot area
    static final int MARGIN_LEFT = 60;
    static final int MARGIN_RIGHT = 15;
    static final int MARGIN_TOP = 10;
    static final int MARGIN_BOTTOM = 25;

    private static final int DRAG_MIN = 3; // pixels a drag must move
    private static final int TICKS = 5; // about this many ticks per axis
    private static final int MARK_SIZE = 4;
    /**
     * Lines added to a layer take these colours in turn, starting over after the eighth.
     */
    private static final Color[] LINE_COLORS = {
        Color.BLUE, Color.RED, new Color(0, 128, 0), Color.MAGENTA, new Color(255, 128, 0),
        new Color(0, 128, 128), new Color(128, 0, 128), Color.BLACK
    };

    private final ArrayList<PlotLayer> mLayers = new ArrayList<PlotLayer>();
    /**
     * The ranges shown; with auto range on, they are recomputed from the visible lines at each
     * paint.
     */
    private double mMinX = 0, mMaxX = 1, mMinY = 0, mMaxY = 1;
    private boolean mAutoRangeX = true, mAutoRangeY = true;
    /**
     * Bounds that auto range leaves at their last value.
     */
    private boolean mFixMinX, mFixMaxX, mFixMinY, mFixMaxY;
    private boolean mAutoRepaint = true;
    private int mDefLineStyle = PlotLine.TYPE_LINE;
    private Plot2DInterface mCallback;
    private ExponentialFormat mFormat = new ExponentialFormat(3, 2);

    /**
     * Pixel ends of the current drag, drawn as a dashed band while mDragging is set.
     */
    private int mDragStartX, mDragStartY, mDragEndX, mDragEndY;
    private boolean mDragging, mDragAlongY;

    private JPanel mButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    private JCheckBox mChbAutoX = new JCheckBox("Auto X", true);
    private JCheckBox mChbAutoY = new JCheckBox("Auto Y", true);
    private JButton mBtnClear = new JButton("Clear");
    /**
     * The order here is the bit order of the setVisibleButtons mask.
     */
    private AbstractButton[] mButtonsList = { mChbAutoX, mChbAutoY, mBtnClear };

    /**
     * Only layer 0 is shown at first; setLayerVisible shows others.
     */
    public Plot2D(int layerCount) {
        super(new BorderLayout());
        for (int i = 0; i < layerCount; i++) {
            PlotLayer layer = new PlotLayer();
            layer.visible = (i == 0);
            mLayers.add(layer);
        }
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(200, 120));

        mButtons.setOpaque(false);
        // The controls are transparent, so the white plot background shows through them.
        for (AbstractButton button : mButtonsList) {
            button.setOpaque(false);
            button.setFocusable(false);
            mButtons.add(button);
        }
        add(mButtons, BorderLayout.NORTH);

        mChbAutoX.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAutoRangeX(mChbAutoX.isSelected());
                callback(Plot2DInterface.CBUI_AUTOX);
            }
        });
        mChbAutoY.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAutoRangeY(mChbAutoY.isSelected());
                callback(Plot2DInterface.CBUI_AUTOY);
            }
        });
        mBtnClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearAllLayers();
                callback(Plot2DInterface.CBUI_CLEAR);
            }
        });

        MouseHandler handler = new MouseHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
    }

    // ----------------------- ranges ---------------------------------

    /**
     * Shows x from min to max; turns the auto X range off.
     */
    public void setRangeX(double min, double max) {
        mMinX = min;
        mMaxX = max;
        setAutoRangeX(false);
    }

    /**
     * Shows y from min to max; turns the auto Y range off.
     */
    public void setRangeY(double min, double max) {
        mMinY = min;
        mMaxY = max;
        setAutoRangeY(false);
    }

    /**
     * The X range shown: x = min, y = max.
     */
    public Point getRangeX() {
        synchronized (mLayers) {
            updateRanges();
            return new Point(mMinX, mMaxX);
        }
    }

    /**
     * With auto range on, the range follows the visible lines, except for the bounds fixed here,
     * which keep their last set value.
     */
    public void fixAxisRanges(boolean minX, boolean maxX, boolean minY, boolean maxY) {
        mFixMinX = minX;
        mFixMaxX = maxX;
        mFixMinY = minY;
        mFixMaxY = maxY;
        autoRepaint();
    }

    public void setAutoRangeX(boolean auto) {
        mAutoRangeX = auto;
        // setSelected does not fire the box's action listener, so no callback comes from here.
        mChbAutoX.setSelected(auto);
        autoRepaint();
    }

    public void setAutoRangeY(boolean auto) {
        mAutoRangeY = auto;
        mChbAutoY.setSelected(auto);
        autoRepaint();
    }

    // ----------------------- layers and lines -----------------------

    /**
     * @param layer a layer index or -2 for every layer
     */
    public void setLayerVisible(boolean visible, int layer) {
        synchronized (mLayers) {
            for (int i = 0; i < mLayers.size(); i++) {
                // Example: layer -2 matches every index and layer 1 only the second layer; an
                // index out of range changes nothing.
                if ((layer == -2) || (layer == i)) {
                    mLayers.get(i).visible = visible;
                }
            }
        }
        autoRepaint();
    }

    public void clearAllLayers() {
        synchronized (mLayers) {
            for (PlotLayer layer : mLayers) {
                layer.clear();
            }
        }
        autoRepaint();
    }

    /**
     * Style (PlotLine.TYPE_*) of the lines added from now on.
     */
    public void setDefLineStyle(int style) {
        mDefLineStyle = style;
    }

    /**
     * Adds the line of n values y from x0 in steps of dX.
     */
    public void addLine(double x0, double dX, int n, double[] y, int layer) {
        addLine(new PlotLine(x0, dX, n, y), layer);
    }

    public void addEmptyLine(int layer) {
        addLine(new PlotLine(), layer);
    }

    public int getLineCount(int layer) {
        synchronized (mLayers) {
            PlotLayer l = getLayer(layer);
            return l != null ? l.lines.size() : 0;
        }
    }

    public void setlineColor(Color color, int line, int layer) {
        synchronized (mLayers) {
            PlotLine l = getLine(line, layer);
            if (l != null) {
                l.color = color;
            }
        }
        autoRepaint();
    }

    /**
     * Appends the point to the line.
     * @param repaint repaint now (if auto repaint is on)
     */
    public void addPoint(double x, double y, int line, int layer, boolean repaint) {
        synchronized (mLayers) {
            PlotLine l = getLine(line, layer);
            // An unknown line or layer index is ignored without an error.
            if (l == null) {
                return;
            }
            l.data.add(new Point(x, y));
            // The line's bounds grow with each point, so updateRanges needs no pass over the data.
            l.minVal.x = Math.min(l.minVal.x, x);
            l.maxVal.x = Math.max(l.maxVal.x, x);
            l.minVal.y = Math.min(l.minVal.y, y);
            l.maxVal.y = Math.max(l.maxVal.y, y);
        }
        // Passing false lets many points be added with a single repaint at the end.
        if (repaint) {
            autoRepaint();
        }
    }

    /**
     * Sets y of the line's point at x; adds the point if the line has none there.
     */
    public void replacePoint(double x, double y, int line, int layer) {
        synchronized (mLayers) {
            PlotLine l = getLine(line, layer);
            if (l == null) {
                return;
            }
            Point found = null;
            for (Point p : l.data) {
                // Exact double equality: only a point with the very same x is replaced, and only
                // the first one found.
                if (p.x == x) {
                    found = p;
                    break;
                }
            }
            if (found == null) {
                l.data.add(new Point(x, y));
                l.UpdateX();
            } else {
                found.y = y;
            }
            l.UpdateY();
        }
        autoRepaint();
    }

    // ----------------------- control --------------------------------

    /**
     * When off, changes are not repainted until it is turned on again.
     */
    public void setAutoRepaint(boolean autoRepaint) {
        mAutoRepaint = autoRepaint;
        // Turning it back on repaints at once, showing the changes made while it was off.
        autoRepaint();
    }

    /**
     * Shows or hides the controls of mask (bits: 1 Auto X, 2 Auto Y, 4 Clear).
     */
    public void setVisibleButtons(int mask, boolean visible) {
        boolean any = false;
        for (int i = 0; i < mButtonsList.length; i++) {
            // Bit i stands for mButtonsList[i]; buttons outside the mask keep their visibility.
            if ((mask & (1 << i)) != 0) {
                mButtonsList[i].setVisible(visible);
            }
            any |= mButtonsList[i].isVisible();
        }
        // With every control hidden, the bar is hidden too, and getPlotRect then starts the plot
        // area at the top.
        mButtons.setVisible(any);
        revalidate();
        repaint();
    }

    public void setCallbackInterface(Plot2DInterface callback) {
        mCallback = callback;
    }

    // ----------------------- internal -------------------------------

    private void addLine(PlotLine line, int layer) {
        synchronized (mLayers) {
            PlotLayer l = getLayer(layer);
            if (l == null) {
                return;
            }
            // A line's style and colour are set here when it joins a layer.
            line.drawStyle = mDefLineStyle;
            // The colour counter is kept per layer: the first line of each layer is blue, and the
            // ninth is blue again.
            line.color = LINE_COLORS[l.clrIdx++ % LINE_COLORS.length];
            l.lines.add(line);
        }
        autoRepaint();
    }

    private PlotLayer getLayer(int layer) {
        // Returns null for any index outside the list; callers treat that as a no-op.
        return (layer >= 0) && (layer < mLayers.size()) ? mLayers.get(layer) : null;
    }

    private PlotLine getLine(int line, int layer) {
        PlotLayer l = getLayer(layer);
        return (l != null) && (line >= 0) && (line < l.lines.size()) ? l.lines.get(line) : null;
    }

    private void autoRepaint() {
        if (mAutoRepaint) {
            repaint();
        }
    }

    private void callback(int cbMode) {
        if (mCallback != null) {
            mCallback.callback(cbMode);
        }
    }

    // the auto ranges from the visible lines; call with mLayers locked
    private void updateRanges() {
        // The starting values come from PlotLine's invalid bounds, and the auto range is applied
        // only when the gathered minimum is not above the maximum.
        double minX = PlotLine.INVALID_MINVAL, maxX = PlotLine.INVALID_MAXVAL;
        double minY = PlotLine.INVALID_MINVAL, maxY = PlotLine.INVALID_MAXVAL;
        for (PlotLayer layer : mLayers) {
            if (!layer.visible) {
                continue;
            }
            for (PlotLine line : layer.lines) {
                // Hidden and empty lines do not widen the range.
                if (!line.isVisible || line.data.isEmpty()) {
                    continue;
                }
                minX = Math.min(minX, line.minVal.x);
                maxX = Math.max(maxX, line.maxVal.x);
                minY = Math.min(minY, line.minVal.y);
                maxY = Math.max(maxY, line.maxVal.y);
            }
        }
        if (mAutoRangeX && (minX <= maxX)) {
            if (!mFixMinX) mMinX = minX;
            if (!mFixMaxX) mMaxX = maxX;
        }
        if (mAutoRangeY && (minY <= maxY)) {
            if (!mFixMinY) mMinY = minY;
            if (!mFixMaxY) mMaxY = maxY;
        }
        // an empty range is widened so that the plot still has a scale
        if (!(mMaxX > mMinX)) mMaxX = mMinX + 1;
        // Example: a single point at (3, 5) gives the ranges 3..4 and 5..6.
        if (!(mMaxY > mMinY)) mMaxY = mMinY + 1;
    }

    /**
     * The plot area: below the controls, inside the margins for the axis labels.
     */
    Rect getPlotRect() {
        int top = mButtons.isVisible() ? mButtons.getHeight() : 0;
        // The last two values are kept at least one pixel past the first two, so even a tiny panel
        // gets an area of positive size.
        return new Rect(MARGIN_LEFT, top + MARGIN_TOP, Math.max(getWidth() - MARGIN_RIGHT, MARGIN_LEFT + 1),
                Math.max(getHeight() - MARGIN_BOTTOM, top + MARGIN_TOP + 1));
    }

    // data units per pixel, as PlotObject takes them
    private Point getCoefs(Rect rect) {
        // Example: X 0..100 over an area 200 pixels wide gives 0.5 data units per pixel.
        return new Point((mMaxX - mMinX) / rect.getWidth(), (mMaxY - mMinY) / rect.getHeight());
    }

    // the mapping of PlotObject.X2NX and Y2NY, kept within a drawable range
    private static int toPixel(double v) {
        // Clamping to plus or minus 1e6 keeps far-off points from overflowing the int sums in x2nx
        // and y2ny.
        return (int) Math.max(Math.min(v, 1e6), -1e6);
    }

    private int x2nx(double x, Rect rect, Point coefs) {
        // Adding 0.5 rounds to the nearest pixel; with the getCoefs example, x = 50 gives 100.5
        // and lands at rect.left + 100.
        return rect.left + toPixel((x - mMinX) / coefs.x + 0.5);
    }

    private int y2ny(double y, Rect rect, Point coefs) {
        // Measured up from the bottom edge, so a larger y is drawn higher.
        return rect.bottom - toPixel((y - mMinY) / coefs.y + 0.5);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Drawing on a copy keeps the stroke, colour and clip changes away from the Graphics that
        // Swing passed in.
        Graphics2D g = (Graphics2D) graphics.create();
        Rect rect = getPlotRect();

        synchronized (mLayers) {
            // The ranges, the scale and the drawing all use one locked state, so a line added from
            // another thread cannot change the ranges part way through.
            updateRanges();
            Point coefs = getCoefs(rect);
            drawAxes(g, rect, coefs);

            Graphics2D gc = (Graphics2D) g.create();
            // The extra pixel keeps the right and bottom borders inside the clip, and lines that
            // run outside the frame are not drawn over the axis labels.
            gc.clipRect(rect.left, rect.top, rect.getWidth() + 1, rect.getHeight() + 1);
            for (PlotLayer layer : mLayers) {
                if (!layer.visible) {
                    continue;
                }
                for (PlotLine line : layer.lines) {
                    if (line.isVisible) {
                        drawLine(gc, line, rect, coefs);
                    }
                }
                // A layer's plot objects are drawn after its lines, so they stay on top of them.
                for (PlotObject object : layer.objects) {
                    object.draw(gc, rect, coefs, mMinX, mMinY);
                }
            }
            if (mDragging) {
                gc.setColor(Color.GRAY);
                gc.setStroke(PlotObject.DASHED_STROKE);
                if (mDragAlongY) {
                    gc.drawRect(rect.left, Math.min(mDragStartY, mDragEndY), rect.getWidth(), Math.abs(mDragEndY - mDragStartY));
                } else {
                    gc.drawRect(Math.min(mDragStartX, mDragEndX), rect.top, Math.abs(mDragEndX - mDragStartX), rect.getHeight());
                }
            }
            gc.dispose();
        }
        g.dispose();
    }

    private void drawAxes(Graphics2D g, Rect rect, Point coefs) {
        g.setColor(Color.BLACK);
        g.drawRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
        FontMetrics fm = g.getFontMetrics();

        double step = tickStep(mMaxX - mMinX);
        // The first tick is the smallest multiple of step that is not below the minimum; example:
        // a minimum of 13 with step 20 gives 20.
        double first = Math.ceil(mMinX / step) * step;
        // At most 2 * TICKS + 2 ticks are tried; the 1e-9 margin keeps a tick that sits on the
        // maximum despite rounding.
        for (int i = 0; i <= 2 * TICKS + 1; i++) {
            double v = first + i * step;
            if (v > mMaxX + step * 1e-9) {
                break;
            }
            int x = x2nx(v, rect, coefs);
            g.drawLine(x, rect.bottom, x, rect.bottom + 3);
            // A value within rounding error of zero is printed as 0, not as a tiny number.
            String text = mFormat.format(Math.abs(v) < step * 1e-9 ? 0 : v);
            g.drawString(text, x - fm.stringWidth(text) / 2, rect.bottom + 4 + fm.getAscent());
        }
        step = tickStep(mMaxY - mMinY);
        first = Math.ceil(mMinY / step) * step;
        for (int i = 0; i <= 2 * TICKS + 1; i++) {
            double v = first + i * step;
            if (v > mMaxY + step * 1e-9) {
                break;
            }
            int y = y2ny(v, rect, coefs);
            g.drawLine(rect.left - 3, y, rect.left, y);
            String text = mFormat.format(Math.abs(v) < step * 1e-9 ? 0 : v);
            // The label is centred vertically on its tick by half the font ascent.
            g.drawString(text, rect.left - 5 - fm.stringWidth(text), y + fm.getAscent() / 2);
        }
    }

    // 1, 2 or 5 times a power of ten, giving about TICKS ticks over range
    private static double tickStep(double range) {
        // Example: range 100 gives 100 / 5 = 20, power 10 and ratio 2, so the step is 20 with
        // ticks at 0, 20, ... 100; range 7 gives ratio 1.4 and a step of 1.
        double step = Math.pow(10, Math.floor(Math.log10(range / TICKS)));
        double n = range / TICKS / step;
        return n < 1.5 ? step : n < 3.5 ? 2 * step : n < 7.5 ? 5 * step : 10 * step;
    }

    private void drawLine(Graphics2D g, PlotLine line, Rect rect, Point coefs) {
        int n = line.data.size();
        if (n == 0) {
            return;
        }
        g.setColor(line.color);
        g.setStroke(new BasicStroke(line.width));

        int[] xs = new int[n];
        int[] ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = x2nx(line.data.get(i).x, rect, coefs);
            ys[i] = y2ny(line.data.get(i).y, rect, coefs);
        }

        switch (line.drawStyle) {
            case PlotLine.TYPE_HISTOGRAM:
            case PlotLine.TYPE_HISTOGRAM_AUTO: {
                // value i is drawn from x[i] to x[i+1]; the last one (AUTO only) as wide as the one before
                int bins = line.drawStyle == PlotLine.TYPE_HISTOGRAM_AUTO ? n : n - 1;
                int[] hx = new int[2 * bins];
                int[] hy = new int[2 * bins];
                // Example: xs 10, 20, 30 give the steps 10..20 and 20..30; with AUTO a third step,
                // 30..40, copies the width of the one before.
                for (int i = 0; i < bins; i++) {
                    // A single point with AUTO has no width to copy and gets a zero-width step.
                    int right = i + 1 < n ? xs[i + 1] : (n > 1 ? 2 * xs[i] - xs[i - 1] : xs[i]);
                    hx[2 * i] = xs[i];
                    hx[2 * i + 1] = right;
                    hy[2 * i] = ys[i];
                    hy[2 * i + 1] = ys[i];
                }
                // Each step is a pair of points at one height, so the polyline joins the steps
                // with vertical risers.
                g.drawPolyline(hx, hy, 2 * bins);
                break;
            }
            case PlotLine.TYPE_POINT:
                drawMarks(g, xs, ys, n);
                break;
            case PlotLine.TYPE_LINEPOINTS:
                g.drawPolyline(xs, ys, n);
                drawMarks(g, xs, ys, n);
                break;
            // TYPE_LINE and any other style not listed draw plain joined lines.
            default:
                g.drawPolyline(xs, ys, n);
        }
    }

    private static void drawMarks(Graphics2D g, int[] xs, int[] ys, int n) {
        for (int i = 0; i < n; i++) {
            // Each mark is a square of MARK_SIZE pixels centred on its point.
            g.fillRect(xs[i] - MARK_SIZE / 2, ys[i] - MARK_SIZE / 2, MARK_SIZE, MARK_SIZE);
        }
    }

    // ----------------------- mouse ----------------------------------

    private class MouseHandler extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            Rect rect = getPlotRect();
            // Only a left-button press inside the plot area starts a drag; presses on the controls
            // or on the axis labels are ignored.
            if ((e.getButton() != MouseEvent.BUTTON1) || (e.getX() < rect.left) || (e.getX() > rect.right)
                    || (e.getY() < rect.top) || (e.getY() > rect.bottom)) {
                return;
            }
            mDragging = true;
            // Shift at the press, not at the release, decides which axis the drag sets.
            mDragAlongY = e.isShiftDown();
            mDragStartX = mDragEndX = e.getX();
            mDragStartY = mDragEndY = e.getY();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!mDragging) {
                return;
            }
            mDragEndX = e.getX();
            mDragEndY = e.getY();
            repaint();
        }

        /**
         * The dragged pixels become the new range of their axis.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            if (!mDragging) {
                return;
            }
            mDragging = false;
            mDragEndX = e.getX();
            mDragEndY = e.getY();
            Rect rect = getPlotRect();
            int cbMode;
            synchronized (mLayers) {
                // The ranges are updated first, so the pixels are converted with the same scale
                // the user saw on screen.
                updateRanges();
                Point coefs = getCoefs(rect);
                if (mDragAlongY) {
                    // A drag shorter than DRAG_MIN pixels counts as a click: the band is cleared
                    // and the range is kept.
                    if (Math.abs(mDragEndY - mDragStartY) < DRAG_MIN) {
                        repaint();
                        return;
                    }
                    // The band's lower screen edge gives the smaller y; example: Y 0..10 over 100
                    // pixels and a band from 20 to 70 pixels above the bottom gives 2..7.
                    double y0 = mMinY + (rect.bottom - Math.max(mDragStartY, mDragEndY)) * coefs.y;
                    double y1 = mMinY + (rect.bottom - Math.min(mDragStartY, mDragEndY)) * coefs.y;
                    mMinY = y0;
                    mMaxY = y1;
                    cbMode = Plot2DInterface.CBUI_Y;
                } else {
                    if (Math.abs(mDragEndX - mDragStartX) < DRAG_MIN) {
                        repaint();
                        return;
                    }
                    // Example: X 0..100 over 200 pixels and a drag from 40 to 140 pixels right of
                    // rect.left gives 20..70.
                    double x0 = mMinX + (Math.min(mDragStartX, mDragEndX) - rect.left) * coefs.x;
                    double x1 = mMinX + (Math.max(mDragStartX, mDragEndX) - rect.left) * coefs.x;
                    mMinX = x0;
                    mMaxX = x1;
                    cbMode = Plot2DInterface.CBUI_X;
                }
            }
            // Auto range is switched off after the lock is released, so the next paint keeps the
            // dragged range, and the Auto box is unticked.
            if (cbMode == Plot2DInterface.CBUI_Y) {
                setAutoRangeY(false);
            } else {
                setAutoRangeX(false);
            }
            repaint();
            // The callback runs last, after the new range is set and while no lock is held.
            callback(cbMode);
        }
    }
}
