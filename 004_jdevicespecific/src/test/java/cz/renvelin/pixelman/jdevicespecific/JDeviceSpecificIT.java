/*
 * Loads three devices from src/test/resources/devices.ini through the hoststub.devices property,
 * starts the program with jdevicespecific, and opens one Device Specific Settings window per
 * device for the whole class. Tests type into fields, click boxes and read labels through the
 * helpers. They check the device side through HwInfoItemMgr items, DACs, the acquisition mode and
 * the exported RefreshHwItems function. The windows and device values are shared, so a value one
 * test writes is still there in later tests.
 */
package cz.renvelin.pixelman.jdevicespecific;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;

import cz.renvelin.pixelman.javawrapper.JavaWrapper;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.mpxutils.HwInfoItemMgr;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.swing.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Device Specific Settings of the test's devices (devices.ini): 0 Timepix on USB, 1 on FitPix, 2 a file device. */
public class JDeviceSpecificIT {

	static PixelmanFuncs f;
	static Window[] views = new Window[3];

	@BeforeClass
	public static void open() throws Exception {
		// Set before start, so the devices are read from that file.
		System.setProperty("hoststub.devices", "src/test/resources/devices.ini");
		f = start("target/jdevicespecific.jar");
		// The title suffixes are in device order 0, 1, 2.
		String[] titles = { "(USB T-USB)", "(USB2 T-FP)", "(filedevice T-FILE)" };
		for (int dev = 0; dev < 3; dev++) {
			chooseMenu("Devices|Device " + dev + "|Device Specific Settings");
			views[dev] = window("Device Specific Settings " + titles[dev]);
		}
	}

	static String hw(int dev, String item) {
		return new HwInfoItemMgr(f, dev).getHwInfoItem(item);
	}

	/** Bias (0) and Tpx Clock (1); the file device's fields: file (0), next file (1), next frame (2). */
	static JTextField field(int dev, int i) {
		// Indexes every JTextField of the window, including formatted fields, in depth-first
		// order.
		return findAll(views[dev], JTextField.class).get(i);
	}

	static void enter(JTextField t, String text) throws Exception {
		onEdt(() -> {
			t.setText(text);
			// The text is set, then the release of Enter is dispatched to the field on the Swing
			// thread, as after a user types and presses Enter.
			t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			return null;
		});
	}

	static void click(int dev, Class<? extends AbstractButton> type, String text) throws Exception {
		AbstractButton b = find(views[dev], type, text);
		onEdt(() -> { b.doClick(); return null; });
	}

	/** The label after the label or button with the given text. */
	static String after(int dev, String label) {
		// Buttons are matched too, because the digital test result sits beside its button.
		for (JComponent l : findAll(views[dev], JComponent.class))
			if (l instanceof JLabel && label.equals(((JLabel) l).getText()) || l instanceof JButton && label.equals(((JButton) l).getText()))
				return ((JLabel) l.getParent().getComponent(Arrays.asList(l.getParent().getComponents()).indexOf(l) + 1)).getText();
		return null;
	}

	static short thl(int dev) {
		short[] d = new short[14];
		f.mpxCtrlGetDACs(dev, d, 14, 0);
		// Entry 6 of chip 0's 14 DACs is the value the view's spinner is compared with.
		return d[6];
	}

	@Test
	public void viewShowsTheDeviceValues() throws Exception {
		assertEquals(Double.valueOf(hw(0, "HV")), Double.valueOf(field(0, 0).getText()));
		// For USB the shown clock is 2 to the power of the stored item, times 10; a stored 2 gives
		// 40.
		assertEquals(Math.pow(2, Integer.valueOf(hw(0, "Timepix clock"))) * 10, Double.valueOf(field(0, 1).getText()), 0); // USB
		assertEquals(Double.valueOf(hw(1, "Timepix clock")), Double.valueOf(field(1, 1).getText()));
		assertEquals((int) thl(0), find(views[0], JSpinner.class, null).getValue());
		// Detail Log shows checked when LogErrs is "FALSE".
		assertEquals(hw(0, "LogErrs").equals("FALSE"), find(views[0], JCheckBox.class, "Detail Log").isSelected());
		assertEquals("1001", after(0, "USB:"));
		assertEquals("2002", after(1, "USB:")); // FitPix: up to the first space
		assertFalse(find(views[0], JCheckBox.class, "Burst Mode").isEnabled());
		// Only the FitPix device offers burst mode.
		assertTrue(find(views[1], JCheckBox.class, "Burst Mode").isEnabled());
	}

	@Test
	public void controlsWriteTheDevice() throws Exception {
		enter(field(0, 0), "12.5");
		assertEquals("12.5", hw(0, "HV"));
		enter(field(0, 1), "40"); // USB stores the exponent: 40 MHz = 2^2 * 10
		assertEquals("2", hw(0, "Timepix clock"));
		assertEquals("40", field(0, 1).getText());
		enter(field(1, 1), "48");
		assertEquals(48.0, Double.valueOf(hw(1, "Timepix clock")), 0);
		JSpinner thl = find(views[0], JSpinner.class, null);
		onEdt(() -> { thl.setValue(345); return null; });
		assertEquals(345, thl(0));
		click(0, JCheckBox.class, "Detail Log");
		assertEquals("FALSE", hw(0, "LogErrs"));
		int[] mode = new int[1];
		click(1, JCheckBox.class, "Burst Mode");
		f.mpxCtrlGetAcqMode(1, mode);
		// Burst mode sets bit 0x1000 of the acquisition mode, and a second click clears it.
		assertEquals(0x1000, mode[0] & 0x1000);
		click(1, JCheckBox.class, "Burst Mode");
		f.mpxCtrlGetAcqMode(1, mode);
		assertEquals(0, mode[0] & 0x1000);
	}

