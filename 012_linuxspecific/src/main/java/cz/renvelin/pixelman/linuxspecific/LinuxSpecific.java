/*
 * Plugin entry point that creates a menu handler from the host functions and a small icon window
 * during initializePlugin; installMenu later attaches that handler's Swing popup menu to the
 * window and shows it. initializePlugin must run before installMenu, because installMenu uses
 * mMenuHandler and mMainFrame, which stay null until then.
 */
package cz.renvelin.pixelman.linuxspecific;

import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.pixelman.shared.JMpxLoaderExtensionInterface;
import cz.renvelin.pixelman.shared.PixelmanMenuHandler;

import javax.swing.JPopupMenu;

public class LinuxSpecific implements JPluginInterface, JMpxLoaderExtensionInterface {
    public final static String PLUGIN_NAME = "linuxspecific";
    public final static String PIXELMAN_ICON = "/resources/icon.png";

    private PixelmanFuncsInterface mPixelmanFuncs;
    private String mTemporaryDirectory;
    private CallbackFuncInterface mQuitCallback = null;
    private MenuFrame mMainFrame = null;
    private PixelmanMenuHandler mMenuHandler;

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public int initializePlugin(PixelmanFuncsInterface pixelmanFuncs, String temporaryDirectory, String nativeLibDirectory) {
        mPixelmanFuncs = pixelmanFuncs;
        mTemporaryDirectory = temporaryDirectory;

        mMenuHandler = new PixelmanMenuHandler(mPixelmanFuncs);

        mMainFrame = new MenuFrame();
        // The icon path is a plain string join with no separator added, so a temporary directory
        // of "/tmp" gives "/tmp/resources/icon.png".
        mMainFrame.initialize(mTemporaryDirectory+PIXELMAN_ICON);

        // Returns 0 on every path; an unreadable icon is handled inside MenuFrame and does not
        // change this result.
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

    @Override
    public int getAPIVersion() {
        return 222;
    }

    @Override
    public String getExtensionName() {
        return PLUGIN_NAME;
    }

    @Override
    public void setQuitCallbackInterface(CallbackFuncInterface quitCallback) {
        mQuitCallback = quitCallback;
    }

    @Override
    public void installMenu() {
        // Each call builds a new menu, and setPopupMenu drops the previous popup listener, so
        // repeated calls replace the menu rather than stacking several.
        JPopupMenu menu = mMenuHandler.createPixelmanMenuSwing();
        mMainFrame.setPopupMenu(menu);
        mMainFrame.setVisible(true);
    }
}
