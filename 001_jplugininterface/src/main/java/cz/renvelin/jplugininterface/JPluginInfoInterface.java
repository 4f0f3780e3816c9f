package cz.renvelin.jplugininterface;

/**
 * View of one loaded plugin as handed out by the plugins manager; objects are looked up by name,
 * optionally narrowed by device ID.
 */
public interface JPluginInfoInterface
{
// Special Device ID value. Used for ObjectInfo if device ID is not needed to
// be set at the moment of object registration.
	public static final int ALL_DEVICES = -1;

// Returns name of this plugin instance.
	public String getName();

// Returns path of this plugin instance.
	public String getPath();

// Returns Object Info for this plugin with name specified in objectName parameter.
	public ObjectInfo getObject(String objectName);

// Returns Object Info for this plugin with name specified in objectName parameter
// and device ID equals to deviceID parameter.
	public ObjectInfo getObject(int deviceID, String objectName);
}
