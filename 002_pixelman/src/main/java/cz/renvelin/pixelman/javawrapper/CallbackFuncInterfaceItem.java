/*
 * Pairs a CallbackFuncInterface function object with a long user-data value, both stored in public
 * mutable fields set by the constructor.
 */
package cz.renvelin.pixelman.javawrapper;

import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;

// Wrapper for slot functions
class CallbackFuncInterfaceItem{
	public CallbackFuncInterfaceItem(CallbackFuncInterface callbackFuncInterface, long aUserData)
	{
		func=callbackFuncInterface;
		userData=aUserData;		
	}

	public CallbackFuncInterface func;
	public long userData;	
}
