/*
 * Serves as the plugin entry point. initializePlugin loads the native library, hands it the host's
 * function pointer, then builds two multi-device managers, one for equalization controllers and
 * one for DacDepend controllers, each bound to its own dock view. startPlugin and finalizePlugin
 * start and exit both managers, so they rely on initializePlugin having returned 0. After a failed
 * load the managers stay null.
 */
package cz.renvelin.pixelman.jthsequalization;

import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.multidevmgr.DockView;
import cz.renvelin.pixelman.shared.multidevmgr.MultiDevMgrWithDockView;

public class ThsEqualization implements JPluginInterface {

	public static final String PLUGIN_NAME = "thsequalization";
	public static final String PLUGIN_NAME_LONG = "Threshold Equalization";
	public static final String NATIVE_LIB_NAME = "ThsEqualizationLib";

	private PixelmanFuncsInterface mFuncs;
	
	private MultiDevMgrWithDockView<ThsEqualizationController, DockView> mManager;
	private MultiDevMgrWithDockView<DacDependController, DockView> mDacDependManager;

	private DockView mThsEqualizationDockView = new DockView("thsequalizationdock", "");
	private DockView mDacDependDockView = new DockView("dacdependdock", "");

	@Override
	public int initializePlugin(PixelmanFuncsInterface pixelmanFuncsInterface,
			String temporaryDirectory, String nativeLibDirectory) {
		mFuncs = pixelmanFuncsInterface;
		// Loading with verbose set to true logs the failure. The directory is also printed and -1
		// is returned, so the host sees that the plugin did not initialize.
		boolean loaded = NativeLib.loadlibrary(nativeLibDirectory, NATIVE_LIB_NAME, true);
		if (!loaded) {
			System.out.println(nativeLibDirectory);
			return -1;
		}

		// Must come after the load, because calling a native method before its library is loaded
		// throws UnsatisfiedLinkError.
		NativeLib.initialize(mFuncs.getPixelmanFuncsPointer());
		
		mManager = new MultiDevMgrWithDockView<ThsEqualizationController, DockView>(ThsEqualizationController.class, mThsEqualizationDockView, mFuncs);
		mManager.initialize();

		mDacDependManager = new MultiDevMgrWithDockView<DacDependController, DockView>(DacDependController.class, mDacDependDockView, mFuncs);
		mDacDependManager.initialize();
 
		return 0;
	}

	@Override
	public void startPlugin() {
		mManager.start();
		mDacDependManager.start();
	}

	@Override
	public void finalizePlugin() {
		mManager.exit(); 
		mDacDependManager.exit();
	}

	@Override
	public void setPluginsManagerInterface(JPluginsManagerInterface pluginsManagerInterface) {
		//not used, do nothing
	}

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public int getAPIVersion() {
		return 222;
	}
}
