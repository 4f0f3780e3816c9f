/*
 * Integration test of the DAC dependency scan window of device 0. It chooses DACs in the check
 * list, fills in the range fields, runs the scan and reads the output file. It checks the file's
 * layout and the sensed values, that the scan leaves the device's DACs as they were, and that no
 * file is written when the output box is off.
 */
package cz.renvelin.pixelman.jthsequalization;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static cz.renvelin.pixelman.jthsequalization.Gui.*;
import static org.junit.Assert.*;

import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.gui.CheckBoxList;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

/** "DACs Dependency Scan" of device 0 (4 chips; IKrum 8 bits, THL 10 bits, sensed as 2 V * value / max). */
public class DacDependIT {

	/**
	 * Fills in from, to and step of the DACs range panel and presses Start. The sleep keeps the
	 * wait from seeing Start still enabled before the scan has begun; once Start is enabled again,
	 * the scan has ended.
	 */
	static void scan(JFrame w, String from, String to, String step) throws Exception {
		onEdt(() -> {
			List<JTextField> r = fields(w, "DACs range");
			r.get(0).setText(from);
			r.get(1).setText(to);
			r.get(2).setText(step);
			find(w, AbstractButton.class, "Start").doClick();
			return null;
		});
		Thread.sleep(200);
		waitFor(() -> find(w, AbstractButton.class, "Start").isEnabled());
	}

	@Test
	public void scanSetsTheChosenDacsAndWritesTheSensedValues() throws Exception {
		PixelmanFuncs f = start("target/jthsequalization.jar");
		// Room for 4 chips times 14 DACs. It is read again after the scan to compare.
		short[] before = new short[4 * 14];
		f.mpxCtrlGetDACs(0, before, before.length, -1);
		chooseMenu("Devices|Device 0|DACs Dependency Scan");
		JFrame w = (JFrame) window("DACs Dependency Scan (");
		File out = new File(workDir, "dacs.txt");
		onEdt(() -> {
			find(w, AbstractButton.class, "Clear all").doClick();
			CheckBoxList list = find(w, CheckBoxList.class, null);
			list.setChecboxSelected(0, true); // IKrum
			list.setChecboxSelected(6, true); // THL
			find(w, AbstractButton.class, "Output file:").doClick();
			fields(w, "Output").get(0).setText(out.getPath());
			return null;
		});
		// From 0 to 255 in steps of 51 gives the values 0, 51, 102, 153, 204 and 255, one line
		// each.
		scan(w, "0", "255", "51");
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("Chip: 1", lines.get(9));
		assertEquals("IKrum", lines.get(10).split("\t")[0].trim());
		assertEquals("THL", lines.get(10).split("\t")[1].trim());
		String[] v102 = lines.get(13).split("\t"); // chip 1, value 102
		// IKrum's maximum is 255 and THL's is 1023, so value 102 senses 2 * 102 / 255 for IKrum
		// and 2 * 102 / 1023 for THL, plus the 0.005 in the expected value.
		assertEquals(2.0 * 102 / 255 + 0.005, Double.parseDouble(v102[0]), 1e-5);
		assertEquals(2.0 * 102 / 1023 + 0.005, Double.parseDouble(v102[1]), 1e-5);
		short[] after = new short[before.length];
		f.mpxCtrlGetDACs(0, after, after.length, -1);
		assertArrayEquals(before, after);

		// all DACs, one value; without the output file box no file
		onEdt(() -> {
			find(w, AbstractButton.class, "Check all").doClick();
			return null;
		});
		scan(w, "3", "3", "1");
		// With every DAC checked, a data line holds 14 tab-separated columns, one per DAC.
		assertEquals(14, Files.readAllLines(out.toPath()).get(1).trim().split("\t").length);
		out.delete();
		onEdt(() -> {
			// A second click clears the output file box, so the next scan must not create the file
			// that was just deleted.
			find(w, AbstractButton.class, "Output file:").doClick();
			return null;
		});
		scan(w, "3", "3", "1");
		assertFalse(out.exists());
	}
}
