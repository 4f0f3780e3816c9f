package cz.renvelin.jplugininterface.structs;

/**
 * An instance of a filter.
 */
public class FilterInstItem
{
	public long itemID;
	public String name;

	public FilterInstItem(long itemID, String name)
	{
		this.itemID = itemID;
		this.name = name;
	}
}
