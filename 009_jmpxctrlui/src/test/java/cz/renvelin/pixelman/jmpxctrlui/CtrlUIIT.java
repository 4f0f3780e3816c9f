/*
 * Drives the Device Control plugin end to end, with device 0 a 4-chip Timepix and device 1 a
 * Medipix3. up() starts the program with the plugin jar, feeds three of its callbacks into the
 * shared events queue and takes both device windows. Each test then works through the plugin's
 * function items (call), through its menus, buttons and dialogs (menu, press, choose, dialog) or
 * through PixelmanFuncs. It checks the frame files in a shared temp folder, frame data, device
 * settings and labels. All tests share one program, window set and folder, so a test clears events
 * before starting an acquisition and puts back most of the settings it changed.
 */
package cz.renvelin.pixelman.jmpxctrlui;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;

import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.Mpx3AcqParameters;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;
import cz.renvelin.pixelman.shared.funccaller.FuncCaller;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.swing.*;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Device Control plugin loaded by the program over the host stand-in (device 0: 4-chip Timepix, 1: Medipix3). */
public class CtrlUIIT {
	/**
	 * One folder serves every test of the class and is removed after the last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static PixelmanFuncs f;
	static JFrame tpx, mpx3;
	static File dir;
	/**
	 * Callback threads add to this unbounded queue and tests poll it, so it must be thread-safe.
	 */
	static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void up() throws Exception {
		f = start("target/jmpxctrlui.jar");
		// Each callback captures its own e, so queued entries read like "AcqSerFinished 0", the
		// event name and the device number.
		for (final String e : new String[] { "DevStgChanged", "AcqSerStarted", "AcqSerFinished" })
			f.registerCallback("jmpxctrlui", e, (p, u) -> events.add(e + " " + p), 0);
		tpx = (JFrame) window("TPX4"); // both windows open at start (Autostart)
		mpx3 = (JFrame) window("MPX3");
		dir = tmp.newFolder();
	}

	/**
	 * Arguments go by position to the function item of that name in jmpxctrlui. The returned
	 * Parameters carry its outputs, read with getParams()[0].getI32() in optionsMenuSettings.
	 */
	static Parameters call(String function, Object... args) throws Exception {
		return FuncCaller.call("jmpxctrlui", function, args);
	}

	static void await(String event) throws Exception {
		// Skips unrelated events. Every poll may wait 30 s, and a timeout leaves e null, so the
		// assertion fails with the awaited event's name.
		String e;
		while ((e = events.poll(30, TimeUnit.SECONDS)) != null && !e.equals(event));
		assertEquals(event, e);
	}

	/** Chooses an item of a window's menus as the user does (a dialog it opens stays open). */
	static void menu(JFrame w, String... path) throws Exception {
		// Walks down from the menu bar by item text. A JMenu's items sit under its popup menu, so
		// the walk goes through getPopupMenu().
		MenuElement m = w.getJMenuBar();
		for (String text : path)
			for (MenuElement e : (m instanceof JMenu ? ((JMenu) m).getPopupMenu() : m).getSubElements())
				if (text.equals(((JMenuItem) e).getText()))
					m = e;
		final JMenuItem item = (JMenuItem) m;
		// invokeLater does not wait for the click, so a modal dialog the item opens cannot block
		// the test.
		SwingUtilities.invokeLater(() -> item.doClick());
		sync();
	}

	static Window dialog(String title) throws Exception {
		// Polls for up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && window(title) == null; i++)
			Thread.sleep(50);
		assertNotNull(title, window(title));
		return window(title);
	}

	static void press(Container in, String button) throws Exception {
		final JButton b = find(in, JButton.class, button);
		onEdt(() -> { b.doClick(); return null; });
		sync();
	}

	/** Picks a file in the file dialog of that title. */
	static void choose(String title, File file) throws Exception {
		final JFileChooser c = find(dialog(title), JFileChooser.class, null);
		// Selecting and then approving acts like the user picking the file and confirming it.
		onEdt(() -> { c.setSelectedFile(file); c.approveSelection(); return null; });
		sync();
	}