	@Test
	public void advancedRowDigitalTestAndPower() throws Exception {
		// The first item of the first menu shows the advanced row, and sync lets the view lay it
		// out.
		JMenuItem advanced = ((JFrame) views[1]).getJMenuBar().getMenu(0).getItem(0);
		onEdt(() -> { advanced.doClick(); return null; });
		sync();
		click(1, JButton.class, "Digital test");
		assertEquals("Good: 65533 \t(100.00%),  Bad: 3 \t(0.00%)", after(1, "Digital test"));
		click(1, JCheckBox.class, "Mpx Power");
		// Clicking Mpx Power must switch the MpxPower item to "FALSE".
		assertEquals("FALSE", hw(1, "MpxPower"));
	}

	@Test
	public void fileDeviceItems() throws Exception {
		enter(field(2, 0), "frames.txt");
		assertEquals("frames.txt", hw(2, "Data file name"));
		enter(field(2, 1), "3");
		assertEquals("3", hw(2, "File counter"));
		click(2, JCheckBox.class, "Stop on last frame");
		assertEquals("TRUE", hw(2, "Stop on last"));
	}

	@Test
	public void callbacksRefreshTheView() throws Exception {
		short[] d = new short[14];
		f.mpxCtrlGetDACs(0, d, 14, 0);
		d[6] = 222;
		f.mpxCtrlSetDACs(0, d, 14, 0); // DACs set
		sync();
		assertEquals(222, find(views[0], JSpinner.class, null).getValue());
		ByteBuffer cfg = ByteBuffer.allocateDirect(65536);
		for (int i = 0; i < 65536; i++)
			cfg.put(i, (byte) (i < 5 ? 0x4C : 0x4D)); // 5 masked; THL adj. 3, ToT mode everywhere
		f.mpxCtrlSetPixelsCfg(0, cfg, 65536, 0); // PixCfg
		sync();
		// The five masked pixels are counted, and the adjustment and mode are the same in every
		// pixel.
		assertEquals(Arrays.asList("5", "3", "ToT"), Arrays.asList(after(0, "Masked:"), after(0, "THL Adj:"), after(0, "Mode:")));
		// One differing pixel makes both THL Adj and Mode show Mixed, while the masked count stays
		// 5.
		cfg.put(9, (byte) 0xC1); // adj. 0, Timepix mode
		f.mpxCtrlSetPixelsCfg(0, cfg, 65536, 0);
		sync();
		assertEquals(Arrays.asList("5", "Mixed", "Mixed"), Arrays.asList(after(0, "Masked:"), after(0, "THL Adj:"), after(0, "Mode:")));
		// a bias entered while the device is busy is set at AcqCompleted
		boolean[] locked = new boolean[1];
		f.mpxCtrlTryLockDevice(0, locked, 0);
		enter(field(0, 0), "33");
		f.mpxCtrlReleaseDevice(0);
		// While the device is locked the entered bias is held back.
		assertNotEquals("33.0", hw(0, "HV"));
		assertEquals(0, f.mpxCtrlPerformFrameAcq(0, 1, 0.001, 0, ""));
		// The acquisition's completion applies the held-back bias.
		assertEquals(33.0, Double.valueOf(hw(0, "HV")), 0);
	}

	@Test
	public void refreshHwItemsFunction() throws Exception {
		// HV items are changed behind the views' backs, so only a refresh can show them.
		new HwInfoItemMgr(f, 0).setHwInfoItem("HV", "77");
		new HwInfoItemMgr(f, 1).setHwInfoItem("HV", "66");
		assertEquals(0, refresh(0));
		sync();
		assertEquals("77", field(0, 0).getText());
		// Refreshing device 0 leaves device 1's view as it was.
		assertNotEquals("66", field(1, 0).getText());
		// -1 refreshes every device.
		assertEquals(0, refresh(-1));
		sync();
		assertEquals("66", field(1, 0).getText());
		while (JavaWrapper.delLogItem() == 0);
		// An unknown device ID still returns 0 but logs the failure.
		assertEquals(0, refresh(9));
		String[] plugin = new String[1], time = new String[1], msg = new String[1];
		assertEquals(0, JavaWrapper.getLogItem(time, plugin, msg));
		assertEquals("jdevicespecific: Executing exported function failed: Invalid Device ID: 9", plugin[0] + ": " + msg[0]);
	}

	static int refresh(int devID) {
		// The function's input is a 4-byte direct buffer holding the device ID in native byte
		// order; no output buffer is given.
		ByteBuffer in = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
		in.putInt(0, devID);
		return f.callFuncItem("jdevicespecific", "RefreshHwItems", in, null);
	}
}
