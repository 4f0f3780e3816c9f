/*
 * Starts the program with the jdacpanel plugin and opens the Java DAC Control Panel of device 0
 * once for the class. The tests drive the panel's Swing controls while reading and writing the
 * device's DACs through PixelmanFuncs. The window, the DAC names and the indices of THL and FBK
 * are static and shared by every test. A DAC array of device 0 holds four chips of n values each,
 * with chip c's DAC i at c * n + i. Tests leave the panel in the state they set, so the tests that
 * depend on a chip first select it.
 */
package cz.renvelin.pixelman.jdacpanel;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;

import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.StringArrayRef;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.gui.CheckBoxList;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The DAC panel of the stand-in's 4-chip device 0 (device 1 for the default settings). */
public class JDacPanelIT {

	static PixelmanFuncs f;
	static Window w;
	static List<String> names;
	static int n, thl, fbk;

	@BeforeClass
	public static void open() throws Exception {
		f = start("target/jdacpanel.jar");
		chooseMenu("Devices|Device 0|Java DAC Control Panel");
		// window matches titles that contain the text, so whatever follows "(USB" does not matter.
		w = window("Java DAC Control Panel (USB");
		// The names come from the host, so column lookups follow the device's own DAC order.
		names = names(0);
		n = names.size();
		thl = names.indexOf("THL");
		fbk = names.indexOf("FBK");
	}

	static List<String> names(int dev) {
		StringArrayRef s = new StringArrayRef();
		f.mpxCtrlGetDACsNames(dev, s, new IntArrayRef(), new int[1]);
		return Arrays.asList(s.array);
	}

	static Container column(Window in, String dac) {
		// Each DAC column is a JPanel whose first component is the JLabel with the DAC name. The
		// method returns null when the column is hidden, which the settings test relies on.
		for (Component c : find(in, JDacsPanel.class, null).getComponents())
			if (c instanceof JPanel && ((JLabel) ((JPanel) c).getComponent(0)).getText().equals(dac))
				return (Container) c;
		return null;
	}

	static void set(String dac, double value, boolean lock) throws Exception {
		JSpinner s = find(column(w, dac), JSpinner.class, null);
		JCheckBox l = find(column(w, dac), JCheckBox.class, null);
		// The lock box is set before the spinner value, so the write that follows sees the
		// intended lock state.
		onEdt(() -> { l.setSelected(lock); s.setValue(value); return null; });
	}

	static short[] dacs() {
		short[] d = new short[n * 4];
		// Room for all four chips of n DACs, read with chip index -1 in one call.
		f.mpxCtrlGetDACs(0, d, d.length, -1);
		return d;
	}

	static void setDacs(int dac, int... perChip) throws Exception {
		// A read-modify-write, so the other DACs keep their values; sync then lets the panel's
		// queued Swing work run before the caller checks it.
		short[] d = dacs();
		for (int c = 0; c < 4; c++)
			d[c * n + dac] = (short) perChip[c];
		f.mpxCtrlSetDACs(0, d, d.length, -1);
		sync();
	}

	/** The text of the label after the one with the given text. */
	static String after(String label) {
		for (JLabel l : findAll(w, JLabel.class))
			if (label.equals(l.getText()))
				return ((JLabel) l.getParent().getComponent(Arrays.asList(l.getParent().getComponents()).indexOf(l) + 1)).getText();
		return null;
	}

	static String status() {
		Container left = find(w, JButton.class, "Settings").getParent();
		// The status label is the last component in the container that holds the Settings button.
		return ((JLabel) left.getComponent(left.getComponentCount() - 1)).getText();
	}

	static String threshold(int chip) {
		double[] th = new double[8], fb = new double[8];
		// Reads THL and FBK as analog values for every chip with a sense count of 1, and formats
		// the difference as the panel's THL-FBK label is expected to show it.
		f.mpxCtrlGetSingleDACAnalog(0, th, 8, thl, -1, 1);
		f.mpxCtrlGetSingleDACAnalog(0, fb, 8, fbk, -1, 1);
		return new ExponentialFormat(4, 3).format(th[chip] - fb[chip]);
	}

