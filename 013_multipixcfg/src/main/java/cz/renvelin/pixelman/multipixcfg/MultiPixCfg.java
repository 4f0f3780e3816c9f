package cz.renvelin.pixelman.multipixcfg;

import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.multidevmgr.DockView;
import cz.renvelin.pixelman.shared.multidevmgr.MultiDevMgrWithDockView;

/**
 *
 * Pixelman plugin for loading individual pixel configuration into multiple chips.
 * It provides table gui to load pixel configuration files into multiple devices.
 *
 */
public class MultiPixCfg implements JPluginInterface {
    
    public static final String PLUGIN_NAME      = "multipixcfg";
    public static final String PLUGIN_NAME_LONG = "Multi Chip Pixel Cfg";
    
    private PixelmanFuncsInterface mFuncs;
    
    private MultiDevMgrWithDockView<MultiPixCfgController, DockView> mManager; 
    
    private DockView mDigitalTestDockView = new DockView("multipixcfgdock", "");
    
 
    /**
     * 
     * @return plugin name.
     */
    public String getPluginName() {
        return PLUGIN_NAME;
    }
    
    /**
     * 
     * @return Actual version of jPlugin interface. 
     */
    public int getAPIVersion() {
        // Returned to the plugin host as the jPlugin interface version this plugin implements.
        return 222;
    }

    /**
     * 
     * @return 0 on success or negative values otherwise
     */
    public int initializePlugin(PixelmanFuncsInterface pixelmanFuncs, final String tempDir, final String libDir) {
        
        // Initialization stops here with -1, before the manager exists, when the shared library
        // version check fails.
        if (!SharedFuncs.checkSharedVersion(19, PLUGIN_NAME)) {
            return -1;
        }

        mFuncs = pixelmanFuncs;
        
        // The raw type is used because the manager is built from the controller class object; it
        // creates one controller per device.
        mManager = new MultiDevMgrWithDockView(MultiPixCfgController.class, 
                                               mDigitalTestDockView, mFuncs); 
        mManager.initialize();
        
        return 0;
    }

    /**
     * Starts plugin manager.
     */
    public void startPlugin() {
        // Requires a successful initializePlugin, since mManager is only assigned there.
        mManager.start();
    }

    /**
     * Releases plugin manager.
     */
    public void finalizePlugin() {
        mManager.exit();
    }


    /**
     * The plugins manager interface is not needed here, so it is ignored.
     */
    public void setPluginsManagerInterface(JPluginsManagerInterface pim) {}
}
