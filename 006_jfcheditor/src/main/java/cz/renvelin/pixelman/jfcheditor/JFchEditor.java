/*
 * Plugin entry point that hands all editor work to an FChEdtController. initializePlugin stores
 * the host functions, then creates and initializes the controller. startPlugin and finalizePlugin
 * only forward to that controller, so they need a successful initialization first.
 */
package cz.renvelin.pixelman.jfcheditor;

import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;

/**
 * Class implementing main plugin functions.
 */
public class JFchEditor implements JPluginInterface {

  public static final String PLUGIN_NAME = "jfcheditor";
  public static final String PLUGIN_NAME_LONG = "Java Filter Chain Editor";

  private FChEdtController mFChController;
  private PixelmanFuncsInterface mFuncs;

  @Override
  public int initializePlugin(PixelmanFuncsInterface pixelmanFuncsInterface,
                              String temporaryDirectory, String nativeLibDirectory) {

    // Initialization fails with -1 if the shared library version check for 19 does not pass, and
    // no controller is then created.
    if (!SharedFuncs.
      checkSharedVersion(19, PLUGIN_NAME)) {
      return -1;
    }
    mFuncs = pixelmanFuncsInterface;
    // The controller exists only after the version check passes; start and exit both depend on it.
    mFChController = new FChEdtController();
    mFChController.init(mFuncs);

    return 0;
  }

  @Override
  public void startPlugin() {
    mFChController.start();
  }

  @Override
  public void finalizePlugin() {
    mFChController.exit();
  }

  /**
   * The plugins manager interface is accepted but not kept.
   */
  @Override
  public void setPluginsManagerInterface(
    JPluginsManagerInterface pluginsManagerInterface) {
  }

  @Override
  public int getAPIVersion() {
    return 222;
  }

  @Override
  public String getPluginName() {
    return PLUGIN_NAME;
  }
}