	static void chip(int chip) throws Exception {
		JToolBar tb = find(w, JToolBar.class, null);
		// The toolbar's buttons are in chip order, so component index chip selects that chip.
		onEdt(() -> { ((AbstractButton) tb.getComponent(chip)).doClick(); return null; });
	}

	@Test
	public void panelShowsTheChosenChipAndFollowsDacsSet() throws Exception {
		chip(0);
		setDacs(thl, 300, 310, 320, 330);
		assertEquals(300.0, find(column(w, "THL"), JSpinner.class, null).getValue());
		assertEquals(threshold(0), after("THL-FBK:"));
		chip(2);
		// Switching to chip 2 shows its own value, 320, without another write.
		assertEquals(320.0, find(column(w, "THL"), JSpinner.class, null).getValue());
		assertEquals(threshold(2), after("THL-FBK:"));
		assertEquals((double) dacs()[2 * n + fbk], find(column(w, "FBK"), JSpinner.class, null).getValue());
	}

	@Test
	public void spinnerWritesTheChipOrAllChipsWhenLocked() throws Exception {
		chip(0);
		// Chip 3 is set near the top of the range, so the relative step below is clamped.
		setDacs(thl, 100, 200, 300, 1020);
		set("THL", 150, false);
		// Unlocked, only the selected chip 0 takes the new value.
		assertEquals(Arrays.asList(150, 200, 300, 1020), thlOfChips());
		assertEquals(threshold(0), after("THL-FBK:"));
		AbstractButton relative = find(w, JCheckBox.class, "Relative change when locked");
		onEdt(() -> { relative.doClick(); return null; });
		set("THL", 160, true); // +10 on every chip, at most 1023
		// The spinner moves from 150 to 160, a step of +10, so the chips go 160, 210, 310, and
		// 1020 + 10 = 1030 is clamped to 1023.
		assertEquals(Arrays.asList(160, 210, 310, 1023), thlOfChips());
		onEdt(() -> { relative.doClick(); return null; });
		set("THL", 400, true);
		// With relative change off, a locked write gives every chip the same absolute value.
		assertEquals(Arrays.asList(400, 400, 400, 400), thlOfChips());
	}

	static List<Integer> thlOfChips() {
		short[] d = dacs();
		return Arrays.asList((int) d[thl], (int) d[n + thl], (int) d[2 * n + thl], (int) d[3 * n + thl]);
	}

	@Test
	public void extDacTargetAndValue() throws Exception {
		JComboBox<?> target = find(w, JComboBox.class, null);
		// Entry 0 of the combo is None, so DAC i is entry i + 1.
		onEdt(() -> { target.setSelectedIndex(thl + 1); return null; });
		set("Ext DAC", 1.25, false);
		int[] index = new int[1];
		double[] volts = new double[1];
		f.mpxCtrlGetExtDAC(0, index, volts);
		assertEquals(thl, index[0]);
		assertEquals(1.25, volts[0], 1e-9);
		onEdt(() -> { target.setSelectedIndex(0); return null; }); // None
		f.mpxCtrlGetExtDAC(0, index, volts);
		// A target of None reads back as index -1.
		assertEquals(-1, index[0]);
		f.mpxCtrlSetExtDAC(0, fbk, 2.5); // ExtDACSet
		sync();
		// A change made from the device side must update both the combo and the Ext DAC spinner.
		assertEquals("FBK", target.getSelectedItem());
		assertEquals(2.5, find(column(w, "Ext DAC"), JSpinner.class, null).getValue());
	}

