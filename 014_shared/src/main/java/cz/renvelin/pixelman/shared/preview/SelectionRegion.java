/*
 * Computes statistics over rectangular regions of a frame of doubles stored row-major in a
 * DoubleBuffer, optionally skipping pixels whose mask byte is zero. init must run first: it stores
 * the frame and installs a whole-frame default selection, so index 0 exists afterwards. Each
 * Selection carries its own histogram, initialised with the same frame, rectangle and mask.
 * Statistics are computed lazily for all selections at once by checkVals and cached until a setter
 * clears mStatsReady. The index-less accessors all read selection 0, and rotation or mirroring
 * transforms every rectangle in place against the current frame size.
 */
package cz.renvelin.pixelman.shared.preview;

import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.List;

public class SelectionRegion {

    /**
     * Frame pixels in row-major order; pixel (x, y) is at index y * mFrameWidth + x, which both
     * checkVals and save rely on.
     */
    private DoubleBuffer mFrameData = null;
    /**
     * One byte per frame pixel, indexed like mFrameData; a zero byte excludes the pixel when
     * mUseMask is set.
     */
    private byte[] mFrameMask = null;
    private int mFrameWidth = 0, mFrameHeight = 0;

    private ArrayList<Selection> mSelections = new ArrayList<Selection>(3);
    /**
     * Set to false when selections or the mask change; the getters then recompute statistics for
     * every selection before answering.
     */
    private boolean mStatsReady = false;
    private boolean mUseMask = false;

    /**
     * Stores the buffer reference and discards any previous selections, leaving only the
     * whole-frame one built from the new dimensions.
     */
    public void init(DoubleBuffer data, int dataWidth, int dataHeight) {
        mFrameData = data;
        mFrameWidth = dataWidth;
        mFrameHeight = dataHeight;
        reset();
    }

    /**
     * Width and height must already be set, since the default selection takes them; before init it
     * would be a 0 by 0 rectangle.
     */
    public void reset() {
        mSelections.clear();
        addSelection(null);///entire frame as default selection
        mStatsReady = false;
    }

    /**
     * The mask goes to each existing histogram, and addSelection hands it to later ones, so all
     * selections see the same mask.
     */
    public void setUseMask(boolean enable, byte[] mask) {
        mUseMask = enable;
        mFrameMask = mask;
        for (Selection selection : mSelections) {
            selection.histogram.setUseMask(enable, mask);
        }
        mStatsReady = false;
    }

    /**
     * Reads selection 0's histogram without checking mStatsReady, as the range comes from the
     * caller rather than from computed min and max.
     */
    public double[] getHistogram(double from, double to, int binCount) {
        return mSelections.get(0).histogram.getData(from, to, binCount);
    }

    public void setSelections(List<Rectangle> selections) {
        clearSelections();
        if (selections != null) {
            for (Rectangle rect : selections) {
                // A rectangle reaching past any frame edge is dropped rather than clipped; for a
                // 100 by 50 frame, x=90 with width=20 is rejected since 110 > 100.
                if (rect.x >= 0 && rect.y >= 0 && rect.x + rect.width <= mFrameWidth && rect.y + rect.height <= mFrameHeight) {
                    addSelection(rect);
                }
            }
        }
        // Guarantees index 0 exists even when the list was null or every rectangle was rejected,
        // which the index-less getters depend on.
        if (mSelections.isEmpty()) {
            addSelection(null);///entire frame as default selection
        }
        mStatsReady = false;
    }

    /**
     * Replaces only selection 0, with no bounds check; null means the whole frame. Other
     * selections are kept.
     */
    public void setSelection(Rectangle selection) {
        changeSelection(0, selection);
        mStatsReady = false;
    }

    public int getSelectionCount() {
        return mSelections.size();
    }

    public double getFractile(double frac, int precision) {
        if (!mStatsReady)
            checkVals();
        // The getData result is discarded; the call with the selection's min and max and precision
        // as bin count is made for its effect on the histogram before getFractile is asked.
        mSelections.get(0).histogram.getData(mSelections.get(0).minVal, mSelections.get(0).maxVal, precision);
        return mSelections.get(0).histogram.getFractile(frac);
    }

    public double getFractile(double frac) {
        // 256 bins is the default precision.
        return getFractile(frac, 256);
    }