	/** The component after the label of that text. */
	static Component after(Container in, String label) {
		for (Component c : in.getComponents()) {
			// A container's z-order index equals its child index, so index + 1 is the component
			// added right after the label. The search goes depth first and the first match wins.
			Component found = c instanceof JLabel && label.equals(((JLabel) c).getText()) ? in.getComponent(in.getComponentZOrder(c) + 1)
					: c instanceof Container ? after((Container) c, label) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static String label(Container in, String label) {
		return ((JLabel) after(in, label)).getText();
	}

	/**
	 * Combos are gathered in depth-first child order, and the tests pick them by position, so
	 * reordering a dialog's combos breaks them.
	 */
	static List<JComboBox<?>> combos(Container in, List<JComboBox<?>> list) {
		for (Component c : in.getComponents())
			if (c instanceof JComboBox)
				list.add((JComboBox<?>) c);
			else if (c instanceof Container)
				combos((Container) c, list);
		return list;
	}

	static long[] ascii(String file) throws Exception {
		// Reads the whitespace-separated integers of an ASCII frame file in dir; a decimal value
		// would throw.
		String[] t = new String(Files.readAllBytes(new File(dir, file).toPath())).trim().split("\\s+");
		long[] v = new long[t.length];
		for (int i = 0; i < t.length; i++)
			v[i] = Long.parseLong(t[i]);
		return v;
	}

	@Test
	public void frameSeriesWithIncIntegralImagesAndComment() throws Exception {
		// Device 0, type 0, 3 frames of 0.01 s.
		call("SetAcqPars", 0, 0, 3, 0.01);
		// Frame i of the series is written to f<i>.txt.
		call("SetRawOutput", 0, true, 0, new File(dir, "f.txt").getPath());
		call("SetComment", 0, "beam on");
		call("SetIncIntegral", 0, 1);
		call("SetImgPars", 0, 1, 1, 0, 0); // raw frames as images
		// Cleared first, so await sees only this series' events.
		events.clear();
		call("StartAcq", 0);
		await("AcqSerStarted 0");
		await("AcqSerFinished 0");
		// Reset so later tests write no integral files or images.
		call("SetIncIntegral", 0, 0);
		call("SetImgPars", 0, 0, 0, 0, 0);
		// A 512 × 512 frame holds the four 256 × 256 chips. ii_f2.txt must equal the sum of frames
		// 0 to 2, the integral after the last frame.
		long[] sum = new long[512 * 512];
		for (int i = 0; i < 3; i++) {
			long[] frame = ascii("f" + i + ".txt");
			for (int p = 0; p < sum.length; p++)
				sum[p] += frame[p];
		}
		assertArrayEquals(sum, ascii("ii_f2.txt"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "f2.txt.dsc").toPath())).contains("Measurement description\tbeam on"));
		assertNotNull(ImageIO.read(new File(dir, "f1.png")));
		// Saved frames are numbered like the series, so s1.txt must match f1.txt.
		menu(tpx, "File", "Save Frames...");
		choose("Save", new File(dir, "s.txt"));
		assertArrayEquals(ascii("f1.txt"), ascii("s1.txt"));
	}

	@Test
	public void oneFrameToAFileKeepsItsNameAndAsksBeforeOverwriting() throws Exception {
		call("SetAcqPars", 0, 0, 1, 0.01);
		call("SetRawOutput", 0, true, 0, new File(dir, "one.txt").getPath());
		events.clear();
		press(tpx, "Start");
		await("AcqSerFinished 0");
		// A single frame keeps the file name without an index: 262144 values, or 512 rows of 512.
		assertEquals(512, ascii("one.txt").length / 512);
		// The second Start on the same file raises the overwrite question, and this thread answers
		// No.
		Thread no = answer("Overwrite files", () -> { find((Container) window("Overwrite files"), JButton.class, "No").doClick(); return null; });
		press(tpx, "Start");
		no.join(5000);
		// Output is switched off before the checks, so a failure does not leave it on for later
		// tests.
		call("SetRawOutput", 0, false, 0, "");
		assertFalse(no.isAlive());
		// No event within 500 ms shows that answering No started no acquisition.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void loadFrameOfADescriptionFile() throws Exception {
		File saved = new File(dir, "saved.txt");
		assertEquals(0, f.mpxCtrlPerformFrameAcq(0, 1, 0.01, 0, saved.getPath()));
		// The frame IDs before loading let the loaded frame be found by difference.
		List<Integer> ids = f.getFrameIDsList();
		menu(tpx, "File", "Load Frame...");
		choose("Load frame", new File(dir, "saved.txt.dsc"));
		List<Integer> loaded = f.getFrameIDsList();
		loaded.removeAll(ids);
		assertEquals(1, loaded.size());
		// 512 × 512 doubles in native order; each must match the saved file exactly.
		ByteBuffer data = ByteBuffer.allocateDirect(512 * 512 * 8).order(ByteOrder.nativeOrder());
		f.getFrameData(loaded.get(0), data, new long[] { data.capacity() }, 11);
		long[] file = ascii("saved.txt");
		for (int i = 0; i < file.length; i++)
			assertEquals(file[i], data.getDouble(i * 8), 0);
	}

