/*
 * Plugin entry point that creates and manages one preview controller per device.
 * setPluginsManagerInterface must be called before initializePlugin for the observable and the
 * per-device dock views to be published. initializePlugin checks dependencies, builds a
 * multi-device manager that feeds two dock views and hooks the acquisition-completed and
 * pixel-configuration callbacks. It also publishes an observable that fires with a device ID once
 * that device's controller starts. startPlugin and finalizePlugin start and exit the manager,
 * which exists only after a successful initializePlugin.
 */
package cz.renvelin.pixelman.jpreview;

import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.ObjectInfo;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.multidevmgr.DockView;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;
import cz.renvelin.pixelman.shared.multidevmgr.MultiDevMgrWithDockView;
import cz.renvelin.pixelman.shared.multidevmgr.NewControllerInterface;
import cz.renvelin.pixelman.shared.multidevmgr.TilesDockView;

import java.util.ArrayList;

import net.miginfocom.swing.MigLayout;

public class JPreview implements JPluginInterface {

	public static final String PLUGIN_NAME = "jpreview";

	public static final String DOCK_ID = "jpreviewdock";
	public static final String STG_SECTION_PREVIEWDOCK = "PreviewViewSettings";
	public static final String STG_PREFIX_PREVIEWDOCK = "View";
	
	public static final String PREVIEW_DAC_DOCKVIEW = "PreviewDacDockView";
	public static final String PREVIEW_DAC_DOCKVIEW_DSC = "DockView of Preview Window for Dac Panel";
	
	public static final String PREVIEW_CTRLUI_DOCKVIEW = "PreviewCtrlUiDockView";
	public static final String PREVIEW_CTRLUI_DOCKVIEW_DSC = "DockView of Preview Window for JMpxCtrlUI";
	public static final String NEW_PREVIEW_OBSERVABLE = "NewPreviewObservable";
	public static final String NEW_PREVIEW_OBSERVABLE_DSC = "Observable for New Preview Window (parameter devID)";
	
	private PixelmanFuncsInterface mPixelmanFuncs;
	private JPluginsManagerInterface mPluginsMgr = null;
	
	private MultiDevMgrWithDockView<PreviewController, DockViewInterface> mPreviewManager;
	/**
	 * The single dock shared by the per-device previews; the tiles dock below collects all
	 * previews in one view. initializePlugin passes both docks to the manager.
	 */
	private DockView mPreviewDockView = new DockView(DOCK_ID, "");
	private Observable<Integer> mNewPreviewObservable = new Observable<Integer>();
	
	// additional TILES dockview which contains all previews
	private TilesDockView mTilesPreviewDockView = new TilesDockView("jtilespreviewdock","Preview Overview");

	@Override public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override public int getAPIVersion() {
		return 222;
	}
	
	@Override
	public int initializePlugin(PixelmanFuncsInterface a_MpxFuncs, String a_TempDir, String a_NativeLibraryDir) {
		
		// A failed shared-library version check returns -1 before any state is set, leaving
		// mPreviewManager null.
		if(!SharedFuncs.checkSharedVersion(19, PLUGIN_NAME))
			return -1; //shared libs fail
		
		// Runs early, so a missing MigLayout library surfaces as NoClassDefFoundError during
		// initialization rather than later, when a dialog is laid out.
		checkExtDepencies();
		
		mPixelmanFuncs = a_MpxFuncs;
		JPreviewAPI.initialize(mPixelmanFuncs);

		ArrayList<DockViewInterface> dockViews = new ArrayList<DockViewInterface>();
		dockViews.add(mPreviewDockView);
		dockViews.add(mTilesPreviewDockView);
		
		mPreviewManager = new MultiDevMgrWithDockView<PreviewController, DockViewInterface>(PreviewController.class, dockViews, mPixelmanFuncs);		
		mPreviewManager.setNewControllerInterface(new NewPreviewControllerObserver());
		mPreviewManager.setNewControllerStarted(new PreviewControllerStartedObserver());
		mPreviewManager.initialize();
			
		// Both callbacks are registered under "mpxctrl", and their handlers treat the callback
		// parameter as a device ID.
		mPixelmanFuncs.registerCallback("mpxctrl", "AcqCompleted", new AcqCompletedHandler(), 0);
		mPixelmanFuncs.registerCallback("mpxctrl", "PixCfg", new PixelCfgChangedHandler(), 0);

		if(mPluginsMgr != null) {
			ObjectInfo objectInfo = new ObjectInfo(NEW_PREVIEW_OBSERVABLE, NEW_PREVIEW_OBSERVABLE, mNewPreviewObservable);
			// Device -1 registers the observable for the plugin as a whole, unlike the dock views,
			// which are registered under a real devID.
			mPluginsMgr.registerPluginObject(PLUGIN_NAME, objectInfo, -1);
		}
		
		return 0;
	}

	@Override
	public void finalizePlugin() {
		mPreviewManager.exit();
	}

	@Override
	public void startPlugin() {
		mPreviewManager.start();
	}
	
	@Override public void setPluginsManagerInterface(JPluginsManagerInterface a_PluginsMgr) {
		mPluginsMgr = a_PluginsMgr;
	}
	
	private void checkExtDepencies() throws NoClassDefFoundError {	
		
		// test-access to these classes
		Object x = new String();
		// The instanceof test against MigLayout forces that class to load; its result is never
		// used.
		boolean test = x instanceof MigLayout;
	}
	
	class NewPreviewControllerObserver implements NewControllerInterface {

		/**
		 * Registers the controller's two dock views, one for the DAC panel and one for the control
		 * UI, under this device ID. Nothing is registered when no plugins manager was set.
		 */
		@Override public void newController(Object controller, int devID) {
			PreviewController contrl = (PreviewController)controller;
			if(mPluginsMgr != null) {
				ObjectInfo objectInfoDac = new ObjectInfo(PREVIEW_DAC_DOCKVIEW, PREVIEW_DAC_DOCKVIEW_DSC, contrl.getDacPreviewDockView());
				ObjectInfo objectInfoCtrl = new ObjectInfo(PREVIEW_CTRLUI_DOCKVIEW, PREVIEW_CTRLUI_DOCKVIEW_DSC, contrl.getCtrlUiPreviewDockView());
				mPluginsMgr.registerPluginObject(PLUGIN_NAME, objectInfoDac, devID);
				mPluginsMgr.registerPluginObject(PLUGIN_NAME, objectInfoCtrl, devID);
			}
		}	
	}
	
	class PreviewControllerStartedObserver implements NewControllerInterface {

		@Override public void newController(Object controller, int devID) {
			// Passes the started device's ID to every observer of the observable published in
			// initializePlugin.
			mNewPreviewObservable.notifyObservers(new Integer(devID));
		}
	}

	class AcqCompletedHandler implements CallbackFuncInterface {
        public void callbackFunction(long callbackParam, long userData) {
			// The long parameter is narrowed to an int device ID. A device with no controller
			// yields null, and the event is dropped.
			PreviewController controller = (PreviewController)mPreviewManager.getController((int)callbackParam);
			if(controller != null)
				controller.onAcqCompleted();
        }
    }
	
	class PixelCfgChangedHandler implements CallbackFuncInterface {
        public void callbackFunction(long callbackParam, long userData) {
			// Uses the same device lookup as AcqCompletedHandler, so events for devices without a
			// controller are ignored.
			PreviewController controller = (PreviewController)mPreviewManager.getController((int)callbackParam);
			if(controller != null)
				controller.onPixCfgChanged();
        }
    }
}
