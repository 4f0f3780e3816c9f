/*
 * Reads and sets the DAC settings of one device through the control interface and keeps the last
 * values read in arrays that the getters hand out. DAC names, precisions and the chip count are
 * read at construction. Values, analog values and the external DAC must be loaded explicitly;
 * until then their getters return null or -1. Chip number -1 addresses all chips at once, giving
 * arrays of the DAC count times the chip count.
 */
package cz.renvelin.pixelman.shared.mpxutils;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.StringArrayRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DacsController {

	private PixelmanFuncsInterface mFuncs;
	private int mDevID;

	private String[] mDacsNames = null;
	private short[] mDacsValues = null;
	private double[] mDacsAnalogValues = null;
	private int[] mDacsPrecisions = null;
	private int mNumberOfChips;
	private int mDacsCount;

	private int mExtDacIndex = -1;
	private double mExtDacValue = -1;

	public DacsController(PixelmanFuncsInterface pixelmanFunctions, int devID) {
		mFuncs = pixelmanFunctions;
		mDevID = devID;
		loadDacsNames();
	}

	/**
	 * Returns false, keeping earlier values, only when the device info can't be read.
	 */
	public boolean loadDacsNames() {
		//Get number of chips
		DevInfo devInfo = new DevInfo();
		if (mFuncs.mpxCtrlGetDevInfo(mDevID, devInfo) != 0) return false;
		mNumberOfChips = devInfo.numberOfChips;
		//Load DACs names, precisions, and count
		StringArrayRef names = new StringArrayRef();
		IntArrayRef precisions = new IntArrayRef();
		int[] size = new int[1];
		mFuncs.mpxCtrlGetDACsNames(mDevID, names, precisions, size);
		mDacsNames = names.array;
		mDacsPrecisions = precisions.array;
		mDacsCount = size[0];
		return true;
	}

	public boolean loadDacsValues(int chipNumber) {
		// chip number -1 selects all chips
		int arrSize = mDacsCount * ((chipNumber == -1) ? mNumberOfChips : 1);
		// The array is only grown, never shrunk, so it may be longer than the values just read.
		if (mDacsValues == null || mDacsValues.length < arrSize) {
			mDacsValues = new short[arrSize];
		}
		if (mFuncs.mpxCtrlGetDACs(mDevID, mDacsValues, arrSize, chipNumber) != 0) return false;
		return true;
	}

	public void loadDacsAnalogValues(int chipNumber) {
		int arrSize = mDacsCount * ((chipNumber == -1) ? mNumberOfChips : 1);
		if (mDacsAnalogValues == null || mDacsAnalogValues.length < arrSize) {
			mDacsAnalogValues = new double[arrSize];
		}
		if (mFuncs.mpxCtrlGetDACsAnalog(mDevID, mDacsAnalogValues, arrSize, chipNumber) != 0) {
			//On failure set all analog DAC values to -1
			for (int i = 0; i < mDacsAnalogValues.length; i++) {
				mDacsAnalogValues[i] = -1;
			}
		}
	}

	public void loadExtDacIndexAndValue() {
		int[] extDacIndex = new int[1];
		double[] extDacvalue = new double[1];
		// Index and value arrive through one-element arrays; until this runs, both getters return
		// -1.
		mFuncs.mpxCtrlGetExtDAC(mDevID, extDacIndex, extDacvalue);
		mExtDacIndex = extDacIndex[0];
		mExtDacValue = extDacvalue[0];
	}

	public boolean setDacsValues(short[] dacValues, int chipNumber) {
		int arrSize = mDacsCount * ((chipNumber == -1) ? mNumberOfChips : 1);
		if (arrSize != dacValues.length) throw new IllegalArgumentException("Size of dac array is not equal of dac array of selected chip/chips");
		// The caller's array becomes the stored values before the device call, so it is what
		// getDacsValues returns even if the write fails.
		mDacsValues = dacValues;
		return mFuncs.mpxCtrlSetDACs(mDevID, mDacsValues, arrSize, chipNumber) == 0;
	}

	/**
	 * Doesn't update the cached external DAC; call loadExtDacIndexAndValue to refresh it.
	 */
	public boolean setExtDac(int extDacIndex, double extDacValue) {
		return mFuncs.mpxCtrlSetExtDAC(mDevID, extDacIndex, extDacValue) == 0;
	}

	public int getExtDacIndex() {
		return mExtDacIndex;
	}

	public double getExtDacValue() {
		return mExtDacValue;
	}

	public int getChipsCount() {
		return mNumberOfChips;
	}

	public int getDacsCount() {
		return mDacsCount;
	}

	public List<String> getDacsNames() {
		return new ArrayList<>(Arrays.asList(mDacsNames));
	}

	/**
	 * Returns the stored array itself rather than a copy, so changes made by the caller change the
	 * stored values.
	 */
	public short[] getDacsValues() {
		return mDacsValues;
	}

	public double[] getDacsAnalogValues() {
		return mDacsAnalogValues;
	}

	public int[] getDacsPrecisions() {
		return mDacsPrecisions;
	}
}
