/*
 * Counts how the values in a rectangular selection of a row-major frame of doubles fall into
 * equal-width bins, and estimates value fractiles from those counts. The count can be limited to
 * pixels whose mask byte is non-zero. init, setSelection and setUseMask set the frame, region and
 * mask, and each clears the ready flag so the next getData recomputes. getData returns its cached
 * array when called again with the same range and bin count. getFractile reads the counts, range
 * and pixel total left by the most recent getData.
 */
package cz.renvelin.pixelman.shared.preview;

import java.awt.Rectangle;
import java.nio.DoubleBuffer;

public class Histogram {

    private DoubleBuffer mFrameData = null;
    private byte[] mFrameMask = null;
    private double[] mData = null;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private Rectangle mSelection = new Rectangle(0,0,0,0);

    private boolean mUseMask = false;
    private boolean mReady = false;

    private int mDataSum = 0;

    private int mDataSize = 0;
    private double mFrom = 0.0;
    private double mTo = 0.0;

    public Histogram() {
        // empty
    }

    public int init(
            DoubleBuffer data,
            int width,
            int height,
            int x,
            int y,
            int w,
            int h) {

        reset();
        mFrameData = data;
        mFrameWidth = width;
        mFrameHeight = height;
        // The selection must lie inside the frame: getData indexes the buffer and the mask as row
        // * width + column with no bounds check, and the height is not consulted.
        mSelection.setBounds(x,y,w,h);
        return 0;
    }

    public int init(
            DoubleBuffer data,
            int width,
            int height) {
        // The selection is empty here, so getData counts nothing until setSelection is called.
        return init(data, width, height, 0, 0, 0, 0);
    }

    public int setSelection(Rectangle rect) {
        reset();
        mSelection.setBounds(rect);
        return 0;
    }

    public double[] getData(double from, double to, int bins) {

        if (mReady) {
            if ((mFrom == from) && (mTo == to) && (mDataSize == bins)) {
                // The cached array is the same instance handed out earlier, and later recomputes
                // overwrite it in place.
                return mData;
            }
        }

        if (mFrameData == null) {
            return null;
        }

        reset();

        if ((mData == null) || (mDataSize != bins)) {
            // There is one extra slot: values map only to indices 0..bins-1, so the last element
            // stays zero.
            mData = new double[bins + 1];
            mDataSize = bins;
        }

        for (int i = 0; i < mData.length; i++) {
            mData[i] = 0.0;
        }

        mTo = to;
        mFrom = from;
        mDataSum = 0;

        if (bins > 1) {
            // The range is split into bins-1 steps. For example, from 0 to 10 with 11 bins gives a
            // step of 1, so 3.7 lands in bin 3 and exactly 10 in bin 10.
            double step = (mTo - mFrom) / (bins - 1);

            if (step > 0) {
                for (int j = mSelection.y; j < mSelection.y + mSelection.height; j++) {
                    int pos = j * mFrameWidth + mSelection.x;

                    for (int i = mSelection.x; i < mSelection.x + mSelection.width; i++) {

                        if (mUseMask == false) { // no mask used or no mask in place 
                            // => process all pixels
                        } else if (mFrameMask == null) {
                            // => process all pixels
                        } else if (mFrameMask[pos] != 0) {
                            // pixel is in mask => process it
                        } else { // mask in use and pixel out of the mask => skip it
                            pos++;
                            continue;
                        }
                        if ((mFrameData.get(pos) >= mFrom)
                                && (mFrameData.get(pos) <= mTo)) {
                            int idx = (int) ((mFrameData.get(pos) - mFrom) / step);

                            if (idx < bins) {
                                mData[idx]++;
                            }
                        }
                        pos++;
                        // Every pixel that passes the mask is counted, including values outside
                        // from..to, so fractiles are fractions of all selected pixels.
                        mDataSum++;
                    }
                }
            }
        }

        mReady = true;

        return mData;
    }

    public double getFractile(double frac) {
        if (mData == null) {
            return 0.0;
        }

        if (frac >= 1.0) {
            return mTo;
        }

        if (frac <= 0.0) {
            return mFrom;
        }

        double step = (mTo - mFrom) / (mDataSize - 1);

        if (step <= 0) {
            return mFrom;
        }

        int i = 0;
        double count = 0;

        if (frac <= 0.5) {

            double fracCount = frac * mDataSum;

            for (; (count < fracCount) && (i < mDataSize); count += mData[i], i++);
            // i is one past the bin where the running total reached fracCount; it steps back if
            // the boundary before that bin is nearer to fracCount.
            if (i>0 && count - fracCount > fracCount - (count - mData[i-1])) {
                i--;
            }
        } else {

            double fracCount = mDataSum - frac * mDataSum;

            for (i = mDataSize - 1; (count < fracCount) && (i >= 0); count += mData[i], i--);
            i++;
            if (i < mDataSize - 1 && count - fracCount > fracCount - (count - mData[i + 1])) {
                    i++;
            }
        }

        return mFrom + i * step;
    }

    public void setUseMask(boolean enable, byte[] mask) {
        mUseMask = enable;
        mFrameMask = mask;
        reset();
    }

    public void reset() {
        mReady = false;
    }
}
