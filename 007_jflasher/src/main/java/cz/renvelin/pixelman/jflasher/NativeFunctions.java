/*
 * Provides a static bridge to the native flasher library. It loads the library from a
 * platform-specific path, holds a single callback target for messages and declares the native
 * device operations. Callers treat a return value of 0 as success.
 */
package cz.renvelin.pixelman.jflasher;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.logging.FileLogger;

public class NativeFunctions {

    private static CallbackInterface mCallbackInt = null;

    /**
     * Any Throwable from System.load, such as UnsatisfiedLinkError, yields false. Logging happens
     * only when logException is set.
     */
    public static boolean loadlibrary(String libDirectory, String libName, boolean logException) {
        String libPath = SharedFuncs.getLibraryPlatformPath(libDirectory, libName);
        try {
            System.load(libPath);
            return true;
        } catch (Throwable ex) {
            if (logException) {
                FileLogger.log("Native library " + libPath + " was not found !");
                FileLogger.logException(ex);
                ex.printStackTrace();
            }
            return false;
        }
    }

    public static void setCallbackInterface(CallbackInterface interf) {
        mCallbackInt = interf;
    }

    /**
     * A message is dropped while no target is set.
     */
    public static void callbackFunction(int type, String val) {
        if (mCallbackInt != null) {
            mCallbackInt.callbackFunction(type, val);
        }

    }

    /**
     * These need loadlibrary to have succeeded first; otherwise Java throws UnsatisfiedLinkError
     * when they are called.
     */
    public native static String[] getDevicesList();

    public native static int openDevice(String devicename);

    public native static int flashFirmware(String filename);

    public native static int closeDevice();

    public native static int sendText(String msgString);

    public native static int receiveData();

    public native static int closeMpxDevice(long funcTable);

    public native static int reopenMpxDevice(long funcTable);

}
