package cz.renvelin.jplugininterface;

/**
 * Call order per the comments: setPluginsManagerInterface, then initializePlugin, then startPlugin
 * on menu use, finally finalizePlugin. initializePlugin returns an int, TRUE (1) or FALSE (0) from
 * PixelmanFuncsInterface, not a Java boolean.
 */
public interface JPluginInterface
{
// Current version of this API.
	public static final int API_VERSION = 204;

// Returns string with plugin's name.
	public String getPluginName();

// Returns API version number with which this plugin was compiled. Should be always equaled
// to API_VERSION constant.
	public int getAPIVersion();

// Called when plugin is loaded. Function should return TRUE in case of successful initialization,
// FALSE otherwise.
// pixInt - Interface for PixelMan. Contains pointer to PixelmanFuncs structure.
// userData - string data specified by user.
// cfgPath - path of configuration file.
	public int initializePlugin(PixelmanFuncsInterface pixInt, String userData, String cfgPath);

// Called when user perform some action with menu function which has associated this plugin's object
// with the function.
	public void startPlugin();

// Called just before plugin will be destroyed. Plugin should release all allocated data,
// interfaces, resources, etc.
	public void finalizePlugin();

// Called before initializePlugin() allow to pass PluginsManager interface to plugin which is
// used for registering objects.
	public void setPluginsManagerInterface(JPluginsManagerInterface pluginsMgr);
}
