/*
 * Drives the firmware flasher window against device 0 and reads the outcome of each action from
 * its log pane. Tests run in name order and depend on it: a_ opens the device, b_ flashes while it
 * is open, and c_ sends text and then closes it. logOf returns only the log text appended while a
 * step runs, after a fixed 300 ms pause.
 */
package cz.renvelin.pixelman.jflasher;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;

import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Utilities > "Firmware Flasher" over the stand-in's USB device (device 0). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlasherIT {
	static PixelmanFuncs f;
	static JFrame w;

	@BeforeClass
	public static void open() throws Exception {
		f = start("target/jflasher.jar");
		chooseMenu("Utilities|Firmware Flasher");
		w = (JFrame) window("Firmware Flasher");
	}

	static void click(String button) throws Exception {
		onEdt(() -> {
			find(w, AbstractButton.class, button).doClick();
			return null;
		});
	}

	interface Step {
		void run() throws Exception;
	}

	/** The log text added by what runs. */
	static String logOf(Step run) throws Exception {
		JTextPane log = find(w, JTextPane.class, null);
		// The document length is taken before the step runs, so the substring holds only the text
		// appended after it.
		int from = onEdt(() -> log.getDocument().getLength());
		run.run();
		Thread.sleep(300);
		return onEdt(() -> log.getText().substring(from));
	}

	/** Flashes a file with these lines, chosen in the dialog, and returns the log. */
	static String flash(String... lines) throws Exception {
		// Named by line count, for example fw3.hex for three lines.
		File hex = new File(workDir, "fw" + lines.length + ".hex");
		Files.write(hex.toPath(), String.join("\n", lines).getBytes());
		return logOf(() -> {
			// Clicked through invokeLater so that the test thread stays free to poll for the
			// chooser's window.
			SwingUtilities.invokeLater(() -> find(w, AbstractButton.class, "Flash").doClick());
			Window d = null;
			while ((d = window("Load firmware")) == null)
				Thread.sleep(50);
			JFileChooser c = find((Dialog) d, JFileChooser.class, null);
			onEdt(() -> {
				c.setSelectedFile(hex);
				c.approveSelection();
				return null;
			});
		});
	}

	@Test
	public void a_openReleasesTheDeviceFromTheHost() throws Exception {
		JComboBox<?> devices = find(w, JComboBox.class, null);
		assertEquals(2, devices.getItemCount()); // the USB devices only (Timepix, Medipix2)
		assertEquals(0, f.mpxCtrlPerformFrameAcq(0, 1, 0.001, 0, null));
		String log = logOf(() -> click("Open"));
		assertTrue(log, log.contains("Device released from USB Hw Library."));
		// While the flasher holds device 0, acquisition on it fails but device 1 still acquires.
		assertNotEquals(0, f.mpxCtrlPerformFrameAcq(0, 1, 0.001, 0, null));
		assertEquals(0, f.mpxCtrlPerformFrameAcq(1, 1, 0.001, 0, null));
		assertFalse(find(w, AbstractButton.class, "Open").isEnabled());
	}

	@Test
	public void b_flashWritesTheHexFile() throws Exception {
		// The data lengths of the records, 0x03 + 0x10 + 0x00, add up to the 19 bytes the log
		// reports.
		String ok = flash(":0300300002337A1E", ":10010000214601360121470136007EFE09D2190140", ":00000001FF");
		assertTrue(ok, ok.contains("Flashing fw3.hex (19 bytes)") && ok.contains("Firmware flashed."));
	}

	@Test
	public void c_sentTextIsAnswered() throws Exception {
		String log = logOf(() -> {
			onEdt(() -> {
				find(w, JTextField.class, null).setText("ver");
				return null;
			});
			click("Send");
			click("Close");
		});
		// The sent text is echoed first, indented by four spaces.
		assertTrue(log, log.startsWith("    ver\n"));
		assertTrue(find(w, AbstractButton.class, "Open").isEnabled());
	}
}
