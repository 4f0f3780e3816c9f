/*
 * Stand-in for the native host core's memory addresses: the "native addresses" the code passes
 * around are handles, each naming a buffer and a byte offset in it, so that address arithmetic
 * works. A handle is the buffer's number in the high 32 bits and the offset in the low 32 bits.
 * Buffers of the Java side are held weakly (their address dies with them); buffers the host
 * makes for strings (createCString) are held until released.
 */
package hoststub;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Handles
{
	private static final int SHIFT = 32;
	private static final long OFFSET_MASK = 0xffffffffL;

	/** A weakly held buffer with its number. */
	private static class Ref extends WeakReference<Buffer>
	{
		final long number;
		final int identity;

		Ref(Buffer b, long number, ReferenceQueue<Buffer> queue)
		{
			super(b, queue);
			this.number = number;
			this.identity = System.identityHashCode(b);
		}
	}

	private static final ReferenceQueue<Buffer> QUEUE = new ReferenceQueue<Buffer>();
	private static final Map<Long, Ref> BY_NUMBER = new HashMap<Long, Ref>();
	private static final Map<Integer, List<Ref>> BY_IDENTITY = new HashMap<Integer, List<Ref>>();
	/** Buffers the host made itself, kept alive until released. */
	private static final Map<Long, Buffer> OWNED = new HashMap<Long, Buffer>();
	private static long nextNumber = 1;

	/** Handle for a buffer (offset 0); the same buffer always gets the same handle. */
	public static synchronized long address(Buffer buffer)
	{
		if (buffer == null)
		{
			return 0;
		}
		expunge();
		int identity = System.identityHashCode(buffer);
		List<Ref> refs = BY_IDENTITY.get(identity);
		if (refs != null)
		{
			for (Ref r : refs)
			{
				if (r.get() == buffer)
				{
					return r.number << SHIFT;
				}
			}
		} else
		{
			refs = new ArrayList<Ref>(1);
			BY_IDENTITY.put(identity, refs);
		}
		Ref r = new Ref(buffer, nextNumber++, QUEUE);
		refs.add(r);
		BY_NUMBER.put(r.number, r);
		return r.number << SHIFT;
	}

	/** Handle for a new host-owned buffer holding the bytes of a string and a closing NUL. */
	public static synchronized long addressOfString(String s)
	{
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocateDirect(bytes.length + 1);
		b.put(bytes);
		long a = address(b);
		OWNED.put(a >>> SHIFT, b);
		return a;
	}

	/** Releases a host-owned buffer; false for an unknown address. */
	public static synchronized boolean release(long address)
	{
		return OWNED.remove(address >>> SHIFT) != null;
	}

	private static void expunge()
	{
		Reference<? extends Buffer> ref;
		while ((ref = QUEUE.poll()) != null)
		{
			Ref r = (Ref) ref;
			BY_NUMBER.remove(r.number);
			List<Ref> refs = BY_IDENTITY.get(r.identity);
			if (refs != null)
			{
				refs.remove(r);
				if (refs.isEmpty())
				{
					BY_IDENTITY.remove(r.identity);
				}
			}
		}
	}

	/** The buffer named by an address, or null. */
	public static synchronized Buffer buffer(long address)
	{
		if (address == 0)
		{
			return null;
		}
		Ref r = BY_NUMBER.get(address >>> SHIFT);
		return r == null ? null : r.get();
	}

	/** The byte offset within its buffer of an address. */
	public static int offset(long address)
	{
		return (int) (address & OFFSET_MASK);
	}

	/**
	 * A ByteBuffer view (little endian) starting at that address; null for an unknown address.
	 * For a buffer that is not a ByteBuffer the view is a copy.
	 */
	public static ByteBuffer resolve(long address)
	{
		Buffer b = buffer(address);
		if (b == null)
		{
			return null;
		}
		ByteBuffer bytes = b instanceof ByteBuffer ? ((ByteBuffer) b).duplicate() : ByteBuffer.wrap(bytesOf(b));
		bytes.clear();
		bytes.position(Math.min(offset(address), bytes.limit()));
		return bytes.slice().order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The NUL-terminated string at an address, or null for an unknown address. */
	public static String string(long address)
	{
		ByteBuffer b = resolve(address);
		if (b == null)
		{
			return null;
		}
		int n = 0;
		while (n < b.limit() && b.get(n) != 0)
		{
			n++;
		}
		byte[] bytes = new byte[n];
		b.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Copies length bytes from the address into dst; false for an unknown address. */
	public static boolean read(long address, byte[] dst, int length)
	{
		ByteBuffer b = resolve(address);
		if (b == null)
		{
			return false;
		}
		b.get(dst, 0, Math.min(length, b.remaining()));
		return true;
	}

	/** Copies length bytes of src to the address; false for an unknown address. */
	public static boolean write(long address, byte[] src, int length)
	{
		Buffer b = buffer(address);
		if (b == null)
		{
			return false;
		}
		int off = offset(address);
		if (b instanceof ByteBuffer)
		{
			ByteBuffer bb = ((ByteBuffer) b).duplicate();
			bb.clear();
			bb.position(Math.min(off, bb.limit()));
			bb.put(src, 0, Math.min(length, bb.remaining()));
			return true;
		}
		byte[] all = bytesOf(b);
		System.arraycopy(src, 0, all, off, Math.max(0, Math.min(length, all.length - off)));
		putBytes(b, all, all.length);
		return true;
	}

	/** The whole contents (0..capacity) of any buffer as little-endian bytes. */
	public static byte[] bytesOf(Buffer b)
	{
		int n = b.capacity();
		if (b instanceof ByteBuffer)
		{
			byte[] out = new byte[n];
			ByteBuffer d = ((ByteBuffer) b).duplicate();
			d.clear();
			d.get(out);
			return out;
		}
		ByteBuffer bytes = ByteBuffer.allocate(n * elementSize(b)).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++)
		{
			if (b instanceof IntBuffer) bytes.putInt(((IntBuffer) b).get(i));
			else if (b instanceof DoubleBuffer) bytes.putDouble(((DoubleBuffer) b).get(i));
			else if (b instanceof ShortBuffer) bytes.putShort(((ShortBuffer) b).get(i));
			else if (b instanceof LongBuffer) bytes.putLong(((LongBuffer) b).get(i));
			else if (b instanceof FloatBuffer) bytes.putFloat(((FloatBuffer) b).get(i));
			else if (b instanceof CharBuffer) bytes.putChar(((CharBuffer) b).get(i));
		}
		return bytes.array();
	}

	/** Writes up to length little-endian bytes into any buffer from its index 0. */
	public static void putBytes(Buffer b, byte[] src, int length)
	{
		length = Math.min(length, src.length);
		if (b instanceof ByteBuffer)
		{
			ByteBuffer d = ((ByteBuffer) b).duplicate();
			d.clear();
			d.put(src, 0, Math.min(length, d.capacity()));
			return;
		}
		ByteBuffer r = ByteBuffer.wrap(src, 0, length).order(ByteOrder.LITTLE_ENDIAN);
		int n = Math.min(b.capacity(), length / elementSize(b));
		for (int i = 0; i < n; i++)
		{
			if (b instanceof IntBuffer) ((IntBuffer) b).put(i, r.getInt());
			else if (b instanceof DoubleBuffer) ((DoubleBuffer) b).put(i, r.getDouble());
			else if (b instanceof ShortBuffer) ((ShortBuffer) b).put(i, r.getShort());
			else if (b instanceof LongBuffer) ((LongBuffer) b).put(i, r.getLong());
			else if (b instanceof FloatBuffer) ((FloatBuffer) b).put(i, r.getFloat());
			else if (b instanceof CharBuffer) ((CharBuffer) b).put(i, r.getChar());
		}
	}

	/** Capacity in bytes of any buffer. */
	public static int byteCapacity(Buffer b)
	{
		return b.capacity() * elementSize(b);
	}

	private static int elementSize(Buffer b)
	{
		if (b instanceof IntBuffer || b instanceof FloatBuffer) return 4;
		if (b instanceof DoubleBuffer || b instanceof LongBuffer) return 8;
		if (b instanceof ShortBuffer || b instanceof CharBuffer) return 2;
		return 1;
	}
}
