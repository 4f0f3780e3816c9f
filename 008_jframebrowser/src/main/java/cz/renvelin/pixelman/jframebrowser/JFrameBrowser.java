/*
 * Plugin entry point the host drives through JPluginInterface. initializePlugin checks the shared
 * library version, keeps the host function interface, and creates and initializes a
 * FrameBrowserController. startPlugin starts the controller and then subscribes to four frame
 * events from the "mpxmgr" source, and finalizePlugin tells the controller to exit. Each callback
 * narrows its parameter to int and passes it as the frame ID to the matching controller handler.
 */
package cz.renvelin.pixelman.jframebrowser;

import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;

public class JFrameBrowser implements JPluginInterface {
    public static final String PLUGIN_NAME = "jframebrowser";
    public static final String PLUGIN_NAME_LONG = "Java Frame Browser";

	// --------------------------
	// Member variables
	// --------------------------
	private FrameBrowserController mFrameBrowser;

	private PixelmanFuncsInterface mFuncs;

	// --------------------------
	// Methods
	// --------------------------
	@Override 
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public int getAPIVersion() {
		return 222;
	}

	@Override
	public int initializePlugin(PixelmanFuncsInterface pixelmanFuncsInterface, String temporaryDirectory, String nativeLibDirectory) {
		// Initialization fails with -1 if the shared library check for version 19 fails, before
		// the controller is created.
		if (!SharedFuncs.checkSharedVersion(19, PLUGIN_NAME))
			return -1;

		mFuncs = pixelmanFuncsInterface;

        // Frame browser
        mFrameBrowser = new FrameBrowserController();
        mFrameBrowser.init(mFuncs);

        return 0;
	}
	
	@Override
	public void startPlugin() {
		// The controller is started before the callbacks are registered, so no frame event reaches
		// it before start.
		mFrameBrowser.start();
		
      // Callbacks
		registerCallbacks();
	}
	
	@Override
	public void finalizePlugin() {
        // Requires a successful initializePlugin, because mFrameBrowser is otherwise null.
        mFrameBrowser.exit();
    }

	@Override
	public void setPluginsManagerInterface(JPluginsManagerInterface pluginsManagerInterface) {
	}

	// --------------------------
	// Callbacks
	// --------------------------
	private void registerCallbacks() {
		// Each registration names the source, the event and a handler, with user data 0; the
		// handlers ignore userData.
		mFuncs.registerCallback("mpxmgr", "FrameCreated",
			new CallbackFuncInterface() {
				@Override
				public void callbackFunction(long callbackParam, long userData) {
					// callbackParam is cast to int, so only its low 32 bits become the frame ID.
					if (mFrameBrowser != null)
						mFrameBrowser.onNewFrame((int) callbackParam);
				}
			}, 0);

			mFuncs.registerCallback("mpxmgr", "FrameDelete",
				new CallbackFuncInterface() {
					@Override
					public void callbackFunction(long callbackParam, long userData) {
						if (mFrameBrowser != null)
							mFrameBrowser.onDeleteFrame((int) callbackParam);
					}
				}, 0);

			mFuncs.registerCallback("mpxmgr", "FrameDataChanged",
				new CallbackFuncInterface() {
					@Override
					public void callbackFunction(long callbackParam, long userData) {
						if (mFrameBrowser != null)
							mFrameBrowser.onFrameDataChange((int) callbackParam);
					}
				}, 0);

			mFuncs.registerCallback("mpxmgr", "FrameAttrChanged",
				new CallbackFuncInterface() {
					@Override
					public void callbackFunction(long callbackParam, long userData) {
						if (mFrameBrowser != null)
							mFrameBrowser.onFrameAttrChanged((int) callbackParam);
					}
				}, 0);

	}


}
