package cz.renvelin.pixelman.jdevicespecific;

import cz.renvelin.jplugininterface.JPluginInfoInterface;
import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.ObjectInfo;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.multidevmgr.DockView;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;
import cz.renvelin.pixelman.shared.multidevmgr.MultiDevMgrWithDockView;

/**
 * Plugin entry point. initializePlugin builds the device manager and registers the mpxctrl
 * callbacks; startPlugin then wires in jmpxctrlui and starts the manager. The plugins manager must
 * be set before startPlugin, or startPlugin does nothing.
 */
public class JDeviceSpecific implements JPluginInterface {

    public static final String PLUGIN_NAME = "jdevicespecific";
    public static final String PLUGIN_NAME_LONG = "Device Specific Settings";

    /**
     * Device specific dock widget ID
     */
    public static final String CTRLUI_DEVSPECIFIC_DOCK_ID = "ctrluidevspecdock";

    protected static final String CTRLUI_PLUGIN_NAME = "jmpxctrlui";
    /**
     * Name of DeviceSpecific UI Dock view in ctrlUI plugin
     */
    public static final String CTRLUI_DEVSPECIFIC_DOCKVIEW = "DevSpecificCtrlUiDockView";
    /**
     * Name of Observable changed on new DeviceSpecific UI registration in CtrlUI plugin.
     */
    public static final String NEW_CTRLUI_OBSERVABLE = "NewCtrlUIObservable";

    /**
     * Pointer to Pixelman core functions
     * Set in initializePlugin
     */
    private PixelmanFuncsInterface mFuncs;

    /**
     * Plugins manager, set in setPluginsManagerInterface
     */
    private JPluginsManagerInterface mPluginsMgr = null;

    /** Multi-device manager, parameterized with JDeviceSpecificController (device specific controller) */
    private MultiDevMgrWithDockView<JDeviceSpecificController, DockView> mManager;

    /**
     * This dock view is handed to the manager in initializePlugin and is shared by all device
     * controllers.
     */
    private DockView mDigitalTestDockView = new DockView("jdevicespecificdock", "");

    @Override
    public int initializePlugin(PixelmanFuncsInterface pixelman_funcs, String temporary_directory, String native_lib_directory) {
        // If the shared library version check fails, this returns -1 before mFuncs and mManager
        // are set, so no callback or API is registered.
        if (!SharedFuncs.checkSharedVersion(19, PLUGIN_NAME))
            return -1;
        mFuncs = pixelman_funcs;

        // The manager is assigned before any handler is registered, because every handler looks up
        // its controller through mManager.
        mManager = new MultiDevMgrWithDockView<>(JDeviceSpecificController.class, mDigitalTestDockView, mFuncs);

        /* Callbacks */
        mFuncs.registerCallback("mpxctrl", "AcqCompleted", new AcqCompletedHandler(), 0);
        // mpxctrl callbacks can be registered here, but the jmpxctrlui ones wait for startPlugin.
        mFuncs.registerCallback("mpxctrl", "AcqSerCompleted", new AcqSerCompletedHandler(), 0);
        mFuncs.registerCallback("mpxctrl", "DACs set", new DacChangedHandler(), 0);
        mFuncs.registerCallback("mpxctrl", "PixCfg", new PixCfgChangedHandler(), 0);
        mFuncs.registerCallback("mpxctrl", "AcqPreStart", new AcqStartedHandler(), 0);

        mManager.initialize();

        // The API keeps this same manager instance, so exported functions see the same controllers
        // as the callbacks.
        JDeviceSpecificAPI.initialize(pixelman_funcs, mManager);
        return 0;
    }

