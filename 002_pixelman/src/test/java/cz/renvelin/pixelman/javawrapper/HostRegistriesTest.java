/*
 * Registers items of each kind through PixelmanFuncs (a menu item, a function item, a callback
 * event, filter chains, frames and frame attributes) and checks that the matching list call finds
 * them with the right IDs and contents. Two more tests pack parameters into host buffers: once
 * through a function item's handler and once straight back. The last test drives the configuration
 * server's sign-in dialog from another thread, first with a wrong password and then with the right
 * one.
 */
package cz.renvelin.pixelman.javawrapper;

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
import cz.renvelin.jplugininterface.structs.MenuItem;
import cz.renvelin.pixelman.jmpxloader.PluginTestHost;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.buffersutils.AbstractParameter;
import cz.renvelin.pixelman.shared.buffersutils.CHAR;
import cz.renvelin.pixelman.shared.buffersutils.DOUBLE;
import cz.renvelin.pixelman.shared.buffersutils.I32;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;
import cz.renvelin.pixelman.shared.buffersutils.STRING;
import cz.renvelin.pixelman.shared.dialogs.LoginDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/** The host's registries and the sign-in to its configuration server, through PixelmanFuncs over the stand-in. */
public class HostRegistriesTest
{
	private final PixelmanFuncs mFuncs = new PixelmanFuncs();

	@Test
	public void listWalksFindWhatWasRegistered()
	{
		long[] menuID = new long[1];
		// "Item" under the path "Tools|Sub" must be listed as "Tools|Sub|Item" with the ID written
		// into menuID[0].
		assertEquals(0, mFuncs.addMenuItem("liststest", "Item", "Tools|Sub", null, 0, menuID, 0));
		boolean menuFound = false;
		for (MenuItem item : mFuncs.getMenuItemsList())
			menuFound |= item.itemID == menuID[0] && item.name.equals("Tools|Sub|Item");
		assertTrue(menuFound);

		// One I32 input in slot 0 of paramsInfoIn; the lookup by name and the list walk must
		// report the same funcID.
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
		// Only the two new chains are collected, in list order. A reports both filter names and
		// two IDs, and B one of each.
		List<String> chains = new ArrayList<String>();
		for (ExtFilterChainInfo info : mFuncs.getFilterChainsList())
			if (info.filterChainID == chainA[0] || info.filterChainID == chainB[0])
				chains.add(info.filterChainName + "=" + String.join(",", info.getFilterNames()) + ":" + info.filterIDs.length);
		assertEquals(List.of("A=Threshold,Binary:2", "B=Binary:1"), chains);

		int[] frameA = new int[1];
		int[] frameB = new int[1];
		// Two 4x4 I16 frames; closing B must remove its ID from the list.
		mFuncs.createFrame(frameA, 4, 4, DataTypes.TYPE_I16, "liststest");
		mFuncs.createFrame(frameB, 4, 4, DataTypes.TYPE_I16, "liststest");
		assertTrue(mFuncs.getFrameIDsList().containsAll(List.of(frameA[0], frameB[0])));
		mFuncs.closeFrame(frameB[0], null);
		assertTrue(!mFuncs.getFrameIDsList().contains(frameB[0]));

		// The listed size follows the data given: Range's 16 bytes hold two doubles, and Note's
		// size is 2, the length of "hi", not the last argument 3.
		mFuncs.addFrameAttrib(frameA[0], "Range", "min and max", DataTypes.TYPE_DOUBLE, new byte[16], 2);
		mFuncs.addFrameAttrib(frameA[0], "Note", "a note", DataTypes.TYPE_CHAR, "hi".getBytes(), 3);
		List<String> attribs = new ArrayList<String>();
		for (ExtFrameAttrib a : mFuncs.getFrameAttribsList(frameA[0]))
			attribs.add(a.name + ":" + a.size);
		assertEquals(List.of("Range:16", "Note:2"), attribs);
	}

	/**
	 * Finds a registered filter by name: a function item whose flags have bit 0 set and which
	 * takes two inputs. When none matches, an AssertionError ends the test.
	 */
	private long filterID(String name)
	{
		for (ExtFunctionInfo info : mFuncs.getRegFuncsList())
			if (name.equals(info.functionName) && (info.flags & 1) != 0 && info.paramInCount == 2)
				return info.funcID;
		throw new AssertionError("no filter " + name);
	}

