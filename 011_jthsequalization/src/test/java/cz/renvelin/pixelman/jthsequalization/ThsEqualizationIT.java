/*
 * Drives device 0's Threshold Equalization window through the plugin host and checks the device
 * state and the files it saves. The tests run in name order and share the static host f and window
 * w, so each builds on the one before: the first equalization gives the results that masking,
 * saving and balancing use, and the last test points w at device 2's window. Helpers fill text
 * fields, click buttons and menu items and pick combo items on the EDT through onEdt, and waitFor
 * waits for a run to end.
 */
package cz.renvelin.pixelman.jthsequalization;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static cz.renvelin.pixelman.jthsequalization.Gui.*;
import static org.junit.Assert.*;

import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;

import java.awt.Dialog;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Device 0 (4 chips, Timepix type) through "Threshold Equalization". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThsEqualizationIT {
	static PixelmanFuncs f;
	static JFrame w;
	/**
	 * One configuration byte per pixel, for four chips of 65536 pixels.
	 */
	static final int PIXELS = 4 * 65536;

	@BeforeClass
	public static void open() throws Exception {
		f = start("target/jthsequalization.jar");
		chooseMenu("Devices|Device 0|Threshold Equalization");
		w = (JFrame) window("Threshold Equalization (");
		set("Acquisition options", "", "0.001", "1");
		set("THL/THH range", "", "", "1");
	}

	/** Sets the non-empty texts into the fields of a panel. */
	static void set(String panel, String... texts) throws Exception {
		onEdt(() -> {
			List<JTextField> fs = fields(w, panel);
			// An empty text skips its field, so the texts line up with the panel's field order.
			for (int i = 0; i < texts.length; i++)
				if (!texts[i].isEmpty())
					fs.get(i).setText(texts[i]);
			return null;
		});
	}

	static void click(String text) throws Exception {
		onEdt(() -> {
			find(w, AbstractButton.class, text).doClick();
			return null;
		});
	}

	static JMenuItem menu(String text) {
		for (int i = 0; i < w.getJMenuBar().getMenuCount(); i++) {
			JMenu m = w.getJMenuBar().getMenu(i);
			// Only the direct items of each top menu are searched; null entries are skipped.
			for (int j = 0; j < m.getItemCount(); j++)
				if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
					return m.getItem(j);
		}
		throw new IllegalArgumentException(text);
	}

	/** Chooses the items (Equalize, Type), starts and waits for the end. */
	static void equalize(String... items) throws Exception {
		// Each item is selected in every combo that contains it, so the Equalize and Type choices
		// need no fixed order.
		for (String item : items)
			onEdt(() -> {
				for (JComboBox<?> c : findAll(w, JComboBox.class))
					for (int i = 0; i < c.getItemCount(); i++)
						if (item.equals(c.getItemAt(i)))
							c.setSelectedIndex(i);
				return null;
			});
		click("Start");
		// Start is enabled again only after the run has ended; the abort test relies on this too.
		waitFor(() -> find(w, AbstractButton.class, "Start").isEnabled());
	}

	static byte[] pixCfg() {
		byte[] b = new byte[PIXELS];
		// Chip argument -1 with a buffer of PIXELS bytes; any non-zero return fails the test.
		assertEquals(0, f.mpxCtrlGetPixelsCfg(0, ByteBuffer.wrap(b), b.length, -1));
		return b;
	}

	static double[] column(File file, String chip, int col) throws Exception {
		List<String> lines = Files.readAllLines(file.toPath());
		// The values start two lines after the line that is exactly the chip name, and stop at the
		// first blank line or at the end of the file.
		int from = lines.indexOf(chip) + 2;
		double[] v = new double[lines.size()];
		int n = 0;
		for (int i = from; i < lines.size() && !lines.get(i).isEmpty(); i++)
			v[n++] = Double.parseDouble(lines.get(i).split("\t")[col]);
		return Arrays.copyOf(v, n);
	}

	@Test
	public void a_noiseEdgeEqualizationAdjustsPixels() throws Exception {
		equalize("Noise edge");
		assertEquals("Equalization", stat(w, "Operation:"));
		assertEquals("100.0%", stat(w, "Completed:"));
		double m0 = num(w, "Mean adj0:"), mM = num(w, "Mean adjM:"), mEq = num(w, "Mean equal.:");
		// The equalized mean must lie between the means at the lowest and highest adjustment, and
		// the spread must drop below half.
		assertTrue(m0 < mEq && mEq < mM);
		assertTrue(num(w, "Std.dev. eq:") < num(w, "Std.dev. adj0:") / 2);
		assertEquals(num(w, "Distance:"), mM - m0, 1e-6);
		// the adjustments are in the pixel configuration and in the saved THL matrix
		long sum = 0;
		int[] used = new int[16];
		for (byte b : pixCfg()) {
			// Bits 2 to 5 of each byte hold the THL adjustment, 0 to 15; their sum must equal the
			// sum of the saved ASCII matrix.
			sum += (b >> 2) & 15;
			used[(b >> 2) & 15]++;
		}
		// At least five adjustment values must each be used by more than 1000 pixels, so the
		// adjustments really spread.
		assertTrue(Arrays.stream(used).filter(n -> n > 1000).count() >= 5);
		File thl = chooseFile(() -> menu("Save ASCII THL Adj...").doClick(), new File(workDir, "thl.txt"));
		long saved = 0;
		for (String t : Files.readAllLines(thl.toPath()))
			for (String v : t.trim().split("\\s+"))
				saved += v.isEmpty() ? 0 : Long.parseLong(v);
		assertEquals(sum, saved);
		// the distributions: every pixel of chip 3 once per level
		File dist = chooseFile(() -> menu("Save Distributions...").doClick(), new File(workDir, "dist.txt"));
		// Each of columns 1 to 3 of chip 3's block must add up to all 65536 pixels.
		for (int col = 1; col <= 3; col++)
			assertEquals(65536, Arrays.stream(column(dist, "Chip 3", col)).sum(), 0);
		File bpc = chooseFile(() -> menu("Save Binary Pixel Cfgs...").doClick(), new File(workDir, "cfg.bpc"));
		assertTrue(bpc.length() >= PIXELS);
	}

	@Test
	public void b_setNowMasksDistantPixelsAndChipSelectsStats() throws Exception {
		onEdt(() -> {
			find(w, JCheckBox.class, "Mask pixels further [std. dev.]:").doClick();
			return null;
		});
		set("Equalization settings", "1");
		click("Set now");
		click("Chip 2");
		byte[] cfg = pixCfg();
		int masked = 0;
		// Chip 2 takes offsets 131072 to 196607; a clear bit 0 counts as a masked pixel.
		for (int g = 2 * 65536; g < 3 * 65536; g++)
			masked += (cfg[g] & 1) == 0 ? 1 : 0;
		assertTrue(masked > 0);
		// Pressed again with chip 2 chosen, so the statistics show that chip's masked count.
		click("Set now");
		assertEquals(String.valueOf(masked), stat(w, "Masked pixels:"));
		assertTrue(num(w, "Std.dev. mask:") < num(w, "Std.dev. eq:"));
		// Unticks the box so that the later tests run without masking.
		onEdt(() -> {
			find(w, JCheckBox.class, "Mask pixels further [std. dev.]:").doClick();
			return null;
		});
	}

	@Test
	public void c_balanceThlViaFbk() throws Exception {
		short[] dacs = new short[4 * 14];
		f.mpxCtrlGetDACs(0, dacs, dacs.length, -1);
		// The THL of chips 0 to 3 is set to 400, 410, 420 and 430; after balancing with chip 1
		// chosen, every chip must be within 1 of chip 1's 410.
		for (int k = 0; k < 4; k++)
			dacs[k * 14 + 6] = (short) (400 + 10 * k); // THL
		f.mpxCtrlSetDACs(0, dacs, dacs.length, -1);
		click("Chip 1");
		onEdt(() -> {
			menu("Balance THL via FBK").doClick();
			return null;
		});
		f.mpxCtrlGetDACs(0, dacs, dacs.length, -1);
		for (int k = 0; k < 4; k++)
			assertEquals(410, dacs[k * 14 + 6], 1);
	}

	@Test
	public void d_abortLeavesTheDeviceAsItWas() throws Exception {
		byte[] before = pixCfg();
		click("Start");
		waitFor(() -> "Equalization".equals(stat(w, "Operation:")));
		// Abort is pressed only after the window reports that the equalization has begun, so the
		// run stops part way through.
		click("Abort");
		waitFor(() -> find(w, AbstractButton.class, "Start").isEnabled());
		assertArrayEquals(before, pixCfg());
		assertFalse(menu("Save Distributions...").isEnabled());
		assertFalse(find(w, AbstractButton.class, "Set now").isEnabled());
	}

	@Test
	public void e_everyTypeOfTheWindowEqualizes() throws Exception {
		// 40 test pulses of 0.3 V: counted from 30 THL steps below the noise edges (420 +- 10 at adjustment 0)
		onEdt(() -> {
			// Combo boxes with more than four items get item 4 before the Test pulses dialog
			// opens.
			for (JComboBox<?> c : findAll(w, JComboBox.class))
				if (c.getItemCount() > 4)
					c.setSelectedIndex(4);
			return null;
		});
		Dialog tp = openDialog(() -> find(w, AbstractButton.class, "Test pulses").doClick());
		onEdt(() -> {
			List<JTextField> fs = findAll(tp, JTextField.class);
			// Field 0 takes the voltage and field 2 the pulse count.
			fs.get(0).setText("0.3");
			fs.get(2).setText("40");
			find(tp, AbstractButton.class, "OK").doClick();
			return null;
		});
		// Each run gives the type, the second Acquisition options field and the first two THL/THH
		// range fields.
		String[][] runs = {{"Noise center (centroid)", "0.001", "380", "480"}, {"Noise center (cross)", "0.001", "380", "480"},
				{"Test pulses", "0.001", "360", "450"}, {"Test pulses in TOT", "0.001", "360", "450"}, {"Source", "0.02", "240", "330"}};
		for (String[] r : runs) {
			set("Acquisition options", "", r[1]);
			set("THL/THH range", r[2], r[3]);
			equalize(r[0]);
			assertTrue(r[0], num(w, "Mean adj0:") < num(w, "Mean equal.:"));
			assertTrue(r[0], num(w, "Std.dev. eq:") < num(w, "Std.dev. adj0:") / 2);
			if (r[0].startsWith("Test"))
				assertEquals(r[0], 390, num(w, "Mean adj0:"), 2);
		}
	}

	@Test
	public void f_thhOnTheMedipix2DeviceAdjustsTheThhBits() throws Exception {
		chooseMenu("Devices|Device 2|Threshold Equalization");
		// From here on w is device 2's window, so every helper acts on it.
		w = (JFrame) window("MPX2-0001");
		set("Acquisition options", "", "", "1");
		equalize("THH", "Test pulses");
		byte[] cfg = new byte[65536];
		assertEquals(0, f.mpxCtrlGetPixelsCfg(2, ByteBuffer.wrap(cfg), cfg.length, -1));
		int[] used = new int[8];
		// Bits 2 to 4 must stay 0, while bits 5 to 7 must spread over at least four values that
		// are each used by more than 1000 pixels.
		for (byte b : cfg) {
			assertEquals(0, (b >> 2) & 7); // THL adj.
			used[(b >> 5) & 7]++;
		}
		assertTrue(Arrays.stream(used).filter(n -> n > 1000).count() >= 4);
		assertTrue(num(w, "Std.dev. eq:") < num(w, "Std.dev. adj0:") / 2);
	}
}
