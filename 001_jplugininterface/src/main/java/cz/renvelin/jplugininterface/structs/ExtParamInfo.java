package cz.renvelin.jplugininterface.structs;

/**
 * A parameter of a function item: data type (DataTypes), count of values and description.
 */
public class ExtParamInfo
{
	/**
	 * One of the DataTypes codes, such as TYPE_I32.
	 */
	public int type;
	public int count;
	public String description;

	public ExtParamInfo()
	{
	}

	public ExtParamInfo(int type, int count, String description)
	{
		this.type = type;
		this.count = count;
		this.description = description;
	}
}
