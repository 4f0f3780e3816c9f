/*
 * Loads this equalization plugin into the host and wires native progress reports to per-device
 * controllers. initializePlugin checks the shared library version and that MigLayout is present,
 * loads the native library, and passes it the host function pointer and two progress callback
 * objects. It then creates and initializes the device manager that startPlugin and finalizePlugin
 * later start and exit. The inner callback classes look up the controller for each reported device
 * ID through that manager and return the controller's answer to the native caller.
 */
package cz.renvelin.pixelman.jequalization;

import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.jequalization.gainscan.GainProgressInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.multidevmgr.DockView;
import cz.renvelin.pixelman.shared.multidevmgr.MultiDevMgrWithDockView;

import net.miginfocom.swing.MigLayout;

public class JEqualization implements JPluginInterface {

    public static final String PLUGIN_NAME = "jequalization";
    public static final String PLUGIN_NAME_LONG = "Java Medipix3 Equalization";
    public static final String NATIVE_LIB_NAME = "JEqualizationLib";
    /**
     * Host function table saved during initialization; its native pointer goes to the native
     * library and the object itself goes to the device manager.
     */
    private PixelmanFuncsInterface mFuncs;
    /**
     * Assigned only in initializePlugin, so startPlugin and finalizePlugin depend on an earlier
     * initialization that returned 0; both progress callbacks find per-device controllers through
     * it.
     */
    private MultiDevMgrWithDockView<EqualizationController, DockView> mEqualizationManager;
    private DockView mEqualizationDockView = new DockView(PLUGIN_NAME + "dock", "");

    public String getPluginName() {
        return PLUGIN_NAME;
    }

    public int getAPIVersion() {
        return 222;
    }

    public int initializePlugin(PixelmanFuncsInterface pixelmanFuncsInterface,
            String temporaryDirectory, String nativeLibDirectory) {

        // Refuses to load when the shared library version check against 19 fails; a return of -1
        // reports the failure to the host.
        if (!SharedFuncs.checkSharedVersion(19, PLUGIN_NAME)) {
            return -1;
        }

        mFuncs = pixelmanFuncsInterface;

        // Runs before the native library is loaded, so a missing MigLayout surfaces as a
        // NoClassDefFoundError thrown out of initializePlugin rather than as a -1 return.
        checkExtDepencies();

        // Try to load JEqLib native library
        if (!NativeFunctions.loadlibrary(nativeLibDirectory, NATIVE_LIB_NAME, true)) {
            System.out.println(nativeLibDirectory);
            return -1;
        }

        // Registers the two inner progress objects, which NativeFunctions forwards native progress
        // reports to, together with the host function pointer.
        NativeFunctions.initialize(mFuncs.getPixelmanFuncsPointer(), new GainProgress(),
                new EqualizationProgress());

        mEqualizationManager = new MultiDevMgrWithDockView<EqualizationController, DockView>(EqualizationController.class,
                mEqualizationDockView, mFuncs);
        mEqualizationManager.initialize();

        return 0;
    }

    public void startPlugin() {
        mEqualizationManager.start();
    }

    public void finalizePlugin() {
        mEqualizationManager.exit();
    }

    public void setPluginsManagerInterface(JPluginsManagerInterface pluginsManagerInterface) {
    }

    private void checkExtDepencies() throws NoClassDefFoundError {
        // Tries to evaluate if MigLayout library is present
        Object x = new String();
        boolean result = false;

        result = x instanceof MigLayout;
    }

    /**
     * Class for communication between gain scan and JNI.
     */
    private class GainProgress implements GainProgressInterface {

        /**
         * Routes a native gain scan report to the controller registered for deviceID and returns
         * that controller's answer to the native caller; a device with no controller is answered
         * with 0.
         */
        public int progressFunction(int deviceID, int state, int treshold, int pixelsDone) {
            EqualizationController controller = mEqualizationManager.getController(deviceID);
            if (controller == null) {
                return 0;
            }
            return controller.setGainProgress(state, treshold, pixelsDone);
        }
    }

    /**
     * Class for communication between equalization and JNI.
     */
    private class EqualizationProgress implements EqualizationProgressInterface {

        public int thresholdFinderProgress(
                int deviceID,
                int spacing,
                int thr0,
                int pixelsToBeTested,
                int percentDone) {
            // Uses the same routing as the gain callback: reports for a device with no controller
            // are dropped and answered with 0.
            EqualizationController controller = mEqualizationManager.getController(deviceID);
            if (controller == null) {
                return 0;
            }
            return controller.setThresholdFinderProgress(spacing, thr0, pixelsToBeTested, percentDone);
        }

        public int equalizationProgress(
                int deviceID,
                double meanThl,
                double meanThh,
                double sigmaThl,
                double sigmaThh,
                int equalizedPixels,
                int maskedPixels,
                String statusText) {
            EqualizationController controller = mEqualizationManager.getController(deviceID);
            if (controller == null) {
                return 0;
            }
            return controller.setEqualizationProgress(
                    meanThl,
                    meanThh,
                    sigmaThl,
                    sigmaThh,
                    equalizedPixels,
                    maskedPixels,
                    statusText);
        }
    }
}
