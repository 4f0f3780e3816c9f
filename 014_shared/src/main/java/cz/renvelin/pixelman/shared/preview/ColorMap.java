/*
 * Builds lookup tables that turn a shade index into red, green and blue parts for gray, jet, hot
 * and cool palettes. setType, also called by the constructor, fills the first 256 or 768 entries
 * of three parallel channel arrays and records the shade count. Three fixed entries past index 767
 * hold the colours for under-range, special and over-range values. Callers read one channel per
 * index through the getters, use getShadesCount to scale data into the palette, and use the range
 * indices for values outside it.
 */
package cz.renvelin.pixelman.shared.preview;

public class ColorMap {
	// =========================================================================
	// static
	// =========================================================================

	public static final int TYPE_GRAY = 0;
	public static final int TYPE_JET = 1;
	public static final int TYPE_HOT = 2;
	public static final int TYPE_COOL = 3;
	public static final int TYPE_NONE = 4;
	
	/**
	 * Display names indexed by the type constants 0 to 3; TYPE_NONE has no entry.
	 */
	public static final String[] COLOR_MAPS = { 
		"Gray", "Jet", "Hot", "Cool"
	};

	// =========================================================================
	// private
	// =========================================================================

	private int mShadesCount;
	private int mType;
	/**
	 * Rows are blue (0), green (1) and red (2), as the getters read them: 768 palette slots plus
	 * three reserved slots, 771 per channel.
	 */
	private short[][] mRgbVals = new short[3][256 * 3 + 3];

	// =========================================================================
	// public
	// =========================================================================

	public ColorMap(int type) {
		int ret;

		// setType writes only indices 0..767, so the reserved entries filled below are never
		// overwritten by a later type change.
		ret = setType(type);
		if (ret != 0) {
			throw new IndexOutOfBoundsException("Color map type out of bounds.");
		}

		// Read through the getters, under range is pure green, special is pure blue and over range
		// is pure red.
		int idx = 256 * 3; // under range

		mRgbVals[0][idx + 0] = 0; // under range - 1st entry
		mRgbVals[1][idx + 0] = 255;
		mRgbVals[2][idx + 0] = 0;
		mRgbVals[2][idx + 1] = 0; // special - 2nd entry
		mRgbVals[1][idx + 1] = 0;
		mRgbVals[0][idx + 1] = 255;
		mRgbVals[2][idx + 2] = 255; // over range - 3rd entry
		mRgbVals[1][idx + 2] = 0;
		mRgbVals[0][idx + 2] = 0;
	}

	public ColorMap() {
		this(TYPE_GRAY);
	}

	// ----------------------- getters --------------------------------

	public int getShadesCount() {
		return mShadesCount;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Bounds are checked against the full 771-entry array, not the shade count, so indices between
	 * getShadesCount and 767 return whatever an earlier palette left there.
	 */
	public short getGreen(int index) {
		if (index < mRgbVals[1].length && index >= 0) {
			return mRgbVals[1][index];
		} else {
			throw new IndexOutOfBoundsException("Color index out of bounds.");
		}
	}

	public short getBlue(int index) {
		if (index < mRgbVals[0].length && index >= 0) {
			return mRgbVals[0][index];
		} else {
			throw new IndexOutOfBoundsException("Color index out of bounds.");
		}
	}

	public short getRed(int index) {
		if (index < mRgbVals[2].length && index >= 0) {
			return mRgbVals[2][index];
		} else {
			throw new IndexOutOfBoundsException("Color index out of bounds.");
		}
	}

	public int getUnderRangeIdx() {
		return 256 * 3;
	}

	int getOverRangeIdx() {
		return 256 * 3 + 2;
	}

	int getSpecialIdx() {
		return 256 * 3 + 1;
	}

	// ----------------------- private --------------------------------

	private void setGray() {
		short i;
		for (i = 0; i < 256; i++) {
			mRgbVals[0][i] = i;
			mRgbVals[1][i] = i;
			mRgbVals[2][i] = i;
		}
		mShadesCount = 256;
	}

	private void setJet() {
		short i;
		// Segments of 32+64+64+64+32 = 256 shades run from dark blue (130..254) through cyan and
		// yellow to dark red (255 - 31*4 = 131).
		for (i = 0; i < 32; i++) {
			mRgbVals[0][i] = (short) (130 + i * 4);
			mRgbVals[1][i] = 0;
			mRgbVals[2][i] = 0;
		}
		for (i = 0; i < 64; i++) {
			mRgbVals[0][i + 32] = 255;
			mRgbVals[1][i + 32] = (short) (i * 4);
			mRgbVals[2][i + 32] = 0;
		}
		for (i = 0; i < 64; i++) {
			mRgbVals[0][i + 96] = (short) (255 - i * 4);
			mRgbVals[1][i + 96] = 255;
			mRgbVals[2][i + 96] = (short) (i * 4);
		}
		for (i = 0; i < 64; i++) {
			mRgbVals[0][i + 160] = 0;
			mRgbVals[1][i + 160] = (short) (255 - i * 4);
			mRgbVals[2][i + 160] = 255;
		}
		for (i = 0; i < 32; i++) {
			mRgbVals[0][i + 224] = 0;
			mRgbVals[1][i + 224] = 0;
			mRgbVals[2][i + 224] = (short) (255 - i * 4);
		}

		mShadesCount = 256;
	}

	private void setHot() {
		short i;
		// Hot uses 768 shades: red rises first (black to red), then green with red full (to
		// yellow), then blue (to white).
		for (i = 0; i < 256; i++) {
			mRgbVals[0][i] = 0;
			mRgbVals[1][i] = 0;
			mRgbVals[2][i] = i;
		}
		for (i = 0; i < 256; i++) {
			mRgbVals[0][i + 256] = 0;
			mRgbVals[1][i + 256] = i;
			mRgbVals[2][i + 256] = 255;
		}
		for (i = 0; i < 256; i++) {
			mRgbVals[0][i + 512] = i;
			mRgbVals[1][i + 512] = 255;
			mRgbVals[2][i + 512] = 255;
		}
		mShadesCount = 256 * 3;
	}

	private void setCool() {
		short i;
		for (i = 0; i < 256; i++) {
			mRgbVals[0][i] = 255;
			mRgbVals[1][i] = (short) (255 - i);
			mRgbVals[2][i] = i;
		}
		mShadesCount = 256;
	}

	public int setType(int type) {

		// Any other value, TYPE_NONE included, returns -1 and leaves the table, shade count and
		// type as they were.
		switch (type) {
		case TYPE_GRAY:
			setGray();
			break;
		case TYPE_JET:
			setJet();
			break;
		case TYPE_HOT:
			setHot();
			break;
		case TYPE_COOL:
			setCool();
			break;
		default:
			return -1;
		}

		mType = type;

		return 0;
	}
}
