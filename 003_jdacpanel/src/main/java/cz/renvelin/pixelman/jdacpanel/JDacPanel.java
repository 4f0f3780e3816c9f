/*
 * Acts as the plugin entry point, creating one DacPanelController per device through a
 * MultiDevMgrWithDockView. It forwards the host's "mpxctrl" callbacks to the controller of the
 * device they name. When the jpreview plugin is present, it links each controller to that device's
 * preview dock view. startPlugin uses the manager built in initializePlugin and the plugins
 * manager set through setPluginsManagerInterface, so both must come first. Preview linking is
 * triggered both when a controller appears and when jpreview announces a preview;
 * addPreviewDockView skips controllers that already have one, so the order of those events does
 * not matter.
 */
package cz.renvelin.pixelman.jdacpanel;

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
import cz.renvelin.pixelman.shared.multidevmgr.NewControllerInterface;

import net.miginfocom.swing.MigLayout;

public class JDacPanel implements JPluginInterface {

    public static final String PLUGIN_NAME = "jdacpanel";
    public static final String PLUGIN_NAME_LONG = "Java DAC Control Panel";

    protected static final String PREVIEW_PLUGIN_NAME = "jpreview";
    public static final String PREVIEW_DAC_DOCKVIEW = "PreviewDacDockView";
    public static final String NEW_PREVIEW_OBSERVABLE = "NewPreviewObservable";

    private PixelmanFuncsInterface mPixelmanFuncs;
    private JPluginsManagerInterface mPluginsMgr = null;

    /**
     * Owns the per-device controllers; getController(devID) is how the callbacks and the preview
     * linking find a device's controller.
     */
    private MultiDevMgrWithDockView<DacPanelController, DockView> mDacPanelManager;

    private DockView mDacPanelDockView = new DockView("jdacpaneldock", "");

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public int getAPIVersion() {
        return 222;
    }

    /**
     * Returns -1 without creating or registering anything when the shared-library check for
     * version 19 fails. Otherwise it builds and initializes the manager before registering
     * callbacks, so the handlers always find the manager set, and returns 0.
     */
    @Override
    public int initializePlugin(PixelmanFuncsInterface pixelmanFuncsInterface,
            String temporaryDirectory, String nativeLibDirectory) {

        if (!SharedFuncs.checkSharedVersion(19, PLUGIN_NAME)) {
            return -1;
        }

        // Runs before anything is created, so a missing MigLayout stops initialization at this
        // point.
        checkExtDepencies();
        mPixelmanFuncs = pixelmanFuncsInterface;

        // Create DAC panel manager
        mDacPanelManager = new MultiDevMgrWithDockView<DacPanelController, DockView>(
                DacPanelController.class, mDacPanelDockView, mPixelmanFuncs);
        mDacPanelManager.setNewControllerInterface(new NewDacControllerObserver());
        mDacPanelManager.initialize();

        // Register callbacks
        mPixelmanFuncs.registerCallback("mpxctrl", "AcqCompleted", new AcqCompletedHandler(), 0L);
        mPixelmanFuncs.registerCallback("mpxctrl", "DACs set", new DacChangedHandler(), 0L);
        mPixelmanFuncs.registerCallback("mpxctrl", "ExtDACSet", new ExtDacChangedHandler(), 0L);

        return 0;
    }

    @Override
    public void finalizePlugin() {
        mDacPanelManager.exit();
    }

