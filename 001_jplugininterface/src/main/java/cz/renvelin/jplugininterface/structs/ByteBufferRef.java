package cz.renvelin.jplugininterface.structs;

import java.nio.ByteBuffer;

/**
 * Holder of a buffer handed out by the host.
 */
public class ByteBufferRef
{
	/**
	 * The holder lets a callee hand back a new buffer, which a plain parameter could not.
	 */
	public ByteBuffer buffer;
}
