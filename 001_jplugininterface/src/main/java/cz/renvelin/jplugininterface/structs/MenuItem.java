package cz.renvelin.jplugininterface.structs;

/**
 * An item of the host's menu: its "A|B|Item" path and ID.
 */
public class MenuItem
{
	public long itemID;
	/**
	 * The full path joined with '|': menu "Tools|Sub" and item "Item" give "Tools|Sub|Item".
	 */
	public String name;

	public MenuItem(long itemID, String name)
	{
		this.itemID = itemID;
		this.name = name;
	}
}