    /**
     * Called after JPluginsManagerInterface is set.
     */
    @Override
    public void startPlugin() {
        // Without a plugins manager this returns before mManager.start(), so the manager is never
        // started.
        if (mPluginsMgr == null)
            return;

        /* DevStgChanged callback is from CtrlUI (jmpxctrlui), not from mpxctrl as usual! */
        mFuncs.registerCallback(CTRLUI_PLUGIN_NAME, "DevStgChanged", new DevStgChangedHandler(), 0);
        // AcqSerStarted goes to acqStarted(), the same method the mpxctrl AcqPreStart handler
        // calls.
        mFuncs.registerCallback(CTRLUI_PLUGIN_NAME, "AcqSerStarted", new AcqSerStartedHandler(), 0);
        mFuncs.registerCallback(CTRLUI_PLUGIN_NAME, "AcqSerFinished", new AcqSerFinishedHandler(), 0);

        /* ctrlui plugin - get access to InfoInterface to all devices */
        JPluginInfoInterface ctrlui_plugin = mPluginsMgr.getPluginInfo(CTRLUI_PLUGIN_NAME);

        /* Presence of CtrlUI (jmpxctrlui) plugin */
        if (ctrlui_plugin != null) {
            /* Register for addition of new device's CtrlUIs */
            ObjectInfo ctrlui_observable_objinfo = ctrlui_plugin.getObject(NEW_CTRLUI_OBSERVABLE);
            // The observer is added before existing devices are scanned, so a device registered in
            // between is still caught. addCtrlUIDockView ignores devices that already have a
            // CtrlUI, so a repeat is harmless.
            if (ctrlui_observable_objinfo != null && ctrlui_observable_objinfo.object instanceof Observable) {
                /* Register on new CtrlUI plugin register as an observer */
                Observable ctrlui_observable = (Observable) ctrlui_observable_objinfo.object;
                ctrlui_observable.addObserver(new NewCtrlUIObserver());
            }

            /* Add CtrlUI dock views for all preexisting devices,
             * future devices will be added via NewCtrlUIObservable
             */
            for (JDeviceSpecificController device : mManager.getControllers()) {
                // Devices whose CtrlUI has no dock view yet are skipped here. They can still be
                // attached later through NewCtrlUIObserver.
                ObjectInfo ctrlui_dock_obj_info = ctrlui_plugin.getObject(device.getDevID(), CTRLUI_DEVSPECIFIC_DOCKVIEW);
                if (ctrlui_dock_obj_info == null)
                    continue;

                if (ctrlui_dock_obj_info.object == null)
                    continue;

                Object ctrlui_dock_obj = ctrlui_dock_obj_info.object;
                /* Set the CtrlUI to the device specific controller */
                if (ctrlui_dock_obj instanceof DockViewInterface) {
                    // This cast is unchecked. Only DockViewInterface is verified at run time, not
                    // its type arguments.
                    DockViewInterface ctrlui_dock = (DockViewInterface) ctrlui_dock_obj;
                    /* Pass reference to Dock view JDeviceSpecificController */
                    device.setCtrlUI(ctrlui_dock);
                }
            }
        }

        // The manager is started only after the existing controllers have their CtrlUI references.
        mManager.start();
    }