    /**
     * Returns before starting the manager when no plugins manager was set. When jpreview is found,
     * it subscribes to jpreview's new-preview observable and then links previews that already
     * exist for current controllers, skipping devices that have none. The manager starts whether
     * or not jpreview is installed.
     */
    @Override
    public void startPlugin() {

        // Optional dependency on jPreview
        if (mPluginsMgr == null) {
            return;
        }
        JPluginInfoInterface plugin = mPluginsMgr.getPluginInfo(PREVIEW_PLUGIN_NAME);

        if (plugin != null) {
            ObjectInfo objInfo = plugin.getObject(NEW_PREVIEW_OBSERVABLE);

            if (objInfo != null) {
                // The object is checked only as an Observable, so the cast to Integer elements is
                // unchecked; NewPreviewObserver treats each notification argument as a device ID.
                if (objInfo.object instanceof Observable<?>) {
                    @SuppressWarnings("unchecked")
                    Observable<Integer> obj = (Observable<Integer>) objInfo.object;

                    obj.addObserver(new NewPreviewObserver());
                }
            }

            // Access to already existing previews
            for (DacPanelController controller : mDacPanelManager.getControllers()) {
                objInfo = plugin.getObject(controller.getDevID(), PREVIEW_DAC_DOCKVIEW);

                if (objInfo == null) {
                    continue;
                }
                if (objInfo.object == null) {
                    continue;
                }

                Object obj = objInfo.object;
                if (obj instanceof DockViewInterface) {
                    DockViewInterface dockView = (DockViewInterface) obj;
                    controller.setPreview(dockView);
                }
            }
        }

        mDacPanelManager.start();
    }

    @Override
    public void setPluginsManagerInterface(JPluginsManagerInterface pluginsManagerInterface) {
        mPluginsMgr = pluginsManagerInterface;
    }

    // Fails with NoClassDefFoundError when MigLayout is not available
    private void checkExtDepencies() throws NoClassDefFoundError {

        // MigLayout
        Object x = new String();
        // Evaluating instanceof requires the MigLayout class to be resolved, and that resolution
        // is what raises the error.
        boolean result = x instanceof MigLayout;
    }

    /**
     * Links the preview dock view that jpreview publishes for deviceID to that device's
     * controller. It returns without change when there is no plugins manager, no jpreview, no
     * controller yet, a preview already set, or no DockViewInterface object for the device.
     */
    private void addPreviewDockView(int deviceID) {

        // Get preview from jPreview and link it to the controller
        if (mPluginsMgr == null) {
            return;
        }
        JPluginInfoInterface plugin = mPluginsMgr.getPluginInfo(PREVIEW_PLUGIN_NAME);

        if (plugin != null) {

            DacPanelController controller = mDacPanelManager.getController(deviceID);

            if (controller == null) {
                return;
            }

            // Controller already has some Preview -- nothing to do
            if (controller.hasPreview()) {
                return;
            }

            ObjectInfo objInfo = plugin.getObject(deviceID, PREVIEW_DAC_DOCKVIEW);

            if (objInfo == null) {
                return;
            }

            if (objInfo.object == null) {
                return;
            }

            Object obj = objInfo.object;

            if (obj instanceof DockViewInterface) {

                DockViewInterface dockView = (DockViewInterface) obj;

                controller.setPreview(dockView);
            }
        }
    }

    /**
     * The manager calls this for each new controller, so a preview that jpreview created earlier
     * is linked at once.
     */
    class NewDacControllerObserver implements NewControllerInterface {
        @Override
        public void newController(Object controller, int devID) {
            addPreviewDockView(devID);
        }
    }

    /**
     * jpreview passes a device ID when it creates a preview, which covers a controller that
     * existed before its preview.
     */
    class NewPreviewObserver implements Observer<Integer> {

        @Override
        public void update(Observable o, Integer arg) {
            addPreviewDockView(arg);
        }
    }

    class AcqCompletedHandler implements CallbackFuncInterface {

        @Override
        public void callbackFunction(long callbackParam, long userData) {
            // The long callback parameter is narrowed to int and used as the device ID.
            DacPanelController controller = mDacPanelManager.getController((int) callbackParam);
            controller.acqCompleted();
        }
    }

    class DacChangedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callbackParam, long userData) {
            DacPanelController controller = mDacPanelManager.getController((int) callbackParam);
            controller.dacChanged();
        }
    }

    class ExtDacChangedHandler implements CallbackFuncInterface {
        @Override
        public void callbackFunction(long callbackParam, long userData) {
            DacPanelController controller = mDacPanelManager.getController((int) callbackParam);
            controller.extDacChanged();

        }
    }
}
