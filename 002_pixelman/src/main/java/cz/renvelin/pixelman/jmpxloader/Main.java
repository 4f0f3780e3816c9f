/*
 * Starts and ends the program. main shows the license, and start brings up the splash and the host
 * and registers the loader's own Exit function, exit callback and About item. start then loads and
 * starts the plugins and, on Linux, the OS extension. main then polls until the host stops. The
 * Exit function, the host's exit callback, the extension's quit callback and the end of polling
 * all lead to exit.
 */
package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;
import cz.renvelin.jplugininterface.callbacks.PluginFuncInterface;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.pixelman.javawrapper.JavaWrapper;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.JMpxLoaderExtensionInterface;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.logging.FileLogger;

/**
 * The program's start: runs in the program's folder (the current directory), which holds lib/,
 * plugins/, ext/linuxspecific.jar, configs/, temp/, logs/ and natives/.
 */
public class Main {
	public static final String PLUGINS_DIR = "plugins";
	public static final String LIB_DIR = "lib";
	public static final String TEMP_DIR = "temp";
	public static final String LOGS_DIR = "logs";
	public static final String NATIVE_LIB_DIR = "natives";
	public static final String OS_EXTENSION = "ext/linuxspecific.jar";
	public static final String SETTINGS_FILE = Settings.CONFIG_DIR + "/" + PixelmanFuncsInterface.JMPX_LOADER_NAME + Settings.DEFAULT_EXT;
	public static final String MANAGER_INI = Settings.CONFIG_DIR + "/pixelman" + Settings.DEFAULT_EXT;
	public static final String PLUGINS_SECTION = "Plugins";

	private final String mWorkDir;
	private SplashScreen mSplash;
	private PixelmanFuncs mFuncs;
	private PluginsManager mPluginsManager;
	private Settings mSettings;

	/** Ends the program when the host or a plugin asks for it. */
	private final CallbackFuncInterface mExitCallback = new CallbackFuncInterface() {
		public void callbackFunction(long callbackParam, long userData) {
			exit();
		}
	};

	public Main(String workDir) {
		mWorkDir = workDir;
	}

	public static void main(String[] args) throws InterruptedException {
		String workDir = System.getProperty("user.dir");
		FileLogger.initialize(workDir + "/" + LOGS_DIR);
		// Declining the license ends the program before the host is started.
		if (!new LicenseWindow().getLicenseAgreement())
			System.exit(0);

		Main main = new Main(workDir);
		main.start();
		// Polls once a second; when the host stops on its own, exit does the shutdown.
		while (JavaWrapper.isManagerRunning())
			Thread.sleep(1000);
		main.exit();
	}

	/** Shows the splash, starts the host, loads and starts the plugins and the Linux menu. */
	public void start() {
		mSplash = new SplashScreen();
		mSplash.showSplashScreen();
		// Set before initManager, so messages and the license reported while the host starts reach
		// the splash; the license also goes to the About window.
		JavaWrapper.splashMessageInterface = new JavaWrapper.SplashMessageInterface() {
			public void splashMessage(String msg) {
				mSplash.status(msg);
			}

			public void splashLicense(String license) {
				mSplash.setLicence(license);
				AboutFrame.setLicence(license);
			}
		};
		JavaWrapper.initManager(JavaWrapper.MGRINIT_TRAYMENUEXIT, mWorkDir + "/" + MANAGER_INI);
		final String version = JavaWrapper.getPixelmanVersion();
		mSplash.setVersion(version);

		mFuncs = new PixelmanFuncs();
		// Published for the shared library, which reaches the host through this PixelmanFuncs.
		SharedFuncs.mPixelmanFuncs = mFuncs;
		JavaWrapper.registerExtPlugin(PixelmanFuncsInterface.JMPX_LOADER_NAME);
		mFuncs.addFuncItem(new ExtFunctionInfo(new PluginFuncInterface() {
			public int pluginFunc(long userData, long in, long out) {
				exit();
				return 0;
			}
		}, 0, 0, null, null, PixelmanFuncsInterface.JMPX_LOADER_NAME, "Exit", "Ends the program", 0L, 0L, 0L));
		mFuncs.registerCallback(PixelmanFuncsInterface.MPXMGR_NAME, PixelmanFuncsInterface.MPXMGR_CB_EXIT,
				mExitCallback, 0L);
		// The path "Help" lists the item as Help|About; the one-slot array receives its ID.
		mFuncs.addMenuItem(PixelmanFuncsInterface.JMPX_LOADER_NAME, "About", "Help", new MenuFuncInterface() {
			public void menuFunction(long menuParam) {
				new AboutFrame().initialize(version);
			}
		}, 0L, new long[1], 0L);

		mPluginsManager = new PluginsManager(mWorkDir, PLUGINS_DIR, mWorkDir + "/" + TEMP_DIR, LIB_DIR,
				mWorkDir + "/" + NATIVE_LIB_DIR, mFuncs);
		mPluginsManager.setStatusInterface(mSplash);
		mSettings = new Settings(mWorkDir + "/" + SETTINGS_FILE);
		// The plugin list comes from the Plugins section of the loader's settings file, which exit
		// writes back.
		mPluginsManager.loadPlugins(mSettings, PLUGINS_SECTION);
		mPluginsManager.startPlugins();

		if (SharedFuncs.isLinux()) {
			// The extension gets the same exit callback, so its quit item ends the program the
			// same way.
			JMpxLoaderExtensionInterface extension = mPluginsManager.loadOsExtension(mWorkDir + "/" + OS_EXTENSION);
			if (extension != null) {
				extension.setQuitCallbackInterface(mExitCallback);
				extension.installMenu();
			}
		}
		mSplash.setVisible(false);
		mSplash.dispose();
	}

	/** Unloads the plugins, saves their list, stops the host and ends the program. */
	public synchronized void exit() {
		// Synchronized, so concurrent exit requests run one at a time; System.exit at the end
		// keeps a waiting caller from ever running the sequence again.
		mPluginsManager.finalizePlugins();
		mPluginsManager.savePluginsListToSettings(mSettings, PLUGINS_SECTION);
		mSettings.saveToFile();
		// Settings are written while the host is still up, and the JVM ends only after the host is
		// stopped.
		JavaWrapper.exitManager();
		System.exit(0);
	}
}
