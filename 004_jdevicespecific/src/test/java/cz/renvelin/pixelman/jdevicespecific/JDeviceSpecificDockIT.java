/*
 * Starts the program with the jdevicespecific and jmpxctrlui jars and chooses Device Specific
 * Settings for device 0. The test checks that the bias field shows inside the Device Control
 * window, holding the device's HV item, and that no separate settings window opens. assumeTrue
 * skips the test when the jmpxctrlui jar is absent.
 */
package cz.renvelin.pixelman.jdevicespecific;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.mpxutils.HwInfoItemMgr;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** With jmpxctrlui loaded (its jar built in its own module), the view sits in its Device Specific Parameters panel. */
public class JDeviceSpecificDockIT {

	static final String CTRLUI = "../009_jmpxctrlui/target/jmpxctrlui.jar";

	static JLabel biasLabel(Container in) {
		for (Component c : in.getComponents()) {
			// A depth-first search for the first label whose text is exactly "Bias:"; it returns
			// null when there is none.
			JLabel l = c instanceof JLabel && "Bias:".equals(((JLabel) c).getText()) ? (JLabel) c : c instanceof Container ? biasLabel((Container) c) : null;
			if (l != null)
				return l;
		}
		return null;
	}

	@Test
	public void viewIsDockedIntoTheDeviceControlWindow() throws Exception {
		assumeTrue("jmpxctrlui is built", new File(CTRLUI).exists());
		PixelmanFuncs f = start("target/jdevicespecific.jar", CTRLUI);
		chooseMenu("Devices|Device 0|Device Specific Settings");
		Frame control = (Frame) window("Device Control (USB TPX4-0001)");
		// Only the label's parent is searched, so the field found is the one beside the label.
		JFormattedTextField bias = find(biasLabel(control).getParent(), JFormattedTextField.class, null);
		assertTrue(bias.isShowing());
		// The values are compared as doubles, so text such as "12" and "12.0" match.
		assertEquals(Double.valueOf(new HwInfoItemMgr(f, 0).getHwInfoItem("HV")), Double.valueOf(bias.getText()));
		assertSame(control, SwingUtilities.getWindowAncestor(bias));
		// Docked, the view must not also have a window of its own.
		assertNull(window("Device Specific Settings (USB"));
	}
}