	@Test
	public void countLimitStopsAtTheMeanAndEndsReady() throws Exception {
		// Type 2 with limit 3. The frame is expected to end once the mean count is at least 3.
		call("SetAcqPars", 0, 2, 3, 0.05);
		call("SetRawOutput", 0, false, 0, "");
		events.clear();
		press(tpx, "Start");
		await("AcqSerFinished 0");
		int[] id = new int[1];
		f.mpxCtrlGetFrameID(0, 0, id);
		ByteBuffer data = ByteBuffer.allocateDirect(512 * 512 * 8).order(ByteOrder.nativeOrder());
		f.getFrameData(id[0], data, new long[] { data.capacity() }, 11);
		double total = 0;
		for (int i = 0; i < 512 * 512; i++)
			total += data.getDouble(i * 8);
		assertTrue(total / (512 * 512) >= 3);
		// The status label is updated later on the event thread; "-" is its idle text.
		sync();
		assertEquals("-", label(tpx, "Status:"));
	}

	@Test
	public void filteredOutputOfEachRepeat() throws Exception {
		ExtFunctionInfo binary = new ExtFunctionInfo();
		f.getFuncItem("mpxmgr", "Binary", binary);
		long[] chain = new long[1];
		// A new chain holding only the Binary filter, added at position -1.
		f.createFilterChain("bin", "test", chain);
		f.addToFilterChain(chain[0], binary.funcID, -1);
		call("SetAcqPars", 0, 0, 2, 0.01);
		call("SetRawOutput", 0, true, 0, new File(dir, "r.txt").getPath());
		call("SetFiltOutput", 0, (int) chain[0], 0, new File(dir, "b.txt").getPath());
		// With repeat on, file names carry the repeat and frame numbers; frame 0 of repeat 0 and
		// frame 1 of repeat 1 are compared.
		call("SetAcqRepeat", 0, true, 1, 0.0);
		events.clear();
		press(tpx, "Start");
		await("AcqSerFinished 0");
		call("SetAcqRepeat", 0, false, 0, 0.0);
		call("SetFiltOutput", 0, 0, 0, "");
		for (String frame : new String[] { "_r0000_0.txt", "_r0001_1.txt" }) {
			long[] raw = ascii("r" + frame), bin = ascii("b" + frame);
			// The binary filter maps every counting pixel to 1 and every other pixel to 0.
			for (int p = 0; p < raw.length; p++)
				assertEquals(raw[p] > 0 ? 1 : 0, bin[p]);
		}
	}

	@Test
	public void abortEndsALongSeries() throws Exception {
		// 1000 × 0.05 s is about 50 s. Finishing within 5 s of Abort, with the counter below 1000
		// (at most three digits), shows the series was cut short.
		call("SetAcqPars", 0, 0, 1000, 0.05);
		events.clear();
		call("StartAcq", 0);
		await("AcqSerStarted 0");
		menu(tpx, "Acquisition", "Abort");
		long t = System.currentTimeMillis();
		await("AcqSerFinished 0");
		assertTrue(System.currentTimeMillis() - t < 5000);
		assertTrue(label(tpx, "Acquisition:").matches("\\d{1,3}/1000"));
	}

