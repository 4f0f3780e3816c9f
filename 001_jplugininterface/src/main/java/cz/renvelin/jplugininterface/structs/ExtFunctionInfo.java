/*
 * Describes one function item for the host as plain public fields: its handler, input and output
 * parameter descriptions, names, flags, user data and ID.
 */
package cz.renvelin.jplugininterface.structs;

import static cz.renvelin.jplugininterface.PixelmanFuncsInterface.MAX_PARAM;

import cz.renvelin.jplugininterface.callbacks.PluginFuncInterface;

/**
 * A function item: its handler, parameters and names.
 */
public class ExtFunctionInfo
{
	public PluginFuncInterface pluginFuncInterface;
	public int paramInCount;
	public int paramOutCount;
	/**
	 * Both parameter arrays always have MAX_PARAM slots, and unused slots stay null.
	 */
	public ExtParamInfo[] paramsInfoIn = new ExtParamInfo[MAX_PARAM];
	public ExtParamInfo[] paramsInfoOut = new ExtParamInfo[MAX_PARAM];
	public String pluginName;
	public String functionName;
	public String description;
	public long flags;
	public long userData;
	public long funcID;

	public ExtFunctionInfo()
	{
	}

	public ExtFunctionInfo(PluginFuncInterface pluginFuncInterface, int paramInCount, int paramOutCount,
			ExtParamInfo[] paramsInfoIn, ExtParamInfo[] paramsInfoOut, String pluginName,
			String functionName, String description, long flags, long userData, long funcID)
	{
		this.pluginFuncInterface = pluginFuncInterface;
		this.paramInCount = paramInCount;
		this.paramOutCount = paramOutCount;
		// The given arrays are copied into the fixed ones rather than kept, at most MAX_PARAM
		// entries each. For example, a one-element array fills slot 0 only, and null leaves every
		// slot null.
		if (paramsInfoIn != null)
		{
			System.arraycopy(paramsInfoIn, 0, this.paramsInfoIn, 0, Math.min(paramsInfoIn.length, MAX_PARAM));
		}
		if (paramsInfoOut != null)
		{
			System.arraycopy(paramsInfoOut, 0, this.paramsInfoOut, 0, Math.min(paramsInfoOut.length, MAX_PARAM));
		}
		this.pluginName = pluginName;
		this.functionName = functionName;
		this.description = description;
		this.flags = flags;
		this.userData = userData;
		this.funcID = funcID;
	}
}
