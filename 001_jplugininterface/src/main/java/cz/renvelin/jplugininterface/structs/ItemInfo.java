package cz.renvelin.jplugininterface.structs;

import java.nio.ByteBuffer;

/**
 * A named, typed item (filter parameter, HW info item): count values of type in data.
 */
public class ItemInfo
{
	public String name;
	public String descr;
	public int type;
	public long count;
	public long flags;
	public ByteBuffer data;

	public ItemInfo()
	{
	}

	/**
	 * A direct buffer, so native code can reach its memory; it holds dataSize bytes and cannot
	 * grow.
	 */
	public ItemInfo(int dataSize)
	{
		data = ByteBuffer.allocateDirect(dataSize);
	}
}