	@Test
	public void fileMenuConfigAndPixelBits() throws Exception {
		// 56 = 4 chips × 14 Timepix DACs, chip-major.
		short[] dacs = new short[56], now = new short[56];
		f.mpxCtrlGetDACs(0, dacs, 56, -1);
		menu(tpx, "File", "Save Config...");
		choose("Save config", new File(dir, "a.mcf"));
		assertTrue(new File(dir, "a.mcf.bpc").exists());
		// Zeroing every DAC makes the reload visible; loading ends with DevStgChanged.
		f.mpxCtrlSetDACs(0, new short[56], 56, -1);
		events.clear();
		menu(tpx, "File", "Load Config...");
		choose("Open config", new File(dir, "a.mcf"));
		await("DevStgChanged 0");
		f.mpxCtrlGetDACs(0, now, 56, -1);
		assertArrayEquals(dacs, now);

		SharedFuncsNative.setPixCfgBits(0, 512, 0, 512, 2, 5, 0, 512, 512); // THL adj. bits
		// The reset item clears the bits set just before, checked on one pixel.
		menu(tpx, "File", "Reset Pixels Cfg", "THL Adj. Bits");
		assertEquals(0, SharedFuncsNative.getPixCfgBits(300, 10, 2, 0));
		// Timepix mode makes every pixel's mode value 3 in the saved mask. Switching to Medipix
		// and loading the mask back must restore 3.
		menu(tpx, "File", "Set Mode", "Timepix");
		menu(tpx, "File", "Save ASCII Pixels Cfg", "Save Mode Mask...");
		choose("Save Pixel configuration", new File(dir, "mode.txt"));
		for (long v : ascii("mode.txt"))
			assertEquals(3, v);
		menu(tpx, "File", "Set Mode", "Medipix");
		menu(tpx, "File", "Load ASCII Pixels Cfg", "Load Mode Mask...");
		choose("Open Pixel configuration", new File(dir, "mode.txt"));
		assertEquals(3, SharedFuncsNative.getPixCfgBits(7, 400, 4, 0));
	}

	@Test
	public void deviceSettingsDialogWritesTheDevice() throws Exception {
		// 16 | 0x100 = 272, the mode expected back after OK.
		f.mpxCtrlSetAcqMode(0, 16 | 0x100); // HW trigger start, external shutter
		menu(tpx, "Options", "Device Settings...");
		final Window d = dialog("Device Settings");
		press(d, "Test now");
		// 262141 good + 3 bad = 262144 pixels, the 4 chips of 65536.
		assertTrue(label(d, "Good pixels:").startsWith("262141 "));
		assertTrue(label(d, "Bad pixels:").startsWith("3 "));
		// Every edit runs on the event thread, as the user's would.
		onEdt(() -> {
			((JTextField) after(d, "Custom name:")).setText("det A");
			List<JComboBox<?>> c = combos(d, new ArrayList<JComboBox<?>>()); // mode, timer, polarity
			c.get(1).setSelectedIndex(1);
			c.get(2).setSelectedIndex(1);
			find(d, JTabbedPane.class, null).setSelectedIndex(1);
			((JSpinner) after(d, "THL: ")).setValue(400);
			JComboBox<?> chip = (JComboBox<?>) after(d, "Chip number: ");
			chip.setSelectedIndex(1); // the edit stays when the user comes back to the chip
			chip.setSelectedIndex(0);
			find(d, JCheckBox.class, "Create subframes").doClick();
			return null;
		});
		events.clear();
		press(d, "OK");
		await("DevStgChanged 0");
		String[] name = new String[1];
		int[] timer = new int[1], w = new int[1], h = new int[1], mode = new int[1];
		boolean[] positive = new boolean[1], sub = new boolean[1];
		short[] dacs = new short[56];
		f.mpxCtrlGetCustomName(0, name);
		f.mpxCtrlGetHwTimer(0, timer);
		f.mpxCtrlGetPolarity(0, positive);
		f.mpxCtrlGetDACs(0, dacs, 56, -1);
		f.mpxCtrlGetMatrixLayout(0, w, h, new int[4], new int[4], sub);
		f.mpxCtrlGetAcqMode(0, mode);
		// Mode 1 is restored before the checks, so a failure does not leave later tests waiting
		// for a trigger.
		f.mpxCtrlSetAcqMode(0, 1);
		// One string gives a single failure message with every value. Index 6 of the Timepix DACs
		// is THL on chip 0.
		assertEquals("det A 1 false 400 2x2 true 272", name[0] + " " + timer[0] + " " + positive[0] + " " + dacs[6] + " " + w[0] + "x" + h[0] + " " + sub[0] + " " + mode[0]);
		assertEquals("Device Control (det A)", tpx.getTitle());
	}

