package cz.renvelin.pixelman.javawrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cz.renvelin.jplugininterface.callbacks.PluginFuncInterface;
import cz.renvelin.jplugininterface.structs.DataTypes;
import cz.renvelin.jplugininterface.structs.ExtCBEventInfo;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.jplugininterface.structs.ExtFrameAttrib;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.ExtParamInfo;
import cz.renvelin.jplugininterface.structs.ItemInfo;
import cz.renvelin.jplugininterface.structs.MenuItem;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.buffersutils.AbstractParameter;
import cz.renvelin.pixelman.shared.buffersutils.CHAR;
import cz.renvelin.pixelman.shared.buffersutils.DOUBLE;
import cz.renvelin.pixelman.shared.buffersutils.I32;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;
import cz.renvelin.pixelman.shared.buffersutils.STRING;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The host's registries through PixelmanFuncs over the stand-in. */
public class HostRegistriesTest
{
	private final PixelmanFuncs mFuncs = new PixelmanFuncs();

	@Test
	public void listWalksFindWhatWasRegistered()
	{
		long[] menuID = new long[1];
		assertEquals(0, mFuncs.addMenuItem("liststest", "Item", "Tools|Sub", null, 0, menuID, 0));
		boolean menuFound = false;
		for (MenuItem item : mFuncs.getMenuItemsList())
			menuFound |= item.itemID == menuID[0] && item.name.equals("Tools|Sub|Item");
		assertTrue(menuFound);

		mFuncs.addFuncItem(new ExtFunctionInfo(null, 1, 0, new ExtParamInfo[] {new ExtParamInfo(DataTypes.TYPE_I32, 1, "x")},
				null, "liststest", "Fn", "a function", 0, 0, 0));
		ExtFunctionInfo byName = new ExtFunctionInfo();
		assertEquals(0, mFuncs.getFuncItem("liststest", "Fn", byName));
		ExtFunctionInfo listed = null;
		for (ExtFunctionInfo info : mFuncs.getRegFuncsList())
			if ("liststest".equals(info.pluginName) && "Fn".equals(info.functionName))
				listed = info;
		assertNotNull(listed);
		assertEquals(byName.funcID, listed.funcID);
		assertEquals(DataTypes.TYPE_I32, listed.paramsInfoIn[0].type);

		ExtCBEventInfo event = new ExtCBEventInfo();
		event.pluginName = "liststest";
		event.cbEventName = "Happened";
		long[] eventID = new long[1];
		assertEquals(0, mFuncs.addCBEvent(event, eventID));
		boolean eventFound = false;
		for (ExtCBEventInfo info : mFuncs.getRegCBEventsList())
			eventFound |= info.eventID == eventID[0] && info.cbEventName.equals("Happened");
		assertTrue(eventFound);

		// two chains, so that the probe-and-fetch walk steps from one to the next
		long threshold = filterID("Threshold");
		long binary = filterID("Binary");
		long[] chainA = new long[1];
		long[] chainB = new long[1];
		mFuncs.createFilterChain("liststest", "A", chainA);
		mFuncs.createFilterChain("liststest", "B", chainB);
		mFuncs.addToFilterChain(chainA[0], threshold, 0xFFFFFFFFL);
		mFuncs.addToFilterChain(chainA[0], binary, 0xFFFFFFFFL);
		mFuncs.addToFilterChain(chainB[0], binary, 0xFFFFFFFFL);
		List<String> chains = new ArrayList<String>();
		for (ExtFilterChainInfo info : mFuncs.getFilterChainsList())
			if (info.filterChainID == chainA[0] || info.filterChainID == chainB[0])
				chains.add(info.filterChainName + "=" + String.join(",", info.getFilterNames()) + ":" + info.filterIDs.length);
		assertEquals(List.of("A=Threshold,Binary:2", "B=Binary:1"), chains);

		int[] frameA = new int[1];
		int[] frameB = new int[1];
		mFuncs.createFrame(frameA, 4, 4, DataTypes.TYPE_I16, "liststest");
		mFuncs.createFrame(frameB, 4, 4, DataTypes.TYPE_I16, "liststest");
		assertTrue(mFuncs.getFrameIDsList().containsAll(List.of(frameA[0], frameB[0])));
		mFuncs.closeFrame(frameB[0], null);
		assertTrue(!mFuncs.getFrameIDsList().contains(frameB[0]));

		mFuncs.addFrameAttrib(frameA[0], "Range", "min and max", DataTypes.TYPE_DOUBLE, new byte[16], 2);
		mFuncs.addFrameAttrib(frameA[0], "Note", "a note", DataTypes.TYPE_CHAR, "hi".getBytes(), 3);
		List<String> attribs = new ArrayList<String>();
		for (ExtFrameAttrib a : mFuncs.getFrameAttribsList(frameA[0]))
			attribs.add(a.name + ":" + a.size);
		assertEquals(List.of("Range:16", "Note:2"), attribs);
	}

