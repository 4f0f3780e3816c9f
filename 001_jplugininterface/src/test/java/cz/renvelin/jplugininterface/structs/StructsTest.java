/*
 * Checks the type-name lookup, including codes outside the table, and the splitting of a chain's
 * '|'-separated filter names.
 */
package cz.renvelin.jplugininterface.structs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StructsTest
{
	@Test
	public void dataTypeNamesFollowTheCodes()
	{
		assertEquals("bool", DataTypes.dataTypeToString(DataTypes.TYPE_BOOL));
		assertEquals("u32", DataTypes.dataTypeToString(7));
		assertEquals("double", DataTypes.dataTypeToString(11));
		assertEquals("string", DataTypes.dataTypeToString(12));
		// 13 is one past the last code (string), so it falls outside the table.
		assertEquals("unknown", DataTypes.dataTypeToString(13));
		assertEquals("unknown", DataTypes.dataTypeToString(-1));
	}

	@Test
	public void filterNamesAreSplitFromTheHostsList()
	{
		ExtFilterChainInfo info = new ExtFilterChainInfo();
		assertEquals(0, info.getFilterNames().length);
		// The trailing '|' leaves an empty piece that is not returned, so only two names remain.
		info.filterNames = "Threshold|Mask|";
		assertArrayEquals(new String[] {"Threshold", "Mask"}, info.getFilterNames());
	}
}
