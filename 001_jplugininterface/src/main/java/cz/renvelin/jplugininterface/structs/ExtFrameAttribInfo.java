package cz.renvelin.jplugininterface.structs;

import cz.renvelin.jplugininterface.callbacks.FrameAttribFuncInterface;

/**
 * A frame attribute template: the host calls getFrameAttribInterface for each new frame.
 */
public class ExtFrameAttribInfo
{
	public String attribName;
	public String description;
	public String pluginName;
	/**
	 * One of the DataTypes codes for the attribute's value.
	 */
	public int type;
	public long userData;
	public FrameAttribFuncInterface getFrameAttribInterface;
}
