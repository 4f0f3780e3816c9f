package cz.renvelin.pixelman.jequalization;

import cz.renvelin.pixelman.jequalization.gainscan.GainProgressInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.logging.FileLogger;

/**
 * Interface to native library JEqualizationLib.
 * Well, actually this class has wrapped some calls to statically defined native methods from JNI to avoid one call.
 */
public class NativeFunctions {

    private static GainProgressInterface mGainProgress;
    private static EqualizationProgressInterface mEqProgress;

    /**
     * Loads library specified by <code>libDirectory</code> and <code>libName</code>
     * @param libDirectory Path to library
     * @param libName Library name
     * @param logException Log exception flag
     * @return Success status
     */
    public static boolean loadlibrary(String libDirectory, String libName, boolean logException) {
        // Get the library according to current platform
        libName = SharedFuncs.getLibraryPlatformPath(libDirectory, libName);

        try {
            System.load(libName);
        } catch (Throwable ex) {
            if (logException) {
                FileLogger.log("Native library " + libName + " was not found !");
                FileLogger.logException(ex);
                ex.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Wrapper for static native method <code>initialize(long)</code>.
     * Maintains references for progress functions.
     * @param pixelmanFuncsPointer Pixleman interface function struct
     * @param gainProgressInt Gain progress
     * @param eqProgressInt Equalization progress
     */
    public static void initialize(long pixelmanFuncsPointer,
            GainProgressInterface gainProgressInt,
            EqualizationProgressInterface eqProgressInt) {
        // The native call runs before the callbacks are stored; a progress call arriving in
        // between hits the null checks and gets 0.
        initialize(pixelmanFuncsPointer);
        mGainProgress = gainProgressInt;
        mEqProgress = eqProgressInt;
    }

    /**
     * Pass pointer containing functions for controling the camera.
     * @param pixelmanFuncsPointer Native pointer to PixelmanFuncs
     * @return Status code
     */
    public static native int initialize(long pixelmanFuncsPointer);

    /**
     * Starts the Gain scan
     * @param deviceID ID of the device to use
     * @param thh Use THH instead of THL
     * @param testpulseCount Number of testpulses
     * @param qIn Qin
     * @param lowGain Low gain flag
     * @param dacFrom From
     * @param dacTo To
     * @param dacStep Step
     * @param results Results
     * @return Status code
     */
    public static native int gainScan(int deviceID,
            boolean thh,
            int testpulseCount,
            int qIn,
            boolean lowGain,
            int dacFrom,
            int dacTo,
            int dacStep,
            double[] results);

    /**
     * Creates equalization class for device specified by <code>deviceID</code>.
     * Must be called before <code>setEqParams()</code>
     * @param deviceID ID of the device to use
     * @return Status code
     */
    public static native int createEqClass(int deviceID);

    /**
     * Free equalization class for device specified by <code>deviceID</code>.
     * @param deviceID ID of the device to use
     * @return Status code
     */
    public static native int freeEqClass(int deviceID);

    /**
     * Sets equalization parameters.
     * Must be called after <code>createEqClass()</code>
     * @param deviceID ID of the device to use
     * @param params Equalization parameters
     * @return Status code
     */
    public static native int setEqParams(int deviceID, EqualizationParams params);

    /**
     * Starts equalization procedure
     * @param deviceID ID of the device to use
     * @return Status code
     */
    public static native int startEqualization(int deviceID);

    /**
     * Abort equalization procedure
     * @param deviceID ID of the device to use
     * @return Status code
     */
    public static native int abortEqualization(int deviceID);

    /**
     * Static architecture uses this static method for calling the non-static instantiated method
     * @param deviceID ID of the device related to progress
     * @param state State
     * @param treshold Treshold
     * @param pixelsDone Pixels Done
     * @return Status code
     */
    public static int gainProgressFunction(int deviceID, int state, int treshold, int pixelsDone) {
        // Returns 0 until initialize has stored the callbacks, so early native calls are ignored
        // rather than throwing NullPointerException.
        if (mGainProgress == null) {
            return 0;
        }
        return mGainProgress.progressFunction(deviceID, state, treshold, pixelsDone);
    }

    /**
     * Static architecture uses this static method for calling the non-static instantiated method
     * @param deviceID ID of the device related to progress
     * @param spacing Spacing
     * @param thr Treshold
     * @param pixelsToBeTested Pixels to be tested
     * @param percentDone Percent done
     * @return Status code
     */
    public static int thresholdFinderProgress(int deviceID,
            int spacing,
            int thr,
            int pixelsToBeTested,
            int percentDone) {
        // Shares its null guard with equalizationProgress, because both are served by the same
        // registered object.
        if (mEqProgress == null) {
            return 0;
        }
        return mEqProgress.thresholdFinderProgress(deviceID, spacing, thr, pixelsToBeTested, percentDone);
    }

    /**
     * Static architecture uses this static method for calling the non-static instantiated method
     * @param deviceID ID of the device related to progress
     * @param meanThl mean THL
     * @param meanThh mean THH
     * @param sigmaThl Sigma THL
     * @param sigmaThh Sigma THH
     * @param equalizedPixels Equalized pixel count
     * @param maskedPixels Masked pixel count
     * @param statusText Status text
     * @return Status code
     */
    public static int equalizationProgress(int deviceID,
            double meanThl,
            double meanThh,
            double sigmaThl,
            double sigmaThh,
            int equalizedPixels,
            int maskedPixels,
            String statusText) {
        if (mEqProgress == null) {
            return 0;
        }
        return mEqProgress.equalizationProgress(deviceID, meanThl, meanThh, sigmaThl, sigmaThh, equalizedPixels, maskedPixels, statusText);
    }
}
