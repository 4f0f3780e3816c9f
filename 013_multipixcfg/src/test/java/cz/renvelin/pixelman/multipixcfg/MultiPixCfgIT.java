/*
 * Loads pixel configuration files into the chips of device 0 through the Multi Chip Pixel Cfg
 * window and checks what reaches each chip. The test fills the table's file cells, presses Load
 * into device and compares the bytes of each chip. Helper threads are started before the action
 * that opens a dialog. They poll the open windows to approve the file chooser and to close message
 * boxes, keeping their texts.
 */
package cz.renvelin.pixelman.multipixcfg;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;

import cz.renvelin.jplugininterface.structs.MenuItem;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** "Multi Chip Pixel Cfg" of the stand-in's 4-chip device 0. */
public class MultiPixCfgIT {

	static byte[] chipCfg(PixelmanFuncs f, int chip) {
		// Reads one chip's 65536 bytes into a direct buffer, then copies them out with an absolute
		// get that leaves the buffer's position alone.
		ByteBuffer b = ByteBuffer.allocateDirect(65536);
		f.mpxCtrlGetPixelsCfg(0, b, 65536, chip);
		byte[] out = new byte[65536];
		b.get(0, out);
		return out;
	}

	static File file(String name, int size, int value) throws Exception {
		// A file in workDir of size bytes, every byte equal to value.
		byte[] data = new byte[size];
		Arrays.fill(data, (byte) value);
		File f = new File(workDir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void loadsAFileIntoEachChosenChip() throws Exception {
		PixelmanFuncs f = start("target/multipixcfg.jar");
		for (MenuItem m : f.getMenuItemsList())
			assertNotEquals("Devices|Device 1|Multi Chip Pixel Cfg", m.name); // not for the Medipix3 device
		chooseMenu("Devices|Device 0|Multi Chip Pixel Cfg");
		Window w = window("Multi Chip Pixel Cfg (USB");
		JTable table = find(w, JTable.class, null);
		assertEquals(4, table.getRowCount());
		byte[] chip2Before = chipCfg(f, 2);
		String a = file("a.bpc", 65536, 0x05).getPath(), b = file("b.bpc", 65536, 0x09).getPath();
		// bad has 1000 bytes instead of 65536, and missing is never created.
		String bad = file("bad.bpc", 1000, 0x01).getPath(), missing = new File(workDir, "none.bpc").getPath();
		// a double click on the row's file cell opens the file dialog
		new Thread(() -> {
			// Polls up to 400 times, 25 ms apart, for a shown dialog holding a file chooser, then
			// approves file a on the EDT.
			for (int i = 0; i < 400; i++, sleep())
				for (Window d : Window.getWindows())
					if (d instanceof JDialog && d.isShowing() && find(d, JFileChooser.class, null) != null) {
						JFileChooser ch = find(d, JFileChooser.class, null);
						SwingUtilities.invokeLater(() -> { ch.setSelectedFile(new File(a)); ch.approveSelection(); });
						return;
					}
		}).start();
		onEdt(() -> {
			Rectangle cell = table.getCellRect(0, 1, true);
			// A press with click count 2, two pixels inside row 0's file cell, stands for the
			// double click.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 2, cell.y + 2, 2, false));
			return null;
		});
		assertEquals(a, table.getValueAt(0, 1));
		onEdt(() -> {
			table.setValueAt(b, 3, 1); // as the file dialog sets it
			table.setValueAt(bad, 1, 1);
			return null;
		});
		// The watcher starts before the load, so the error box for the bad file is closed and its
		// text recorded.
		List<String> messages = closeMessages(1);
		JButton load = find(w, JButton.class, "Load into device");
		onEdt(() -> { load.doClick(); return null; });
		// Row 0 went to chip 0 and row 3 to chip 3; one byte of each is checked.
		assertEquals(0x05, chipCfg(f, 0)[65535]);
		assertEquals(0x09, chipCfg(f, 3)[0]);
		assertArrayEquals(chip2Before, chipCfg(f, 2)); // empty row: untouched
		assertEquals(Arrays.asList("Invalid pixel configuration file " + bad + ".\n File must have size of 65536 bytes !"), messages);
		onEdt(() -> { table.setValueAt(missing, 1, 1); table.setValueAt("", 3, 1); return null; });
		messages = closeMessages(1);
		onEdt(() -> { load.doClick(); return null; });
		assertEquals(Arrays.asList("Invalid pixel configuration file " + missing + ".\n File must have size of 65536 bytes !"), messages);
	}

	/** Closes the next count message boxes, keeping their messages. */
	static List<String> closeMessages(int count) {
		List<String> messages = new ArrayList<String>();
		new Thread(() -> {
			// Stops after count messages or 400 rounds, which is about 10 s at 25 ms per round.
			for (int i = 0; i < 400 && messages.size() < count; i++) {
				for (Window d : Window.getWindows())
					if (d instanceof JDialog && d.isShowing() && find(d, JOptionPane.class, null) != null) {
						messages.add(String.valueOf(find(d, JOptionPane.class, null).getMessage()));
						// Disposed on the EDT; the wait that follows keeps the same box from being
						// counted twice.
						SwingUtilities.invokeLater(d::dispose);
						while (d.isShowing()) sleep();
					}
				sleep();
			}
		}).start();
		return messages;
	}

	static void sleep() {
		try { Thread.sleep(25); } catch (InterruptedException e) { }
	}
}
