/*
 * Acts as the plugin entry point. It reports its name and API number, checks the shared-library
 * version and loads the native flasher library from the given directory. It then adds a
 * "Utilities" menu item whose handler creates one FlasherDialog on first use and shows it each
 * time. A failed version check or library load returns -1, and no menu item is added.
 */
package cz.renvelin.pixelman.jflasher;

import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;

import net.miginfocom.swing.MigLayout;

public class JFlasher  implements JPluginInterface {

    public static final String PLUGIN_NAME = "jflasher";
    public static final String PLUGIN_NAME_LONG = "Firmware Flasher";
    public static final String NATIVE_LIB_NAME = "JFlasherLib";

    private PixelmanFuncsInterface mFuncs;
    private FlasherDialog mDialog=null;

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public int getAPIVersion() {
        // A fixed number reported to the host.
        return 222;
    }

    @Override
    public int initializePlugin(PixelmanFuncsInterface pixelmanFuncsInterface, String temporaryDirectory, String nativeLibDirectory) {
        // Refuses to load unless the shared library version check for 19 passes.
        if(!SharedFuncs.checkSharedVersion(19, PLUGIN_NAME)) return -1;

        mFuncs = pixelmanFuncsInterface;
        checkExtDepencies();
        // On failure it prints the library directory and returns -1 before adding the menu item.
        if (!NativeFunctions.loadlibrary(nativeLibDirectory, NATIVE_LIB_NAME, true)){
            System.out.println(nativeLibDirectory);
            return -1;
        }
        addMenuItem();
        return 0;
    }

    @Override
    public void finalizePlugin() {
    }

    @Override
    public void startPlugin() {
    }

    @Override
    public void setPluginsManagerInterface(JPluginsManagerInterface pluginsManagerInterface) {
    }

    private void addMenuItem() {
        long[] itemID = new long[1];
        // The item id written into itemID is not kept.
        mFuncs.addMenuItem(PLUGIN_NAME, PLUGIN_NAME_LONG, "Utilities", new MenuHandler(), 0, itemID, 0);
    }

    private void checkExtDepencies() throws NoClassDefFoundError {//JPlugin should be always compiled with external dependencies, so we force NoClassDefFoundError if not found
        Object test = new String();
        boolean ret = false;

        ret = (test instanceof MigLayout);
    }

    class MenuHandler implements MenuFuncInterface {
        public void menuFunction(long mpxID) {
            // The dialog is created once and reused, so its open device and log persist between
            // menu uses; mpxID is not used.
            if(mDialog==null) mDialog = new FlasherDialog(mFuncs);
            mDialog.showDialog();
        }
    }

}
