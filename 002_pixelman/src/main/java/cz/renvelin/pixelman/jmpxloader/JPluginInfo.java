/*
 * Holds a plugin's name, its path and a two-level map from device index to object name to
 * ObjectInfo. getObject without an index looks up device key -1, and either lookup returns null
 * when the device or the name is absent.
 */
package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.jplugininterface.JPluginInfoInterface;
import cz.renvelin.jplugininterface.ObjectInfo;

import java.util.HashMap;

public class JPluginInfo implements JPluginInfoInterface
{
	public String name;
	public String path;
	public HashMap<Integer, HashMap<String, ObjectInfo>> pluginObjects;
		
	public JPluginInfo(String aName, String aPath)
	{
		pluginObjects = new HashMap<Integer, HashMap<String, ObjectInfo>>();
		name = aName;
		path = aPath;
	}
	@Override
	public String getName() {
		return name;
	}
	public String getPath(){
		return path;
	}
	@Override
	public ObjectInfo getObject(String objectName) {
		return getObject(-1, objectName);
	}
	@Override
	public ObjectInfo getObject(int deviceIndex, String objectName) {
		HashMap<String, ObjectInfo> item = pluginObjects.get(deviceIndex);
		if(item == null)
			return null;
		
		return item.get(objectName);
	}	
}