    public double getMin() {
        if (!mStatsReady)
            checkVals();
        return mSelections.get(0).minVal;
    }

    public double getMax() {
        if (!mStatsReady)
            checkVals();
        return mSelections.get(0).maxVal;
    }

    public double getTotal() {
        if (!mStatsReady)
            checkVals();
        return mSelections.get(0).totalCount;
    }

    public double getPixCount() {
        if (!mStatsReady)
            checkVals();
        return mSelections.get(0).pixCount;
    }

    public double getMean() {
        if (!mStatsReady)
            checkVals();
        return mSelections.get(0).meanCount;
    }

    public double getStdDev() {
        if (!mStatsReady)
            checkVals();
        return mSelections.get(0).stdDeviation;
    }

    /**
     * Bounds are checked here so the exception message names the valid range rather than surfacing
     * a bare ArrayList index error.
     */
    public double[] getHistogram(int index, double from, double to, int binCount) {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");

        return mSelections.get(index).histogram.getData(from, to, binCount);
    }

    public double getFractile(int index, double frac, int precision) {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");
        if (!mStatsReady)
            checkVals();
        mSelections.get(index).histogram.getData(mSelections.get(index).minVal, mSelections.get(index).maxVal, precision);
        return mSelections.get(index).histogram.getFractile(frac);
    }

    public double getFractile(int index, double frac) {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");
        return getFractile(index, frac, 256);
    }

    public double getMin(int index) {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");
        if (!mStatsReady)
            checkVals();

        return mSelections.get(index).minVal;
    }

    public double getMax(int index) {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");
        if (!mStatsReady)
            checkVals();

        return mSelections.get(index).maxVal;
    }

    public double getTotal(int index) {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");
        if (!mStatsReady)
            checkVals();

        return mSelections.get(index).totalCount;
    }

    public double getPixCount(int index) {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");
        if (!mStatsReady)
            checkVals();

        return mSelections.get(index).pixCount;
    }

    public double getMean(int index) {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");
        if (!mStatsReady)
            checkVals();

        return mSelections.get(index).meanCount;
    }

    public double getStdDev(int index) {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");
        if (!mStatsReady)
            checkVals();

        return mSelections.get(index).stdDeviation;
    }

    /**
     * Width and height are swapped before the rectangles are rotated, so each rectangle is
     * transformed against the rotated frame's dimensions; each histogram is then reinitialised
     * with the same buffer and the new size.
     */
    public void rotate90(boolean clockwise) {
        int width = mFrameWidth;
        mFrameWidth = mFrameHeight;
        mFrameHeight = width;
        for (Selection selection : mSelections) {
            //rotate also entire frame so that when rotating back loaded unrotated subframe is suitable
            selection.rect.rotate90(mFrameWidth, mFrameHeight, clockwise);
            selection.histogram.init(mFrameData, mFrameWidth, mFrameHeight);
        }
    }

    /**
     * A half turn keeps the frame size, so only the rectangles and histograms are updated.
     */
    public void rotate180() {
        for (Selection selection : mSelections) {
            //rotate also entire frame so that when rotating back loaded unrotated subframe is suitable
            selection.rect.rotate180(mFrameWidth, mFrameHeight);
            selection.histogram.init(mFrameData, mFrameWidth, mFrameHeight);
        }
    }

    public void mirror(boolean alongY) {// this is always mirror of on rectangle! rotable rectangle stores information about rotation and is able
        // to transform to real rectangle in arbitrary frame dimensions
        for (Selection selection : mSelections) {
            selection.rect.mirrorRect(mFrameWidth, mFrameHeight, alongY);
            selection.histogram.init(mFrameData, mFrameWidth, mFrameHeight);
        }
    }