	@Test
	public void writeWhileBusyIsDoneAtAcqCompleted() throws Exception {
		chip(0);
		boolean[] locked = new boolean[1];
		// Locking the device with a 0 timeout makes the panel treat it as busy.
		f.mpxCtrlTryLockDevice(0, locked, 0);
		assertTrue(locked[0]);
		set("THL", 222, false);
		assertEquals("Waiting to set DACs", status());
		// While the device is busy the write is held back and the status says so.
		assertNotEquals(222, dacs()[thl]);
		f.mpxCtrlReleaseDevice(0);
		// A one-frame acquisition of 0.001 s must succeed with 0; after it the pending value must
		// be on the device.
		assertEquals(0, f.mpxCtrlPerformFrameAcq(0, 1, 0.001, 0, ""));
		sync();
		assertEquals(222, dacs()[thl]);
		assertEquals("Ready", status());
	}

	@Test
	public void settingsDialogHidesDacsAndSavesTheDefault() throws Exception {
		int ths = names.indexOf("THS");
		// The watcher is started before Settings is clicked. Its action runs on the Swing thread
		// once the dialog shows, hides THS, sets the sense count, saves the default and closes
		// with OK.
		whenShown("DacPanel Settings", d -> {
			find(d, CheckBoxList.class, null).setChecboxSelected(ths, false);
			find(d, JSpinner.class, null).setValue(3); // sense count
			find(d, JButton.class, "Save as default").doClick();
			find(d, JButton.class, "OK").doClick();
		});
		JButton settings = find(w, JButton.class, "Settings");
		onEdt(() -> { settings.doClick(); return null; });
		assertNull(column(w, "THS"));
		assertNotNull(column(w, "THL"));
		chip(0);
		setDacs(thl, 350, 350, 350, 350);
		double[] th = new double[8], fb = new double[8];
		f.mpxCtrlGetSingleDACAnalog(0, th, 8, thl, -1, 3);
		f.mpxCtrlGetSingleDACAnalog(0, fb, 8, fbk, -1, 3);
		ExponentialFormat format = new ExponentialFormat(4, 3);
		// With sense count 3 the label shows the difference followed by the hypot of the two
		// values in parentheses.
		assertEquals(format.format(th[4] - fb[4]) + " (" + format.format(Math.hypot(th[4], fb[4])) + ")", after("THL-FBK:"));
		Settings defaults = new Settings(workDir + "/configs/jdacpanel.ini");
		// Bits 0 to n are set, for the n DACs plus the Ext DAC column, and the THS bit is cleared.
		// For example, with n = 3 and ths = 1 this is 15 - 2 = 13.
		long mask = (1L << (n + 1)) - 1 - (1L << ths);
		assertEquals(mask, defaults.getLongValue(null, "ActiveDacs", 0));
		// a later dialog closed with Cancel changes nothing, the default file neither
		whenShown("DacPanel Settings", d -> {
			find(d, CheckBoxList.class, null).setChecboxSelected(thl, false);
			find(d, JButton.class, "Cancel").doClick();
		});
		onEdt(() -> { settings.doClick(); return null; });
		assertNotNull(column(w, "THL"));
		assertEquals(mask, new Settings(workDir + "/configs/jdacpanel.ini").getLongValue(null, "ActiveDacs", 0));
		whenShown("DacPanel Settings", d -> {
			// The sense count is set back to 1, the value threshold() reads with.
			find(d, JSpinner.class, null).setValue(1);
			find(d, JButton.class, "OK").doClick();
		});
		onEdt(() -> { settings.doClick(); return null; });
		// device 1 has no settings of its own yet: its panel takes the default
		chooseMenu("Devices|Device 1|Java DAC Control Panel");
		// Device 1's window has its own title.
		Window w1 = window("Java DAC Control Panel (dummy");
		List<String> names1 = names(1);
		// The THS position is looked up in device 1's names, so the hidden column is found by
		// index, not by device 0's name.
		assertNull(column(w1, names1.get(ths)));
		assertNotNull(column(w1, names1.get(0)));
	}
}
