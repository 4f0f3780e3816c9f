/*
 * Publishes a Pixelman external function, "RefreshHwItems", that makes device-specific controllers
 * reload hardware values such as bias or Timepix clock. initialize must be called first: it stores
 * the core functions and the device manager in static fields, then registers the function. On each
 * call, the function reads one device ID from its input buffer, turns it into a list of
 * controllers, and calls refreshHwItems on each.
 */
package cz.renvelin.pixelman.jdevicespecific;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.PluginFuncInterface;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.ExtParamInfo;
import cz.renvelin.pixelman.shared.buffersutils.AbstractParameter;
import cz.renvelin.pixelman.shared.buffersutils.I32;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;
import cz.renvelin.pixelman.shared.multidevmgr.DockView;
import cz.renvelin.pixelman.shared.multidevmgr.MultiDevMgrWithDockView;

import java.util.ArrayList;
import java.util.List;

public class JDeviceSpecificAPI {

    private static PixelmanFuncsInterface mFuncs = null;

    /**
     * mManager with devices (controllers, device-specific controller).
     * */
    private static MultiDevMgrWithDockView<JDeviceSpecificController, DockView> mManager;

    /**
     * Initialize API
     * @param funcs Pixelman core functions
     * @param deviceManager JDeviceSpecificController device specific manager containing devices
     */
    public static void initialize(PixelmanFuncsInterface funcs,
                                  MultiDevMgrWithDockView<JDeviceSpecificController, DockView> deviceManager) {
        // These statics are shared by every later call, so a second initialize replaces them and
        // registers the function again.
        mFuncs = funcs;
        mManager = deviceManager;
        registerFunctions();
    }

    private static void registerFunctions() {
        ExtFunctionInfo func_info = new ExtFunctionInfo(new PluginFuncInterface() {
            @Override
            public int pluginFunc(long user_data, long _in, long _out) {
                // The callback only forwards to refreshHwItems, which reads the static fields at
                // call time rather than when the callback is created.
                return refreshHwItems(user_data, _in, _out);
            }
        }, 1, 0, new ExtParamInfo[] { new ExtParamInfo(6, 1, "Device ID (-1 = all)") }, null,
                JDeviceSpecific.PLUGIN_NAME, "RefreshHwItems", "Refreshes values from HW specific paramters such as Bias, Timepix clock", 0, 0, 0);
        mFuncs.addFuncItem(func_info);
    }

    private static List<JDeviceSpecificController> getControllers(int deviceID) {
        // An ID of -1 selects every controller. Any other ID gives a list of one controller, or an
        // empty list after logging when the manager has no controller for it.
        if (deviceID != -1) {
            JDeviceSpecificController deviceSpecificController = mManager.getController(deviceID);
            List<JDeviceSpecificController> deviceSpecificControllers = new ArrayList<>();
            if (deviceSpecificController != null) {
                deviceSpecificControllers.add(deviceSpecificController);
            } else {
                mFuncs.logMsg(JDeviceSpecific.PLUGIN_NAME, "Executing exported function failed: Invalid Device ID: " + deviceID, 0);
            }
            return deviceSpecificControllers;
        } else {
            return mManager.getControllers();
        }
    }

    /**
     * Returns 0 in every case, including an unknown device ID, where the loop simply runs zero
     * times.
     */
    private static int refreshHwItems(long user_data, long _in, long _out) {
        int res = 0;
        // Reads the input buffer as a single I32 parameter, which is why the function was
        // registered with one parameter.
        Parameters params = new Parameters(_in, mFuncs, new AbstractParameter[] { new I32() });
        int deviceID = params.getParams()[0].getI32();
        List<JDeviceSpecificController> deviceSpecificControllers = getControllers(deviceID);
        for (JDeviceSpecificController deviceSpecificController : deviceSpecificControllers) {
            deviceSpecificController.refreshHwItems();
        }
        return res;
    }

}
