package cz.renvelin.pixelman.shared.multidevmgr;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.Settings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * MultiDevMgr creates for each device a controller which is derived from DevControllerInterface
 * For each device, a settings file is used named [settings_prefix]_[chipboard_id].ini
 * 
 */
public class MultiDevMgr<I extends DevControllerInterface> {

	// Class of DevControllerInterface implementation
	protected Class<I> mObjectClass;

	//  devID -> DevControllerInterface implementation
	protected Hashtable<Integer, I> mControllers;
	protected PixelmanFuncsInterface mFuncs;

	// Set in createController()
	protected String mPluginName;

	protected NewControllerInterface mNewControllerInterface;
	protected NewControllerInterface mNewControllerAfterInitInterface;
	protected NewControllerInterface mNewControllerStarted;

	// Set in constructor
	protected String mConfigDirectory;


	public MultiDevMgr(Class<I> objectClass, PixelmanFuncsInterface pixelmanFuncs) {

		mNewControllerInterface = null;
		mNewControllerAfterInitInterface = null;
		mNewControllerStarted = null;

		mConfigDirectory = "configs";

		mObjectClass = objectClass;
		mFuncs = pixelmanFuncs;
		mControllers = new Hashtable<Integer, I>();

		// A one-element array works as an out parameter; "configs" stays if the call does not
		// overwrite it.
		String cfgPath[] = {"configs"};
		mFuncs.getCfgsPath(cfgPath);

		mConfigDirectory = cfgPath[0];
		// One trailing separator is removed because file paths are later built as directory + "/"
		// + name.
		if (mConfigDirectory.endsWith("\\") || mConfigDirectory.endsWith("/"))
			mConfigDirectory = mConfigDirectory.substring(0, mConfigDirectory.length() - 1);
	}

	/**
	 * Create controllers and init them.
	 */
	public void initialize() {
		// Register mpxctrl callbacks
		// mpxNew callback
		mFuncs.registerCallback("mpxctrl", "MpxDevNew", new MpxNewCallbackHandler(), 0L);
		// mpxChanged callback
		mFuncs.registerCallback("mpxctrl", "MpxDevChanged", new MpxChangedCallbackHandler(), 0L);

		// Get available devices -> create and init controllers
		List<Integer> devIDs = mFuncs.mpxCtrlGetMpxsList();
		// Each device is created and then initialised one at a time. The after-init hook therefore
		// sees a controller before the next device exists.
		for (Integer id : devIDs) {
			DevInfo devInfo = new DevInfo();
			mFuncs.mpxCtrlGetDevInfo(id, devInfo);

			I controller = createController(id, devInfo);
			initController(controller, id, devInfo);
		}
	}

	/**
	 * Start controllers
	 */
	public void start() {
		for (I controller : mControllers.values()) {
			startController(controller);
		}
	}

	public void exit() {
		for (I controller : mControllers.values()) {
			// Settings are saved after exit(), so any state written during exit reaches the file.
			controller.exit();
			controller.getSettings().saveToFile();
		}
	}


	/**
	 * Create a controller for the device and insert it into devID->controller table
	 * Receiver of the controller is notified by newControllerInterface
	 * 
	 * @param devID
	 * @param devInfo
	 * @return
	 */
	protected synchronized I createController(int devID, DevInfo devInfo) {
		// getInstance returns null on failure, and the next line's map put would then throw.
		I controller = (I) getInstance(mObjectClass);
		mControllers.put(devID, controller);
		// The plugin name is overwritten by each controller, so it holds the value from the last
		// one created.
		mPluginName = controller.getPluginName();

		// Open appropriate settings file
		Settings settings = new Settings(mConfigDirectory + "/" +
													controller.getSettingsFileNamePrefix() +
													"_" + devInfo.chipboardID + ".ini");
		controller.setSettings(settings);
		
		// Allow other objects do additional stuff with the controller
		if (mNewControllerInterface != null)
			mNewControllerInterface.newController(controller, devID);
		
		return controller;
	}

	protected synchronized void initController(I controller, int devID, DevInfo devInfo) {
		controller.init(mFuncs, devID, devInfo);
		
		// Allow other objects do additional stuff with the controller
		// (such as connecting observable interfaces to observers)
		if (mNewControllerAfterInitInterface != null)
			mNewControllerAfterInitInterface.newController(controller, devID);
	}


	/**
	 * Called when mpxChanged callback arrives
	 * 
	 * @param devID
	 */
	public synchronized void mpxChanged(int devID) {
		// This assumes the device is already known; an unknown ID gives null and throws below.
		I controller = mControllers.get(devID);

		// Save controller settings
		try {
			// The current settings are flushed to the old chipboard's file before the file is
			// switched.
			controller.saveSettings();
		} catch (Exception ex) { ex.printStackTrace(); }
		controller.getSettings().saveToFile();	// Controller settings saved

		// Load device info (chipboard ID)
		DevInfo devInfo = new DevInfo();
		mFuncs.mpxCtrlGetDevInfo(devID, devInfo);

		// Open appropriate new settings file
		Settings settings = new Settings(mConfigDirectory + "/" +
													controller.getSettingsFileNamePrefix() +
													"_" + devInfo.chipboardID + ".ini");
		controller.setSettings(settings);
		try {
			controller.loadSettings();
		} catch (Exception ex) { ex.printStackTrace(); }

		// Reconnects only after the new settings are loaded, so the reconnect uses them.
		controller.reconnect();
	}

	public synchronized void setNewControllerInterface(NewControllerInterface newControllerIface) {
		mNewControllerInterface = newControllerIface;
	}

	public synchronized void setNewControllerAfterInitObserver(NewControllerInterface newControllerIface) {
		mNewControllerAfterInitInterface = newControllerIface;
	}

	public synchronized void setNewControllerStarted(NewControllerInterface newControllerIface) {
		mNewControllerStarted = newControllerIface;
	}

	/**
	 * @param devID
	 * @return Controller corresponding to the devID. Returns null if not found.
	 */
	public I getController(int devID) {
		return mControllers.get(devID);
	}

	public List<I> getControllers() {
		// Returns a copy, so callers can iterate over it while callbacks add controllers.
		return new ArrayList<I>(mControllers.values());
	}

	/**
	 * @param _class
	 * @return Instance of the _class if possible, null otherwise
	 */
	protected static <I> I getInstance(Class<I> _class) {
		try {
			return _class.newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Start mpx controller and notify mNewControllerStarted receiver
	 */
	private void startController(I controller) {
		try {
			// A failed start is logged, and the started hook still runs for that controller.
			controller.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (mNewControllerStarted != null)
			mNewControllerStarted.newController(controller, controller.getDevID());
	}


	/**
	 * Callback handlers
	 */
	private class MpxNewCallbackHandler implements CallbackFuncInterface {
		public void callbackFunction(long callbackParam, long userData) {
			// Load device info
			DevInfo devInfo = new DevInfo();
			// The callback parameter carries the device ID, narrowed to int.
			mFuncs.mpxCtrlGetDevInfo((int)callbackParam, devInfo);

			I controller = createController((int)callbackParam, devInfo);
			initController(controller, (int)callbackParam, devInfo);
			// A device that arrives later is started straight away, because start() has already
			// run for the first ones.
			startController(controller);
			return;
		}
	}
	private class MpxChangedCallbackHandler implements CallbackFuncInterface {
		public void callbackFunction(long callbackParam, long userData) {
			mpxChanged((int)callbackParam);
			return;
		}
	}

}
