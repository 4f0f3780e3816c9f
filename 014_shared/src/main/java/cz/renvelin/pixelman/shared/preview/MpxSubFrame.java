package cz.renvelin.pixelman.shared.preview;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;

public class MpxSubFrame {
	// special constant for framePointer to get or put entire framebuffer
	public static final int ENTIRE_FRAME = -1;

	// size of double type in bytes
	private static final int DOUBLE_SIZE = 8;
	private PixelmanFuncsInterface mFuncs; // ptr to Pixelman functions
	// color map settings
	private ColorMap mColorMap = new ColorMap();
	private JMpxPictureInterface mPicture; // JFrame to display the picture
	private double mRangeMin = 0, mRangeMax = 0; // range to be put onto color
													// map
	private ByteBuffer mData; // counter data to be displayed
	private int[] mOutput; // colors of pixels, internal temporary storage
	private byte[] mMask; // non-zero means valid pixel
	private boolean mIgnoreMasked = false; // if it will process masked
	private boolean mIgnoreMaskedSet = false; // preferred val of masked
	private int mWidth = 0, mHeight = 0; // frame size
	private SelectionRegion mSelection = new SelectionRegion(); // maintains
																// selections
	private String mName = ""; // frame/subframe name

	public MpxSubFrame(PixelmanFuncsInterface pixelmanFuncs) {
		mFuncs = pixelmanFuncs;
	}

	// initializes class with given dimensions
	// everything is allocated
	// mask is not changed
	public void initialize(int mWidth, int mHeight) {
		this.mWidth = mWidth;
		this.mHeight = mHeight;
		// Buffer holds one double per pixel, so a 256x256 frame takes 256*256*8 = 524288 bytes;
		// direct and native order so it can be handed to the Pixelman functions.
		mData = ByteBuffer.allocateDirect(mWidth * mHeight * DOUBLE_SIZE);
		mData.order(ByteOrder.nativeOrder());

		mSelection.init(mData.asDoubleBuffer(), this.mWidth, this.mHeight);
		// A mask shorter than the new frame would be indexed past its end in updatePicture, so
		// masking is turned off then; otherwise the preferred setting is restored.
		if (mMask != null && mMask.length < mWidth * mHeight)
			mIgnoreMasked = false;
		else
			mIgnoreMasked = mIgnoreMaskedSet;
		mSelection.setUseMask(mIgnoreMasked, mMask);

		// Without a picture mOutput stays as before, and updatePicture returns early while it is
		// null.
		if (mPicture != null)
			mOutput = mPicture.initialize(mWidth, mHeight);
	}

	// loads given frame into this class
	// re-initializes if dimension is different
	// set subFrameIndex to negative to get entire frame data (param is
	// ENTIRE_FRAME)
	// returns zero if successful
	public int loadFromFrame(int frameID, int subFrameIndex) {
		long[] w = new long[1];
		long[] h = new long[1];
		long[] size = new long[1];

		// Negative index reads the whole frame; the return is -1 when the size can't be read, -2
		// when the data can't, 0 otherwise.
		if (subFrameIndex >= 0) {
			// -- get subframe
			// obtain subframe size
			if (mFuncs.getSubframeSize(frameID, subFrameIndex, w, h) != 0)
				return -1;

			// reinitialize arrays
			if (mWidth != w[0] || mHeight != h[0]) {
				initialize((int) w[0], (int) h[0]);
			}

			// obtain subframe data
			size[0] = mData.capacity();
			// The capacity is passed as the size of mData, which is allocated for exactly w*h
			// doubles just above.
			if (mFuncs.getSubframeData(frameID, subFrameIndex, mData, size, 11) != 0)
				return -2;
		} else {
			// -- get entire frame
			// obtain frame size
			if (mFuncs.getFrameSize(frameID, w, h) != 0)
				return -1;

			// reinitialize arrays
			if (mWidth != w[0] || mHeight != h[0]) {
				initialize((int) w[0], (int) h[0]);
			}

			// obtain frame data
			size[0] = mData.capacity();
			if (mFuncs.getFrameData(frameID, mData, size, 11) != 0)
				return -2;
		}
		return 0;
	}

	// obtains name of frame or subframe identified by frameID,
	// subFrameIndex
	public String getName(int frameID, int subFrameIndex) {
		String[] name = new String[1];

		// get name
		mFuncs.getSubframeName(frameID, subFrameIndex, name);
		return name[0];
	}

