/*
 * Pairs a FrameAttribFuncInterface function object with a long user-data value, both kept in
 * public mutable fields filled by the constructor.
 */
package cz.renvelin.pixelman.javawrapper;

import cz.renvelin.jplugininterface.callbacks.FrameAttribFuncInterface;

// Wrapper for slot functions
class FrameAttribFuncInterfaceItem{
	public FrameAttribFuncInterfaceItem(FrameAttribFuncInterface frameAttribFuncInterface, long aUserData)
	{
		func=frameAttribFuncInterface;
		userData=aUserData;		
	}

	public FrameAttribFuncInterface func;
	public long userData;	
}