    /**
     * Writes the chosen rectangle's pixels as text, one row per line, returning 0 on success and
     * -1 after logging an IOException; every pixel in the rectangle is written and the mask is not
     * consulted.
     */
    public int save(String fileName, int index)
    {
        if (index < 0 || index >= mSelections.size())
            throw new IndexOutOfBoundsException("Selection index " + index + " out of range (0 to " + mSelections.size() + ").");

        ExponentialFormat frmt = new ExponentialFormat(3, 3);
        BufferedWriter writer;
        try {
            writer = new BufferedWriter(new FileWriter(new File(fileName)));
            Selection selection = mSelections.get(index);
            for (int j = selection.rect.y; j < selection.rect.y + selection.rect.height; j++) {
                for (int i = selection.rect.x; i < selection.rect.x + selection.rect.width; i++) {
                    writer.write(frmt.format(mFrameData.get(j * mFrameWidth + i)) + "");
                    // A newline follows the last column of a row and a tab follows every other
                    // value, so no row ends in a tab.
                    writer.write(i == selection.rect.x + selection.rect.width - 1 ? "\n" : "\t");
                }
            }
            writer.close();
        }
        catch (IOException ex) {
            FileLogger.logException(ex);
            return -1;
        }
        return 0;
    }

    /**
     * Recomputes every selection with one pass over its rectangle, accumulating sum, sum of
     * squares, min, max, the count of unmasked pixels and the count of strictly positive values.
     */
    private void checkVals() {
        double sqval;
        int pos, active;
        for (Selection selection : mSelections) {
            // Sentinel extremes so the first unmasked value replaces both; they never survive,
            // because a selection with no unmasked pixel is reset below.
            selection.maxVal = -1E300;
            selection.minVal = 1E300;
            selection.totalCount = 0;
            selection.pixCount = 0;
            active = 0;
            sqval = 0;
            for (int j = selection.rect.y; j < selection.rect.y + selection.rect.height; j++) {
                pos = j * mFrameWidth + selection.rect.x;
                for (int i = selection.rect.x; i < selection.rect.x + selection.rect.width; i++) {
                    // pos must still advance for a skipped pixel to stay aligned with column i.
                    if (mUseMask && mFrameMask[pos] == 0) {
                        pos++;
                        continue;// pixel from masked away area
                    }
                    // active counts unmasked pixels and is the divisor for mean and deviation,
                    // whereas pixCount only counts values above zero; for values 0, -2 and 5,
                    // active is 3 and pixCount is 1.
                    active++;
                    if (mFrameData.get(pos) > 0) {
                        selection.pixCount++;
                    }
                    selection.totalCount += mFrameData.get(pos);
                    sqval += mFrameData.get(pos) * mFrameData.get(pos);
                    if (mFrameData.get(pos) < selection.minVal) {
                        selection.minVal = mFrameData.get(pos);
                    }
                    if (mFrameData.get(pos) > selection.maxVal) {
                        selection.maxVal = mFrameData.get(pos);
                    }
                    pos++;
                }
            }
            // With every pixel masked out or an empty rectangle, all statistics become zero
            // instead of dividing by zero; totalCount is already zero.
            if (active == 0) {
                selection.pixCount = 0;
                selection.minVal = 0;
                selection.maxVal = 0;
                selection.meanCount = 0;
                selection.stdDeviation = 0;
                continue;
            }
            selection.meanCount = (selection.totalCount / active);
            // Population standard deviation as sqrt(mean of squares minus squared mean); for
            // values 1 and 3 this is sqrt(10/2 - 4) = 1.
            selection.stdDeviation = Math.sqrt(sqval / active - (selection.meanCount * selection.meanCount));
        }
        mStatsReady = true;
    }

    /**
     * A null rectangle means the whole frame, and each new Selection gets a histogram bound to the
     * current frame, rectangle and mask state.
     */
    private void addSelection(Rectangle rect) {
        if (rect == null) {
            rect = new Rectangle(0, 0, mFrameWidth, mFrameHeight);
        }
        Selection selection = new Selection(rect);
        selection.histogram.init(mFrameData, mFrameWidth, mFrameHeight);
        selection.histogram.setSelection(rect);
        selection.histogram.setUseMask(mUseMask, mFrameMask);
        mSelections.add(selection);
    }

    /**
     * Same construction as addSelection, but it replaces the entry at index, which must already
     * exist or ArrayList.set throws.
     */
    private void changeSelection(int index, Rectangle rect) {
        if (rect == null) {
            rect = new Rectangle(0, 0, mFrameWidth, mFrameHeight);
        }
        Selection selection = new Selection(rect);
        selection.histogram.init(mFrameData, mFrameWidth, mFrameHeight);
        selection.histogram.setSelection(rect);
        selection.histogram.setUseMask(mUseMask, mFrameMask);
        mSelections.set(index, selection);
    }

    private void clearSelections() {
        mSelections.clear();
    }

}
