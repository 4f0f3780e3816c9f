package cz.renvelin.pixelman.javawrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** Values to text and back through SharedFuncsNative over the stand-in. */
public class DataTextTest
{
	private static ByteBuffer buffer(int type, int count)
	{
		return ByteBuffer.allocateDirect(SharedFuncsNative.getDataTypeSize(type) * count).order(ByteOrder.nativeOrder());
	}

	@Test
	public void eachTypeReadsBackInItsTextForm()
	{
		// type, count, text given, text shown
		Object[][] cases = {
			{0, 2, "TRUE false", "TRUE FALSE"},
			{1, 8, "name", "name"},
			{2, 8, "abc", "abc"},
			{3, 2, "200 7", "200 7"},
			{4, 2, "-300 12", "-300 12"},
			{5, 1, "65535", "65535"},
			{6, 3, "1, -2, 3", "1 -2 3"},
			{7, 1, "4294967295", "4294967295"},
			{8, 1, "-9000000000", "-9000000000"},
			{9, 1, "18446744073709551615", "18446744073709551615"},
			{10, 1, "0.5", "0.5"},
			{11, 2, "1.0E-5 3", "1.0E-5 3.0"},
			{12, 2, "alpha|beta gamma", "alpha|beta gamma"},
		};
		for (Object[] c : cases)
		{
			int type = (Integer) c[0];
			int count = (Integer) c[1];
			ByteBuffer data = buffer(type, count);
			assertEquals("type " + type, 0, SharedFuncsNative.getDataFromString(type, data, count, (String) c[2]));
			String[] text = new String[1];
			assertEquals(0, SharedFuncsNative.getStringFromData(type, data, count, text, false));
			assertEquals("type " + type, c[3], text[0]);
		}
		ByteBuffer ints = buffer(6, 3);
		SharedFuncsNative.getDataFromString(6, ints, 3, "1 -2 3");
		assertEquals(-2, ints.getInt(4));
		assertEquals(4, SharedFuncsNative.getDataTypeSize(0));
	}

	@Test
	public void badTextIsRefusedAndLeavesTheData()
	{
		Object[][] cases = {{6, 1, "abc"}, {4, 1, "40000"}, {7, 1, "-1"}, {0, 1, "maybe"}, {6, 3, "1 2"}, {1, 3, "toolong"}};
		for (Object[] c : cases)
		{
			int type = (Integer) c[0];
			int count = (Integer) c[1];
			ByteBuffer data = buffer(type, count);
			data.put(0, (byte) 9);
			assertNotEquals("text " + c[2], 0, SharedFuncsNative.getDataFromString(type, data, count, (String) c[2]));
			assertEquals(9, data.get(0));
		}
	}
}