	// calculates color of each pixel, copies it to the output pixel buffer
	public void updatePicture(double mnv, double mxv, boolean underWarning, boolean overWarning) {
		if (mData == null || mOutput == null)
			return;
		int clrIdx;
		int idxMax = mColorMap.getShadesCount() - 1;
		// idxMax steps cover the range, e.g. range 0..255 with 256 shades gives step 1, so pix 255
		// maps to the last index.
		double step = (mxv - mnv) / idxMax;

		DoubleBuffer data = mData.asDoubleBuffer();
		if (mColorMap.getType() != 6) {
			for (int i = 0; i < data.capacity(); i++) {
				double pix = data.get(i);
				// Masked pixels take the special color before any range check; mMask is assumed at
				// least as long as the data.
				if (mIgnoreMasked && mMask[i] == 0) {
					clrIdx = mColorMap.getSpecialIdx();
				} else if (mxv <= mnv) {
					clrIdx = 0;
				} else if (pix > mxv) {
					clrIdx = overWarning ? mColorMap.getOverRangeIdx() : idxMax;
				} else if (pix < mnv) {
					clrIdx = underWarning ? mColorMap.getUnderRangeIdx() : 0;
				} else {
					clrIdx = (int) ((pix - mnv) / step);
				}
				mOutput[i] = (mColorMap.getRed(clrIdx) << 16) | (mColorMap.getGreen(clrIdx) << 8)
						| mColorMap.getBlue(clrIdx);
			}
		} else {
			// user picture
			for (int i = 0; i < data.capacity(); i++)
				mOutput[i] = (int) (data.get(i));
		}

		mRangeMin = mnv;
		mRangeMax = mxv;
		// Equal limits are widened by one so the picture never gets a zero-width range.
		if (mRangeMin == mRangeMax)
			mPicture.setColorMapRange(mColorMap, mRangeMin, mRangeMax + 1); // to
																			// prevent
																			// from
																			// messing
		else
			mPicture.setColorMapRange(mColorMap, mRangeMin, mRangeMax);
		mPicture.updatePicture();
	}

	// special do not-overwrite version of updatePicture for speedup,
	// uses last ranges
	public void updatePicture(boolean underWarning, boolean overWarning) {
		updatePicture(mRangeMin, mRangeMax, underWarning, overWarning);
	}

	// set (indicate) new masked pixels
	// you should pass frame with same size as this data
	public void setIgnoreMasked(boolean empty, ShortBuffer maskFrame, int maskFrameSize) {
		// Passing false drops the mask entirely; true copies maskFrame into mMask.
		if (empty == false) {
			mSelection.setUseMask(false, null);
			mMask = null;
			mIgnoreMaskedSet = false;
			mIgnoreMasked = false;
			return;
		}
		// A mask of a different size than the frame is ignored and the previous state kept.
		if (mWidth * mHeight != maskFrameSize)
			return;
		// The mask array is reused while its size matches, and the selection is pointed at it.
		if (mMask == null || mMask.length != maskFrameSize) {
			mMask = new byte[maskFrameSize];
		}
		mSelection.setUseMask(true, mMask);
		for (int i = 0; i < maskFrameSize; i++)
			mMask[i] = (byte) maskFrame.get(i);
		mIgnoreMasked = true;
		mIgnoreMaskedSet = true;
	}

	// this must not be called unless setIgnoreMasked(boolean, ShortBuffer, int) was called
	public void setIgnoreMasked(boolean empty) {
		mIgnoreMasked = empty;
		mIgnoreMaskedSet = empty;
		mSelection.setUseMask(empty, mMask);
	}

	// autodetects minimal range value: the smallest positive value occurring
	// at least 10 times, returns 0 if there is none
	public double getSmartRangeMin() {
		int minOcc = 10, maxVal = 0;
		double minVal = 0;
		DoubleBuffer data = mData.asDoubleBuffer();

		// copy positive values
		double[] d = new double[data.capacity()];

		// Only positive values count; d is sized for the whole frame and filled up to maxVal.
		for (int i = 0; i < data.capacity(); i++)
			if (data.get(i) > 0)
				d[maxVal++] = data.get(i);

		Arrays.sort(d, 0, maxVal);

		if (maxVal >= minOcc) {
			// min
			minVal = d[0];
			int x = 0;
			// In the sorted array, x counts the current run of equal values and stops once a run
			// reaches minOcc. E.g. ten 3.0s after a single 2.0 give 3.0.
			for (int i = 0; i < maxVal && x < minOcc; i++) {
				if (d[i] == minVal) {
					x++;
				} else {
					x = 1;
					minVal = d[i];
				}
			}
			// No run long enough means 0, also returned when fewer than 10 positive values exist.
			if (x < minOcc)
				minVal = 0;
		}
		return minVal;
	}

	// autodetects maximal range value: the largest value above 1 occurring at
	// least 20 times; returns the largest value if none occurs that often,
	// 1 if there are fewer than 20 values above 1
	public double getSmartRange() {
		return getSmartRange(true);
	}

	// autodetects maximal range value: the largest value above 1 occurring at
	// least 20 times, returns 1 if failed
	public double getSmartRangeMax() {
		return getSmartRange(false);
	}