	@Test
	public void functionItemGetsAndReturnsPackedParameters()
	{
		// Both parameter tests publish these funcs in SharedFuncs before building any Parameters.
		SharedFuncs.mPixelmanFuncs = mFuncs;
		// The handler unpacks an I32, a DOUBLE and a STRING from in, writes their product and the
		// string plus "!" to out, and returns its user data.
		PluginFuncInterface scale = (userData, in, out) -> {
			AbstractParameter[] p = new Parameters(in, new I32(), new DOUBLE(), new STRING()).getParams();
			new Parameters(new DOUBLE(p[0].getI32() * p[1].getDOUBLE()), new CHAR(p[2].getSTRING() + "!"))
					.setDataToPointer(out);
			return (int) userData;
		};
		mFuncs.addFuncItem(new ExtFunctionInfo(scale, 3, 2, null, null, "functest", "Scale", "", 0, 11, 0));

		Parameters in = new Parameters(new I32(4), new DOUBLE(0.5), new STRING("ab"));
		Parameters out = new Parameters(new DOUBLE(), new CHAR(3));
		// The handler's return value, the user data 11, comes back from callFuncItem. 4 times 0.5
		// gives 2.0, and "ab" becomes "ab!", which exactly fills the CHAR(3) slot.
		assertEquals(11, mFuncs.callFuncItem("functest", "Scale", in.getBuffer(), out.getBuffer()));
		AbstractParameter[] result = out.getParams();
		assertEquals(2.0, result[0].getDOUBLE(), 0);
		assertEquals("ab!", result[1].getCHAR());
	}

	@Test
	public void aStringParameterIsFollowedByTheNextOne()
	{
		SharedFuncs.mPixelmanFuncs = mFuncs;
		Parameters written = new Parameters(new CHAR("ab"), new I32(7));
		// Read with a two-char CHAR, the string must be followed directly by the I32 value 7.
		AbstractParameter[] read = new Parameters(written.getPointerToBuffer(), new CHAR(2), new I32()).getParams();
		assertEquals("ab", read[0].getCHAR());
		assertEquals(7, read[1].getI32());
	}

	@Test
	public void signInRefusesAWrongPasswordAndGivesTheServersUserASession() throws Exception
	{
		Properties server = new Properties();
		server.load(getClass().getResourceAsStream("/hoststub/server.properties"));
		// loginAndGetSession does not return until the dialog is done, so it runs on its own
		// thread and the test waits on its result.
		FutureTask<Integer> signIn = new FutureTask<Integer>(() -> LoginDialog.loginAndGetSession(mFuncs));
		new Thread(signIn).start();
		// Waits in 50 ms steps until the dialog titled DIALOG_TITLE is up.
		while (PluginTestHost.window(LoginDialog.DIALOG_TITLE) == null)
			Thread.sleep(50);
		JDialog dialog = (JDialog) PluginTestHost.window(LoginDialog.DIALOG_TITLE);
		PluginTestHost.onEdt(() -> login(dialog, server.getProperty("user"), "wrong"));
		boolean refused = false;
		// Polls up to 200 times at 50 ms, about 10 s, until Login is enabled again and the label
		// "Invalid credentials !" shows.
		for (int i = 0; i < 200 && !refused; i++)
		{
			Thread.sleep(50);
			refused = PluginTestHost.onEdt(() -> PluginTestHost.find(dialog, JButton.class, "Login").isEnabled()
					&& PluginTestHost.findAll(dialog, JLabel.class).stream().anyMatch(l -> l.getText().equals("Invalid credentials !")));
		}
		assertTrue(refused);
		PluginTestHost.onEdt(() -> login(dialog, server.getProperty("user"), server.getProperty("password")));
		// The right password must finish the sign-in within 10 s with a non-zero session.
		assertTrue(signIn.get(10, TimeUnit.SECONDS) != 0);
	}

	/** Fills in the account, user and password fields, in their order, and clicks Login. */
	private static Object login(JDialog dialog, String user, String password)
	{
		List<JTextField> fields = PluginTestHost.findAll(dialog, JTextField.class);
		// The account field always gets "config server".
		fields.get(0).setText("config server");
		fields.get(1).setText(user);
		fields.get(2).setText(password);
		PluginTestHost.find(dialog, JButton.class, "Login").doClick();
		// The null result lets the call be passed to onEdt, which runs a lambda that yields a
		// value.
		return null;
	}
}