	@Test
	public void optionsMenuSettings() throws Exception {
		boolean[] suppress = new boolean[1];
		// The item toggles, so the second click restores the setting.
		menu(tpx, "Options", "Supress Masked Pixels");
		f.mpxCtrlGetSuppressMasked(0, suppress);
		assertTrue(suppress[0]);
		menu(tpx, "Options", "Supress Masked Pixels");

		menu(tpx, "Options", "Acquisition Settings...");
		Window d = dialog("Acquisition Settings");
		List<JComboBox<?>> c = combos(d, new ArrayList<JComboBox<?>>());
		onEdt(() -> { c.get(c.size() - 1).setSelectedIndex(3); return null; }); // Incremental integral: Data+Image
		press(d, "OK");
		// Reads the value back through the function item, then clears it for later tests.
		assertEquals(3, call("GetIncIntegral", 0).getParams()[0].getI32());
		call("SetIncIntegral", 0, 0);

		menu(mpx3, "Options", "Specific Acq. Settings...");
		d = dialog("Specific Acquisition Settings");
		List<JComboBox<?>> c3 = combos(d, new ArrayList<JComboBox<?>>());
		JFormattedTextField time = findAll(d, JFormattedTextField.class).get(0);
		onEdt(() -> { c3.get(3).setSelectedIndex(1); time.setText("2.5e-1"); return null; }); // Counter depth: 4 bits; 2nd counter time
		press(d, "OK");
		Mpx3AcqParameters pars = new Mpx3AcqParameters();
		// Device 1 is the Medipix3. Depth index 1 and the text "2.5e-1" parsed to 0.25 show that
		// both edits reached the device.
		f.getMpx3AcqPars(1, pars);
		assertEquals(1, pars.counterDepth);
		assertEquals(0.25, pars.secondCounterTime, 0);
	}

	@Test
	public void toolsMenuAndDebugTrigger() throws Exception {
		final BlockingQueue<Long> called = new LinkedBlockingQueue<Long>();
		// Each callback records its menu parameter, 7 or 8, so the item that ran can be told
		// apart.
		f.addMpxMenuItem(0, "test", "Scan", "", p -> called.add(p), 7, new long[1], 0);
		f.addMenuItem("test", "Calc", "Utilities", p -> called.add(p), 8, new long[1], 0);
		sync();
		menu(tpx, "Tools", "Scan");
		assertEquals(Long.valueOf(7), called.poll(5, TimeUnit.SECONDS));
		menu(tpx, "Utilities", "Calc");
		assertEquals(Long.valueOf(8), called.poll(5, TimeUnit.SECONDS));

		f.mpxCtrlSetAcqMode(0, 64); // started by SW trigger, stopped by timer
		call("SetAcqPars", 0, 0, 1, 0.01);
		call("SetRawOutput", 0, false, 0, "");
		events.clear();
		call("StartAcq", 0);
		await("AcqSerStarted 0");
		// Nothing finishes within 500 ms while the series waits for its trigger; the Debug menu
		// trigger then lets it end.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		menu(tpx, "Debug", "Sw Trigger Start");
		await("AcqSerFinished 0");
		f.mpxCtrlSetAcqMode(0, 1);
	}

	@Test
	public void functionItemsByteLayouts() throws Exception {
		// Input: int device at 0, int type at 4, int count at 8 and double time at 12, 20 bytes.
		// Output: int type, int count and double time, 16 bytes.
		ByteBuffer in = ByteBuffer.allocateDirect(20).order(ByteOrder.nativeOrder()), out = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
		in.putInt(0, -1).putInt(4, 1).putInt(8, 5).putDouble(12, 0.25); // all devices: integral, 5 x 0.25 s
		assertEquals(0, f.callFuncItem("jmpxctrlui", "SetAcqPars", in, null));
		// Device 1 reads back the values set for all devices with -1.
		in.putInt(0, 1);
		assertEquals(0, f.callFuncItem("jmpxctrlui", "GetAcqPars", in, out));
		assertEquals("1 5 0.25", out.getInt(0) + " " + out.getInt(4) + " " + out.getDouble(8));
		// An unknown device makes both Get and Set return -1.
		in.putInt(0, 9); // no such device
		assertEquals(-1, f.callFuncItem("jmpxctrlui", "GetAcqPars", in, out));
		assertEquals(-1, f.callFuncItem("jmpxctrlui", "SetAcqPars", in, null));
		ExtFunctionInfo info = new ExtFunctionInfo();
		f.getFuncItem("jmpxctrlui", "SetRawOutput", info);
		assertEquals(12, info.paramsInfoIn[3].type); // a string
		// Resets every device to type 0 and one frame of 0.1 s.
		call("SetAcqPars", -1, 0, 1, 0.1);
	}
}