	private double getSmartRange(boolean onFailSetToMax) {
		int minOcc = 20, maxVal = 0;
		double maxValue = 1;
		DoubleBuffer data = mData.asDoubleBuffer();

		// copy values greater than one
		double[] d = new double[data.capacity()];

		for (int i = 0; i < data.capacity(); i++)
			if (data.get(i) > 1)
				d[maxVal++] = data.get(i);

		Arrays.sort(d, 0, maxVal);

		if (maxVal >= minOcc) {
			// max
			maxValue = d[maxVal - 1];
			int x = 0;
			// Walks down from the largest value, looking for the first run of 20 equal values.
			for (int i = maxVal - 1; i >= 0 && x < minOcc; i--) {
				if (d[i] == maxValue) {
					x++;
				} else {
					x = 1;
					maxValue = d[i];
				}
			}
			// On failure returns either the plain maximum or 1, chosen by onFailSetToMax.
			if (x < minOcc)
				maxValue = onFailSetToMax ? d[maxVal - 1] : 1;
		}

		return maxValue;
	}

	// saves given selection to given file
	// returns -1 if the selection index is out of range
	public int save(String filename, int selectionIndex) {
		if (selectionIndex < 0 || selectionIndex >= mSelection.getSelectionCount())
			return -1;
		return mSelection.save(filename, selectionIndex);
	}

	// re-initializes region of frame only with existing selections
	// call this when the content of region has changed
	public void reinitRegion() {
		// Selections keep their rectangles but take a fresh view of mData, needed after it is
		// refilled or reallocated.
		mSelection.init(mData.asDoubleBuffer(), mWidth, mHeight);
	}

	public void resetVals() {
		mSelection.reset();
	}

	public ByteBuffer getRawData() {
		return mData;
	}

	public DoubleBuffer getData() {
		return mData.asDoubleBuffer();
	}

	public byte[] getMask() {
		return mMask;
	}

	public JMpxPictureInterface getPicture() {
		return mPicture;
	}

	public int getSelectionCount() {
		return mSelection.getSelectionCount();
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	// sets-up new colors for this frame used while updating picture
	public void setColorMap(int colorMapIndex) {
		mColorMap.setType(colorMapIndex);
		if (mPicture == null)
			return;
		if (mRangeMin == mRangeMax)
			mPicture.setColorMapRange(mColorMap, mRangeMin, mRangeMax + 1); // to
																			// prevent
																			// from
																			// messing
		else
			mPicture.setColorMapRange(mColorMap, mRangeMin, mRangeMax);
	}

	// set displaying window for this frame
	public void setPictureInterface(JMpxPictureInterface pictInterface) {
		mPicture = pictInterface;
	}

	// get counter at given position
	public double getCountAt(int x, int y) {
		if (mData == null)
			return 0;
		// Row-major index; an x outside the width can still land in another row, only the buffer
		// bounds are checked.
		int index = y * mWidth + x;
		DoubleBuffer buff = mData.asDoubleBuffer();
		if (index < 0 || index >= buff.capacity())
			return 0;
		return buff.get(index);
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public double getMinRange() {
		return mRangeMin;
	}

	public double getMaxRange() {
		return mRangeMax;
	}

	public double getMin() {
		return mSelection.getMin();
	}

	public double getMax() {
		return mSelection.getMax();
	}

	public double getMean() {
		return mSelection.getMean();
	}

	public double getTotal() {
		return mSelection.getTotal();
	}

	public double getPixCount() {
		return mSelection.getPixCount();
	}

	public double getStdDeviation() {
		return mSelection.getStdDev();
	}

	public double getFractile(double tile, int bins) {
		return mSelection.getFractile(tile, bins);
	}

	public double getFractile(double tile) {
		// 256 bins is the default resolution for the fractile.
		return mSelection.getFractile(tile, 256);
	}

	public double[] getHistogram(double from, double to, int bins) {
		return mSelection.getHistogram(from, to, bins);
	}

	public double getSelectionMin(int index) {
		return mSelection.getMin(index);
	}

	public double getSelectionMax(int index) {
		return mSelection.getMax(index);
	}

	public double getSelectionMean(int index) {
		return mSelection.getMean(index);
	}

	public double getSelectionTotal(int index) {
		return mSelection.getTotal(index);
	}

	public double getSelectionPixCount(int index) {
		return mSelection.getPixCount(index);
	}

	public double getSelectionStdDeviation(int index) {
		return mSelection.getStdDev(index);
	}

	public double[] getSelectionHistogram(int index, double from, double to, int bins) {
		return mSelection.getHistogram(index, from, to, bins);
	}

	public double getSelectionFractile(int index, double tile, int bins) {
		return mSelection.getFractile(index, tile, bins);
	}

	public double getSelectionFractile(int index, double tile) {
		return mSelection.getFractile(index, tile, 256);
	}
	
	public void setSelections(List<Rectangle> rect)
	{
		mSelection.setSelections(rect);
	}
	
	public void setSelection(Rectangle rect)
	{
		mSelection.setSelection(rect);
	}
}
