/*
 * Bridges Java to a native threshold-equalization library. loadlibrary must succeed before any
 * native method is called, because the native methods are only bound once the library is loaded.
 * Each native method takes a device number, so every device is driven on its own, from creating
 * its equalization object through configuring, running and reading results back. A static map
 * keyed by the same device number routes messages from sendMessage to the callback registered for
 * that device.
 */
package cz.renvelin.pixelman.jthsequalization;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.util.HashMap;
import java.util.Map;

public class NativeLib {
	
	/**
	 * Resolves the platform-specific file path from the directory and base name, then loads the
	 * library by that absolute path. Any Throwable, including the UnsatisfiedLinkError thrown for
	 * a missing or incompatible file, turns into a false result instead of propagating. With
	 * verbose set, the failure goes to the file log and the stack trace to standard error.
	 */
	public static boolean loadlibrary(String jniDir, String lib, boolean verbose) {
		String path = SharedFuncs.getLibraryPlatformPath(jniDir, lib);
		
		try {
			java.lang.System.load(path);
			return true;
		} catch (Throwable e) {
			if (verbose) {
				FileLogger.log("Native library " + path + " was not found !");
				FileLogger.logException(e);
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Receives the host's function pointer as a long. ThsEqualization calls it once, right after
	 * the library loads and before either device manager is created.
	 */
	public static native int initialize(long pixelmanFuncsPointer);
	
	/**
	 * Called from ThsEqualizationController.init and paired with freeEqClass, which the
	 * controller's exit calls with the same device number.
	 */
	public static native int createEqClass(int devNum);

	public static native int freeEqClass(int devNum);

	public static native void Start(int devNum);

	public static native void Abort(int devNum, boolean toStop);

	public static native int Equalize(int devNum);

	public static native int BalanceChipsThl(int devNum, int toWhichThl);

	public static native int MaskDistantPixels(int devNum, double inSigma);

	public static native int SetThRelativeToNoise(int devNum, double value);

	public static native int SetEqParams(int devNum, int thMode, boolean tdac1, int thrFrom, int thrTo, int thrStep);

	public static native int SetAcqParams(int devNum, int acqMode, int counterDepth, double time, int nAcq);

	public static native int SetTpParams(int devNum, int acqMode, int Na, double dAmp, double period);

	public static native void EnableThsOptim(int devNum, boolean enable);

	public static native void EnableThAutoRange(int devNum, boolean enable);
	
	/**
	 * Sets whether to mask digital bad pixels* 
	 * (pixels that cannot be adjusted, even at highest and lowest TDAC values 
	 * * if mask) is switched OFF
	 * */
	public static native void SetMaskingDigBad(int devNum, boolean mask);
	
	/**
	 * Sets whether coarse TDAC step should be used or not.
	 * */
	public static native void EnableSetThCoarse(int devNum, boolean enable);
	
	/**
	 * User same TDAC values for all chips.
	 * */
	public static native void SetBalanceChipsThl(int devNum, boolean balance);
	
	/**
	 * Connects in accurate calculation of equal thr. level for each physical chip separately
	 * */
	public static native void EqChipsSeparately(int devNum, boolean separate);
	
	public static native int SaveDistrib(int devNum, String path);
	
	/**
	 * Signalises, that distribution stored inside DLL should be shown.
	 * Each call show the following distribution from storage.
	 * Returns true, if the next distribution is present, false otherwise.
	 * */
	public static native boolean InstantDistrib(int devNum);
	
	public static native int GetOperation(int devNum);

	public static native double GetProgress(int devNum);

	public static native int GetDistribVal(int devNum, int x, int y, int chip);

	public static native double GetDistrDistance(int devNum, int chip);

	public static native double GetOptimalDistance(int devNum, int chip);

	public static native double GetEqualMean(int devNum, int chip);

	public static native double GetEqualStdDev(int devNum, int chip);

	public static native double GetMaskMean(int devNum, int chip);

	public static native double GetMaskStdDev(int devNum, int chip);

	public static native double GetAdjMean(int devNum, int adjval, int chip);

	public static native double GetAdjStdDev(int devNum, int adjval, int chip);

	public static native double GetAdjMeanE(int devNum, int chip);

	public static native double GetAdjStdDevE(int devNum, int chip);

	public static native int GetMaskedPixels(int devNum, int chip);
	
	public static native int GetMaxThVal(int devNum);
	
	public static native int GetAdjLevelsCount(int devNum);

	public static native int GetThFrom(int devNum);
	public static native int GetThTo(int devNum);
	public static native int GetThStep(int devNum);

	public static native int GetCurAdjVal(int devNum);
	public static native int GetCurSubAcq(int devNum);

	public static native int GetCurThVal(int devNum);
	public static native int GetCurThFrom(int devNum);
	public static native int GetCurThTo(int devNum);
	
	public static native int GetSubAcqCount(int devNum);
	
	public static native boolean EqReady(int devNum);

	public static native boolean SupportAutoRange(int devNum, int chip);
	
	/**
	 * Holds one callback per device number. Registering again for the same number replaces the
	 * previous callback, since put overwrites the entry.
	 */
	public static Map<Integer, CallbackInterface> mCallbacks = new HashMap<Integer, CallbackInterface>();
	
	/**
	 * Passes the three message values unchanged to the callback for devNum. If no callback is
	 * registered for that device, the message is dropped and the call does nothing.
	 */
	public static void sendMessage(int devNum, int uMsg, int wParam, int lParam) {
		CallbackInterface iface = mCallbacks.get(devNum);
		if (iface!=null)
			iface.callback(uMsg, wParam, lParam);
	}

	public static void registerCallback(int devNum, CallbackInterface iface) {
		mCallbacks.put(devNum, iface);
	}
	

}
