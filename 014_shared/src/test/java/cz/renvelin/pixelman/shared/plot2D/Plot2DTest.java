/*
 * Draws Plot2D into an off-screen image and checks where lines and histogram bins land, that a
 * mouse drag sets the X range and is reported through the callback, and that turning auto repaint
 * back on queues a repaint. The helpers find the rows a colour occupies in one column. Each check
 * is therefore a pixel position worked out from the plot rectangle and the set ranges.
 */
package cz.renvelin.pixelman.shared.plot2D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import org.junit.Test;

public class Plot2DTest {

    private static Plot2D plot(int lineStyle) {
        Plot2D plot = new Plot2D(1);
        plot.setVisibleButtons(7, false);  // Auto X, Auto Y, Clear
        plot.setDefLineStyle(lineStyle);
        // A fixed size lets paint lay out the plot rectangle without a window or layout manager.
        plot.setSize(260, 160);
        return plot;
    }

    private static BufferedImage paint(Plot2D plot) {
        BufferedImage img = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        plot.paint(g);
        g.dispose();
        return img;
    }

    // rows of column x in the colour
    private static int[] rowsOf(BufferedImage img, int x, Color color) {
        // With no pixel of the colour the result is {Integer.MAX_VALUE, -1}, so a second element
        // of -1 means the colour is absent from the column.
        int min = Integer.MAX_VALUE, max = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            if ((img.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) {
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        return new int[] { min, max };
    }

    // the colour is drawn in column x at row (a 2 pixel line), and only there
    private static void assertLineAt(BufferedImage img, int x, int row, Color color) {
        int[] rows = rowsOf(img, x, color);
        // Allows one row on either side of the expected one. The last condition also fails when
        // the colour is absent, because min then exceeds max.
        assertTrue(rows[0] >= row - 1 && rows[1] <= row + 1 && rows[0] <= rows[1]);
    }

    @Test
    public void pointsAreScaledToThePlotAreaForTheSetRanges() {
        Plot2D plot = plot(PlotLine.TYPE_LINE);
        plot.setRangeX(0, 10);
        plot.setRangeY(0, 100);
        plot.addEmptyLine(0);
        plot.setlineColor(Color.RED, 0, 0);
        plot.addPoint(2, 25, 0, 0, false);
        plot.addPoint(8, 25, 0, 0, true);
        // points outside the range are clipped away
        plot.addEmptyLine(0);
        plot.setlineColor(Color.GREEN, 1, 0);
        plot.addPoint(20, 50, 1, 0, false);
        plot.addPoint(30, 50, 1, 0, false);

        BufferedImage img = paint(plot);
        Rect r = plot.getPlotRect();
        // Values map linearly from the range onto the plot rectangle, rounded to the nearest
        // pixel, with Y growing upwards. On an area 100 rows tall, 25 of 0..100 lies 25 rows above
        // the bottom.
        int row = r.bottom - (int) (25.0 * r.getHeight() / 100 + 0.5);
        int x0 = r.left + (int) (2.0 * r.getWidth() / 10 + 0.5);
        int x1 = r.left + (int) (8.0 * r.getWidth() / 10 + 0.5);
        assertLineAt(img, (x0 + x1) / 2, row, Color.RED);
        // Three pixels outside the end points there is no red, so the line stops at its points.
        assertEquals(-1, rowsOf(img, x0 - 3, Color.RED)[1]);
        assertEquals(-1, rowsOf(img, x1 + 3, Color.RED)[1]);
        // Both green points lie past X = 10, so no column of the area shows green.
        for (int x = r.left; x <= r.right; x++) assertEquals(-1, rowsOf(img, x, Color.GREEN)[1]);
    }

    @Test
    public void histogramAutoRangesYFromFixedZeroAndADragSetsTheXRange() {
        // as jpreview sets up its histogram
        Plot2D plot = plot(PlotLine.TYPE_HISTOGRAM_AUTO);
        plot.setRangeY(0.0, 1.0);
        // Y starts at the 0 set just above, while auto range moves its top to the largest bin
        // value.
        plot.fixAxisRanges(false, false, true, false);
        plot.setAutoRangeX(false);
        plot.setAutoRangeY(true);
        final int[] calls = { -1 };
        plot.setCallbackInterface(new Plot2DInterface() {
            public void callback(int cbMode) { calls[0] = cbMode; }
        });
        plot.setRangeX(100, 200);
        // Four bins of width 25 from X = 100, with values 1, 4, 2 and 3, fill the range 100 to 200
        // exactly.
        plot.addLine(100, 25, 4, new double[] { 1, 4, 2, 3 }, 0);

        // bin 1 (125..150) holds the maximum, 4, drawn at the top of the area
        BufferedImage img = paint(plot);
        Rect r = plot.getPlotRect();
        // With the top at 4, a bin's bar rises value / 4 of the height. The sampled columns are
        // the bin centres, such as 37.5 of the 100 units for bin 1. Blue is the colour the plot
        // uses when none is set.
        assertLineAt(img, r.left + (int) (37.5 * r.getWidth() / 100), r.top, Color.BLUE);
        // bin 0 holds 1: a quarter of the height
        int row = r.bottom - (int) (r.getHeight() / 4.0 + 0.5);
        assertLineAt(img, r.left + (int) (12.5 * r.getWidth() / 100), row, Color.BLUE);
        // the last bin (175..200) is drawn too: 3 at three quarters
        row = r.bottom - (int) (r.getHeight() * 3 / 4.0 + 0.5);
        assertLineAt(img, r.left + (int) (87.5 * r.getWidth() / 100), row, Color.BLUE);

        // dragging from x = 125 to x = 175 picks that X range
        int y = (r.top + r.bottom) / 2;
        // A quarter and three quarters of the width are X = 125 and X = 175 for the range 100 to
        // 200.
        int px0 = r.left + r.getWidth() / 4, px1 = r.left + 3 * r.getWidth() / 4;
        plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, px0, y, 1, false, MouseEvent.BUTTON1));
        plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, px1, y, 0, false, MouseEvent.BUTTON1));
        plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_RELEASED, 0, 0, px1, y, 1, false, MouseEvent.BUTTON1));
        // The release ends the drag, and the callback receives the X range mode.
        assertEquals(Plot2DInterface.CBUI_X, calls[0]);
        // The range may be off by the data width of one pixel, which is 100 units spread over the
        // area's width.
        double pixel = 100.0 / r.getWidth();
        assertEquals(125, plot.getRangeX().x, pixel);
        assertEquals(175, plot.getRangeX().y, pixel);
    }

    @Test
    public void turningAutoRepaintOnRepaintsWhatWasAddedWhileItWasOff() {
        // as the DACs dependency scan: points added with auto repaint off, on again at the end
        Plot2D plot = plot(PlotLine.TYPE_LINE);
        final List<JComponent> dirty = new ArrayList<JComponent>();
        // The recording manager catches repaint requests without a screen. It is reset in finally
        // so later tests get the default manager back.
        RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) { dirty.add(c); }
        });
        try {
            plot.setAutoRepaint(false);
            plot.addEmptyLine(0);
            // Adding a point while auto repaint is off queues no repaint of the plot; turning it
            // back on does.
            plot.addPoint(1, 1, 0, 0, true);
            assertFalse(dirty.contains(plot));
            plot.setAutoRepaint(true);
            assertTrue(dirty.contains(plot));
        } finally {
            RepaintManager.setCurrentManager(null);
        }
    }
}