	private long filterID(String name)
	{
		for (ExtFunctionInfo info : mFuncs.getRegFuncsList())
			if (name.equals(info.functionName) && (info.flags & 1) != 0 && info.paramInCount == 2)
				return info.funcID;
		throw new AssertionError("no filter " + name);
	}

	@Test
	public void filterChainFiltersAFrame()
	{
		long[] inst = new long[1];
		assertEquals(0, mFuncs.createFilterInst(filterID("Threshold"), "above five", inst));
		ItemInfo par = new ItemInfo();
		int[] size = new int[1];
		mFuncs.getFilterPar(inst[0], 0, par, size);
		ByteBuffer value = ByteBuffer.allocateDirect(size[0] * (int) par.count).order(ByteOrder.nativeOrder());
		value.putDouble(0, 5);
		assertEquals(0, mFuncs.setFilterPar(inst[0], 0, value, value.capacity()));

		long[] chain = new long[1];
		mFuncs.createFilterChain("filtertest", "Threshold only", chain);
		mFuncs.addToFilterChain(chain[0], inst[0], 0xFFFFFFFFL);
		int[] frame = new int[1];
		mFuncs.createFrame(frame, 4, 1, DataTypes.TYPE_DOUBLE, "filtertest");
		ByteBuffer data = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
		data.asDoubleBuffer().put(new double[] {1, 5, 9, 3});
		mFuncs.setFrameData(frame[0], data, 32);

		int[] filtered = new int[1];
		assertEquals(0, mFuncs.getFilteredFrame(chain[0], frame[0], filtered));
		assertArrayEquals(new double[] {0, 5, 9, 0}, doubles(filtered[0]), 0);
		mFuncs.addToFilterChain(chain[0], filterID("Binary"), 0xFFFFFFFFL);
		mFuncs.getFilteredFrame(chain[0], frame[0], filtered);
		assertArrayEquals(new double[] {0, 1, 1, 0}, doubles(filtered[0]), 0);
	}

	private double[] doubles(int frameID)
	{
		long[] w = new long[1];
		long[] h = new long[1];
		mFuncs.getFrameSize(frameID, w, h);
		ByteBuffer b = ByteBuffer.allocateDirect((int) (w[0] * h[0] * 8)).order(ByteOrder.nativeOrder());
		mFuncs.getFrameData(frameID, b, new long[] {b.capacity()}, DataTypes.TYPE_DOUBLE);
		double[] d = new double[(int) (w[0] * h[0])];
		b.asDoubleBuffer().get(d);
		return d;
	}

	@Test
	public void menuItemReachesItsHandlerOnTheSwingThread()
	{
		final List<String> calls = new ArrayList<String>();
		mFuncs.registerCallback("mpxmgr", "MenuChanged", (param, userData) -> calls.add("changed"), 0);
		long[] id = new long[1];
		mFuncs.addMenuItem("menutest", "Run", "Utilities", param -> calls.add(param + " " + SwingUtilities.isEventDispatchThread()),
				42, id, 0);
		assertEquals(0, mFuncs.callMenuItemByID(id[0]));
		assertEquals(List.of("changed", "42 true"), calls);
	}

	@Test
	public void functionItemGetsAndReturnsPackedParameters()
	{
		SharedFuncs.mPixelmanFuncs = mFuncs;
		PluginFuncInterface scale = (userData, in, out) -> {
			AbstractParameter[] p = new Parameters(in, new I32(), new DOUBLE(), new STRING()).getParams();
			new Parameters(new DOUBLE(p[0].getI32() * p[1].getDOUBLE()), new CHAR(p[2].getSTRING() + "!"))
					.setDataToPointer(out);
			return (int) userData;
		};
		mFuncs.addFuncItem(new ExtFunctionInfo(scale, 3, 2, null, null, "functest", "Scale", "", 0, 11, 0));

		Parameters in = new Parameters(new I32(4), new DOUBLE(0.5), new STRING("ab"));
		Parameters out = new Parameters(new DOUBLE(), new CHAR(3));
		assertEquals(11, mFuncs.callFuncItem("functest", "Scale", in.getBuffer(), out.getBuffer()));
		AbstractParameter[] result = out.getParams();
		assertEquals(2.0, result[0].getDOUBLE(), 0);
		assertEquals("ab!", result[1].getCHAR());
	}

	@Test
	public void callbackEventReachesItsHandler()
	{
		ExtCBEventInfo event = new ExtCBEventInfo();
		event.pluginName = "eventtest";
		event.cbEventName = "Done";
		long[] id = new long[1];
		mFuncs.addCBEvent(event, id);
		final List<Long> got = new ArrayList<Long>();
		mFuncs.registerCallback("eventtest", "Done", (param, userData) -> {
			got.add(param);
			got.add(userData);
		}, 7);
		assertEquals(0, mFuncs.setCBEvent(id[0], 99));
		assertEquals(List.of(99L, 7L), got);
	}
}
