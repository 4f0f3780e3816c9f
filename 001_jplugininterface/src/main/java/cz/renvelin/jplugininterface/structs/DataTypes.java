/*
 * Maps the numeric data type codes 0 to 12 to short names; each code is also the index of its name
 * in NAMES, so the constants and the array must keep the same order.
 */
package cz.renvelin.jplugininterface.structs;

/**
 * Data type codes of function parameters, frame attributes and info items.
 */
public class DataTypes
{
	public static final int TYPE_BOOL = 0;
	public static final int TYPE_CHAR = 1;
	public static final int TYPE_UCHAR = 2;
	public static final int TYPE_BYTE = 3;
	public static final int TYPE_I16 = 4;
	public static final int TYPE_U16 = 5;
	public static final int TYPE_I32 = 6;
	public static final int TYPE_U32 = 7;
	public static final int TYPE_I64 = 8;
	public static final int TYPE_U64 = 9;
	public static final int TYPE_FLOAT = 10;
	public static final int TYPE_DOUBLE = 11;
	public static final int TYPE_STRING = 12;

	private static final String[] NAMES = {"bool", "char", "uchar", "byte", "i16", "u16", "i32",
		"u32", "i64", "u64", "float", "double", "string"};

	public static String dataTypeToString(int type)
	{
		// Codes outside 0..12, such as 13 or -1, yield "unknown" instead of an index error.
		if (type < 0 || type >= NAMES.length)
		{
			return "unknown";
		}
		return NAMES[type];
	}
}