    @Override
    public void finalizePlugin() {
        mManager.exit();
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public int getAPIVersion() {
        return 222;
    }

    @Override
    public void setPluginsManagerInterface(JPluginsManagerInterface pluginsMgr) {
        this.mPluginsMgr = pluginsMgr;
    }

    /**
     * Looks for the ctrlUI for a given device
     * (using the jmpxctrlui plugin interface)
     * and adds a reference to it to the corresponding device-specific controller.
     * @param deviceID the ID of the device
     */
    private void addCtrlUIDockView(int deviceID) {
        /* No plugins manager - don't proceed */
        if (mPluginsMgr == null) return;

        /* Get access to JPluginInfoInterface for jmpxctrlui plugin */
        JPluginInfoInterface ctrlui_plugin = mPluginsMgr.getPluginInfo(CTRLUI_PLUGIN_NAME);
        // If jmpxctrlui is not loaded, this returns without any change.
        if (ctrlui_plugin != null) {

            JDeviceSpecificController deviceSpecificController = mManager.getController(deviceID);

            if (deviceSpecificController == null)
                return;

            // The first dock view attached to a controller is kept, so repeated notifications for
            // one device have no effect.
            if (deviceSpecificController.hasCtrlUI())
                return;

            /* Try to get the dock view */
            ObjectInfo ctrlui_dock_obj_info = ctrlui_plugin.getObject(deviceID, CTRLUI_DEVSPECIFIC_DOCKVIEW);
            if (ctrlui_dock_obj_info == null)
                return;
            if (ctrlui_dock_obj_info.object == null)
                return;
            Object ctrlui_dock_obj = ctrlui_dock_obj_info.object;

            /* Set the ctrlUI dock view to the controller */
            if (ctrlui_dock_obj instanceof DockViewInterface) {
                @SuppressWarnings("unchecked")
                DockViewInterface dockview = (DockViewInterface) ctrlui_dock_obj;
                deviceSpecificController.setCtrlUI(dockview);
            }
        }
    }

    /**
     * Called whenever a new device's CtrlUI is registered by the ctrlui plugin.
     * Looks for the new device's device-specific UI and adds a reference to it
     * to the corresponding device-specific controller
     * (using the jmpxctrlui plugin interface)
     */
    class NewCtrlUIObserver implements Observer<Integer> {

        /**
         * This method is called whenever the observed object is changed.
         *
         * @param observable the object observed.
         * @param deviceID   an argument (number of the newly registered CtrlUI device).
         */
        @Override
        public void update(Observable observable, Integer deviceID) {
            // Auto-unboxing: a null deviceID throws NullPointerException.
            addCtrlUIDockView(deviceID);
        }
    }

    /*
     * Callback handlers classes
     */

    /**
     * Handling for mpxctrl>AcqCompleted - single acquision completed
     */
    class AcqCompletedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callback_param, long user_data) {
        // callback_param carries the device ID. The cast keeps only its low 32 bits.
        JDeviceSpecificController deviceSpecificController = mManager.getController((int) callback_param);
            deviceSpecificController.acqCompleted();
        }
    }

    /**
     * Handling for mpxctrl's AcqSerCompleted - last acqusition in series completed
     */
    class AcqSerCompletedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callback_param, long user_data) {
        JDeviceSpecificController deviceSpecificController = mManager.getController((int) callback_param);
            // Both this handler and AcqSerFinished call acqSerCompleted().
            deviceSpecificController.acqSerCompleted();
        }
    }


    /**
     * Handling for jmpxctrlui's DevStgChanged - when device setting changes in jmpxctrlui plugin
     */
    class DevStgChangedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callback_param, long user_data) {
        JDeviceSpecificController deviceSpecificController = mManager.getController((int) callback_param);
            deviceSpecificController.devStgChanged();
        }
    }


    /**
     * Handling for jmpxctrlui's AcqSerStarted - first acqusition in series started
     */
    class AcqSerStartedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callback_param, long user_data) {
        JDeviceSpecificController deviceSpecificController = mManager.getController((int) callback_param);
            deviceSpecificController.acqStarted();
        }
    }

    /**
     * Handling for jmpxctrlui's AcqSerFinished - last acqusition in series finished
     */
    class AcqSerFinishedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callback_param, long user_data) {
        JDeviceSpecificController deviceSpecificController = mManager.getController((int) callback_param);
            // AcqSerFinished from jmpxctrlui is routed to acqSerCompleted(), the same as mpxctrl's
            // AcqSerCompleted.
            deviceSpecificController.acqSerCompleted();
        }
    }

    /**
     * Handling for mpxctrl's "DACs set" - when DACs of the device are set
     */
    class DacChangedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callback_param, long user_data) {
        JDeviceSpecificController deviceSpecificController = mManager.getController((int) callback_param);
            deviceSpecificController.dacChanged();
        }
    }

    /**
     * Handling for mpxctrl's PixCfg - when pixel configuration of the device changes
     */
    class PixCfgChangedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callback_param, long user_data) {
        JDeviceSpecificController deviceSpecificController = mManager.getController((int) callback_param);
            deviceSpecificController.pixCfgChanged();
        }
    }

    /**
     * Handling for mpxctrl's AcqPreStart - call when a new acquisition is started
     */
    class AcqStartedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callback_param, long user_data) {
        JDeviceSpecificController deviceSpecificController = mManager.getController((int) callback_param);
            deviceSpecificController.acqStarted();
        }
    }
}
