/*
 * Stand-in for the native host core's typed values: sizes, reading and writing values of the
 * data type codes (cz.renvelin.jplugininterface.structs.DataTypes) in little-endian bytes, and
 * their text forms (shown by getStringFromData, parsed by getDataFromString).
 */
package hoststub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Values
{
	public static final int BOOL = 0, CHAR = 1, UCHAR = 2, BYTE = 3, I16 = 4, U16 = 5, I32 = 6, U32 = 7,
			I64 = 8, U64 = 9, FLOAT = 10, DOUBLE = 11, STRING = 12;

	/** Size of a pointer (a handle, see Handles). */
	public static final int POINTER_SIZE = 8;

	/** Size in bytes of one item of a type; 0 for an unknown type. BOOL is a 4-byte int. */
	public static int size(int type)
	{
		switch (type)
		{
			case CHAR: case UCHAR: case BYTE: return 1;
			case I16: case U16: return 2;
			case BOOL: case I32: case U32: case FLOAT: return 4;
			case I64: case U64: case DOUBLE: return 8;
			case STRING: return POINTER_SIZE;
			default: return 0;
		}
	}

	/** Little-endian view of a buffer from its index 0. */
	public static ByteBuffer le(ByteBuffer b)
	{
		ByteBuffer d = b.duplicate();
		d.clear();
		return d.order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Gets one item of a type as a double (unsigned types as unsigned). */
	public static double get(ByteBuffer b, int type)
	{
		switch (type)
		{
			case BOOL: return b.getInt() != 0 ? 1 : 0;
			case CHAR: return b.get();
			case UCHAR: case BYTE: return b.get() & 0xff;
			case I16: return b.getShort();
			case U16: return b.getShort() & 0xffff;
			case I32: return b.getInt();
			case U32: return b.getInt() & 0xffffffffL;
			case I64: return b.getLong();
			case U64: { long l = b.getLong(); return l >= 0 ? l : (l >>> 1) * 2.0 + (l & 1); }
			case FLOAT: return b.getFloat();
			case DOUBLE: return b.getDouble();
			default: return b.getLong();
		}
	}

	/** Puts one item of a type, cast from a double as C casts it. */
	public static void put(ByteBuffer b, int type, double d)
	{
		long l = d >= 9.223372036854775807E18 ? new java.math.BigDecimal(d).toBigInteger().longValue() : (long) d;
		switch (type)
		{
			case BOOL: b.putInt(d != 0 ? 1 : 0); break;
			case CHAR: case UCHAR: case BYTE: b.put((byte) l); break;
			case I16: case U16: b.putShort((short) l); break;
			case I32: case U32: b.putInt((int) l); break;
			case FLOAT: b.putFloat((float) d); break;
			case DOUBLE: b.putDouble(d); break;
			default: b.putLong(l);
		}
	}

	/** The value a double keeps when stored as a type. */
	public static double cast(int type, double d)
	{
		ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		put(b, type, d);
		b.flip();
		return get(b, type);
	}

	// ---- text forms ----

	/**
	 * Text of count items of a type at the start of data: BOOL TRUE/FALSE, numbers separated by
	 * spaces, CHAR/UCHAR the C string, STRING the strings the pointers name, separated by '|'.
	 * Null when the data is too short.
	 */
	public static String toText(int type, ByteBuffer data, int count, boolean stripTrailDoubleZeros)
	{
		ByteBuffer b = le(data);
		int size = size(type);
		if (size == 0 || count < 0)
		{
			return null;
		}
		if (type == CHAR || type == UCHAR)
		{
			int n = 0;
			int max = Math.min(count, b.limit());
			while (n < max && b.get(n) != 0)
			{
				n++;
			}
			byte[] bytes = new byte[n];
			b.get(bytes);
			return new String(bytes, type == CHAR ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		}
		if ((long) count * size > b.limit())
		{
			return null;
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
			{
				s.append(type == STRING ? "|" : " ");
			}
			switch (type)
			{
				case BOOL: s.append(b.getInt() != 0 ? "TRUE" : "FALSE"); break;
				case U64: s.append(Long.toUnsignedString(b.getLong())); break;
				case I64: s.append(b.getLong()); break;
				case FLOAT: s.append(number(Float.toString(b.getFloat()), stripTrailDoubleZeros)); break;
				case DOUBLE: s.append(number(Double.toString(b.getDouble()), stripTrailDoubleZeros)); break;
				case STRING: { String str = Handles.string(b.getLong()); s.append(str == null ? "" : str); break; }
				default: s.append((long) get(b, type));
			}
		}
		return s.toString();
	}

	private static String number(String text, boolean strip)
	{
		if (strip && text.endsWith(".0"))
		{
			return text.substring(0, text.length() - 2);
		}
		return text;
	}

	/**
	 * Parses text into count items of a type at the start of data; false (and data unchanged)
	 * when the text is not count values of the type or does not fit.
	 */
	public static boolean fromText(int type, ByteBuffer data, int count, String text)
	{
		ByteBuffer b = le(data);
		int size = size(type);
		if (size == 0 || text == null || count < 0)
		{
			return false;
		}
		if (type == CHAR || type == UCHAR)
		{
			byte[] bytes = text.getBytes(type == CHAR ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
			if (bytes.length > Math.min(count, b.limit()))
			{
				return false;
			}
			b.put(bytes);
			if (b.position() < Math.min(count, b.limit()))
			{
				b.put((byte) 0);
			}
			return true;
		}
		if ((long) count * size > b.limit())
		{
			return false;
		}
		String trimmed = text.trim();
		String[] parts = type == STRING ? text.split("\\|", -1)
				: trimmed.isEmpty() ? new String[0] : trimmed.split("[\\s,;]+");
		if (parts.length != count)
		{
			return false;
		}
		List<Object> values = new ArrayList<Object>();
		for (String p : parts)
		{
			Object v = parse(type, p.trim());
			if (v == null)
			{
				return false;
			}
			values.add(v);
		}
		for (Object v : values)
		{
			if (type == STRING)
			{
				b.putLong(Handles.addressOfString((String) v));
			} else if (v instanceof Long && size == 8)
			{
				b.putLong((Long) v);
			} else if (v instanceof Long)
			{
				put(b, type, (Long) v);
			} else
			{
				put(b, type, (Double) v);
			}
		}
		return true;
	}

	/** One value of a type: a Long for integer types, a Double for FLOAT/DOUBLE, null if invalid. */
	private static Object parse(int type, String p)
	{
		if (type == STRING)
		{
			return p;
		}
		if (type == BOOL)
		{
			if (p.equalsIgnoreCase("TRUE") || p.equals("1")) return 1L;
			if (p.equalsIgnoreCase("FALSE") || p.equals("0")) return 0L;
			return null;
		}
		if (type == FLOAT || type == DOUBLE)
		{
			try
			{
				return Double.valueOf(p);
			} catch (NumberFormatException ex)
			{
				return null;
			}
		}
		BigInteger v;
		try
		{
			v = new java.math.BigDecimal(p).toBigIntegerExact();
		} catch (NumberFormatException | ArithmeticException ex)
		{
			return null;
		}
		BigInteger min, max;
		switch (type)
		{
			case BYTE: min = BigInteger.valueOf(-128); max = BigInteger.valueOf(255); break;
			case I16: min = BigInteger.valueOf(Short.MIN_VALUE); max = BigInteger.valueOf(Short.MAX_VALUE); break;
			case U16: min = BigInteger.ZERO; max = BigInteger.valueOf(0xffff); break;
			case I32: min = BigInteger.valueOf(Integer.MIN_VALUE); max = BigInteger.valueOf(Integer.MAX_VALUE); break;
			case U32: min = BigInteger.ZERO; max = BigInteger.valueOf(0xffffffffL); break;
			case I64: min = BigInteger.valueOf(Long.MIN_VALUE); max = BigInteger.valueOf(Long.MAX_VALUE); break;
			default: min = BigInteger.ZERO; max = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
		}
		if (v.compareTo(min) < 0 || v.compareTo(max) > 0)
		{
			return null;
		}
		return v.longValue();
	}
}
