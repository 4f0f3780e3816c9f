package cz.renvelin.jplugininterface.structs;

/**
 * An attribute of a frame: name, description, data type and size in bytes.
 */
public class ExtFrameAttrib
{
	public String name;
	public String desc;
	public int type;
	/**
	 * Byte length of the value, not its count: two doubles give 16.
	 */
	public long size;
}
