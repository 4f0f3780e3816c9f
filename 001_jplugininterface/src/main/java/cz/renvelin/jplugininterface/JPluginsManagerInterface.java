package cz.renvelin.jplugininterface;

import java.util.List;

/**
 * Registry of loaded plugins. Pass ALL_DEVICES (-1) as devId when the object is not tied to one
 * device.
 */
public interface JPluginsManagerInterface
{
// Returns number of loaded plugins.
	public int getPluginInfoCount();

// Returns plugin info for the plugin with name pluginName.
	public JPluginInfoInterface getPluginInfo(String pluginName);

// Returns list of infos of all loaded plugins.
	public List<JPluginInfoInterface> getPluginInfos();

// Registers plugin object by plugin's name, used for later searching for additional features
// of the object.
	public boolean registerPluginObject(String pluginName, ObjectInfo objectInfo, int devId);
}
