/*
 * Pairs a MenuFuncInterface function with a long user-data value in public fields set by the
 * constructor.
 */
package cz.renvelin.pixelman.javawrapper;

import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;

class MenuFuncInterfaceItem{
	public MenuFuncInterfaceItem(MenuFuncInterface menuFuncInterface, long aUserData)
	{
		func=menuFuncInterface;
		userData=aUserData;		
	}

	public MenuFuncInterface func;
	public long userData;	
}
