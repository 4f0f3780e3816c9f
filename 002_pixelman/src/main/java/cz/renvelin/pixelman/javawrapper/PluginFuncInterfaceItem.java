/*
 * Pairs a PluginFuncInterface function with a long user-data value in public fields set by the
 * constructor.
 */
package cz.renvelin.pixelman.javawrapper;

import cz.renvelin.jplugininterface.callbacks.PluginFuncInterface;

class PluginFuncInterfaceItem{
	public PluginFuncInterfaceItem(PluginFuncInterface pluginFuncInterface, long aUserData)
	{
		func=pluginFuncInterface;
		userData=aUserData;		
	}

	public PluginFuncInterface func;
	public long userData;	
}
