/*
 * Drives the equalization window of device 1 through its Swing controls and checks each result
 * twice: in the window's statistics table and in frames acquired directly through the host
 * functions. open first writes a copy of the bundled device list in which the mpxType=4 entry
 * gains timeScale=0.001, then starts the host with the plugin jar. It keeps the function table and
 * the window in statics that every helper and test shares. Tests run in name order, a_ to g_, and
 * each one starts from the DAC and counter settings that earlier ones left on the device. run
 * fills the form and presses Start, equalize also waits for the run to end, and noisy counts the
 * pixels above 50 counts.
 */
package cz.renvelin.pixelman.jequalization;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;

import cz.renvelin.jplugininterface.structs.Mpx3AcqParameters;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.Settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Device 1 (one Medipix3-type chip) through "Java Medipix3 Equalization". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EqualizationIT {
	/**
	 * The host function table returned by start; every call in this class addresses device index
	 * 1.
	 */
	static PixelmanFuncs f;
	static JFrame w;

	@BeforeClass
	public static void open() throws Exception {
		// the Noise runs take frames of 0.5 s: device 1 (the Medipix3 section) runs 1000 times faster
		File ini = File.createTempFile("devices", ".ini");
		// Read as text so that replace can add a line after the type entry; the match needs
		// exactly "mpxType=4\n", so a list with other line endings is written back unchanged.
		String devices = new String(ClassLoader.getSystemResourceAsStream("hoststub/devices.ini").readAllBytes());
		Files.write(ini.toPath(), devices.replace("mpxType=4\n", "mpxType=4\ntimeScale=0.001\n").getBytes());
		// The property is set before start, so the patched list is in place when the host starts.
		System.setProperty("hoststub.devices", ini.getPath());
		f = start("target/jequalization.jar");
		chooseMenu("Devices|Device 1|Java Medipix3 Equalization");
		w = (JFrame) window("Java Medipix3 Equalization (");
	}

	/** The component after the label. */
	static Component after(Container c, String label) {
		// Depth-first: a matching label among c's own children is found before any label inside a
		// later child. The result is the label's next sibling, so a matching label that is the
		// last child throws ArrayIndexOutOfBoundsException. Null means no label anywhere has that
		// text.
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JLabel && label.equals(((JLabel) cs[i]).getText()))
				return cs[i + 1];
			Component in = cs[i] instanceof Container ? after((Container) cs[i], label) : null;
			if (in != null)
				return in;
		}
		return null;
	}

	static String stat(String row) throws Exception {
		// Scans the first table found in the window for the row whose first column equals the text
		// and returns its second column as a string; null if no row matches.
		return onEdt(() -> {
			JTable t = find(w, JTable.class, null);
			for (int r = 0; r < t.getRowCount(); r++)
				if (t.getValueAt(r, 0).equals(row))
					return String.valueOf(t.getValueAt(r, 1));
			return null;
		});
	}

	static void click(Container c, String button) throws Exception {
		onEdt(() -> {
			find(c, AbstractButton.class, button).doClick();
			return null;
		});
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls every 50 ms on the test thread, and the assert fails the test once 60 s have
		// passed without done returning true.
		for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Chooses the settings (acquisitions of 1 ms) and starts. */
	static void run(String eq, String type, String mode, String target) throws Exception {
		// All five fields are set in one pass on the EDT before Start is pressed, so the run reads
		// the whole form at once.
		onEdt(() -> {
			((JComboBox<?>) after(w, "Equalize:")).setSelectedItem(eq);
			((JComboBox<?>) after(w, "Type:")).setSelectedItem(type);
			((JComboBox<?>) after(w, "Operation mode:")).setSelectedItem(mode);
			((JTextField) after(w, "Equalization target:")).setText(target);
			((JTextField) after(w, "Acq time:")).setText("0.001");
			return null;
		});
		click(w, "Start");
	}

	static void equalize(String eq, String type, String mode, String target) throws Exception {
		run(eq, type, mode, target);
		// The end of a run is recognised by the Start button becoming enabled again.
		waitFor(() -> find(w, AbstractButton.class, "Start").isEnabled());
	}

	/** Pixels counting noise in 1 ms with the threshold of the counter (0 THL, 1 THH) at thr. */
	static int noisy(int counter, int thr) {
		// Only counterSel is changed in the current acquisition parameters, and only the DAC at
		// index counter among the 25 read back. All other DACs stay as the equalization left them.
		Mpx3AcqParameters p = new Mpx3AcqParameters();
		f.getMpx3AcqPars(1, p);
		p.counterSel = counter;
		f.setMpx3AcqPars(1, p);
		short[] dacs = new short[25];
		f.mpxCtrlGetDACs(1, dacs, 25, 0);
		dacs[counter] = (short) thr;
		f.mpxCtrlSetDACs(1, dacs, 25, 0);
		// A return of 0 means the single 1 ms frame was acquired.
		assertEquals(0, f.mpxCtrlPerformFrameAcq(1, 1, 0.001, 0, null));
		// 65536 = 256 × 256 pixels; a pixel counts as noisy when its value exceeds 50.
		double[] frame = new double[65536];
		f.mpxCtrlGetFrameDouble(1, frame, 0, 0);
		int n = 0;
		for (double v : frame)
			n += v > 50 ? 1 : 0;
		return n;
	}

	@Test
	public void a_thlEqualizationBringsEveryNoiseEdgeToTheTarget() throws Exception {
		// With the Source type and target 45, all 65536 pixels count noise at 44 and none at 45,
		// so every edge sits exactly at the target.
		equalize("THL", "Source", "SPM", "45");
		assertEquals("45", stat("Mean THL:"));
		assertEquals("65536", stat("Equalized pixels:"));
		assertEquals(65536, noisy(0, 44));
		assertEquals(0, noisy(0, 45));
	}

	@Test
	public void b_thhThenThlInColourMode() throws Exception {
		equalize("THH+THL", "Source", "CSM", "50");
		assertEquals("50", stat("Mean THH:"));
		assertEquals("50", stat("Mean THL:"));
		assertEquals(65536, noisy(1, 49));
		assertEquals(0, noisy(1, 50));
		assertEquals(0, noisy(0, 50));
		// Leaves counter 0 selected with THL at 0 for the tests that follow.
		noisy(0, 0);
	}

	@Test
	public void c_testPulseChargeOfTheDialogLiesBetweenNoiseEdgeAndTarget() throws Exception {
		onEdt(() -> {
			((JComboBox<?>) after(w, "Type:")).setSelectedItem("Test pulse");
			return null;
		});
		// Clicked through invokeLater so that the test thread is not held while the dialog is
		// open; waitFor then polls for the dialog's window.
		SwingUtilities.invokeLater(() -> find(w, AbstractButton.class, "Test pulse...").doClick());
		waitFor(() -> window("Test pulse settings") != null);
		Dialog d = (Dialog) window("Test pulse settings");
		onEdt(() -> {
			find(d, JFormattedTextField.class, null).setText("0.8"); // charge A [ke]: 9 DAC on this device
			return null;
		});
		click(d, "OK");
		equalize("THL", "Test pulse", "SPM", "50");
		// The charge of 9 DAC below the target of 50 places every noise edge at 50 − 9 = 41, so
		// all pixels are noisy at 40 and none at 41.
		assertEquals(65536, noisy(0, 40));
		assertEquals(0, noisy(0, 41));
	}

	@Test
	public void d_abortStopsTheRun() throws Exception {
		// run is used instead of equalize so the test can act while the run lasts; it waits until
		// the "Threshold 0:" row shows a value other than "-", then aborts.
		run("THL", "Noise", "SPM", "10");
		waitFor(() -> !"-".equals(stat("Threshold 0:")));
		click(w, "Abort");
		waitFor(() -> find(w, AbstractButton.class, "Start").isEnabled());
		assertEquals("Equalization aborted.", stat("Operation:"));
	}

	@Test
	public void e_gainScanMeasuresTheTestPulseGain() throws Exception {
		onEdt(() -> {
			// The first item of the window's first menu opens the "Gain scan" window.
			w.getJMenuBar().getMenu(0).getItem(0).doClick();
			return null;
		});
		Window g = window("Gain scan");
		click(g, "Start");
		waitFor(() -> find(g, AbstractButton.class, "Start").isEnabled());
		assertEquals(11.25, Double.parseDouble(((JLabel) after(g, "Gain:")).getText()), 0.1); // DAC per ke on this device
		// A second scan is started and aborted at once; its threshold label, spelled "Treshold:"
		// in that window, must then read something other than "0".
		click(g, "Start");
		click(g, "Abort");
		waitFor(() -> find(g, AbstractButton.class, "Start").isEnabled());
		assertNotEquals("0", ((JLabel) after(g, "Treshold:")).getText());
	}

	@Test
	public void f_settingsAreSavedPerDevice() throws Exception {
		onEdt(() -> {
			((JTextField) after(w, "Preamp:")).setText("77");
			return null;
		});
		f.mpxCtrlReconnectMpx(1); // the device changed: its settings are saved and loaded again
		sync();
		// The settings file is named per device under configs in the work directory. AcqTime holds
		// the 0.001 that run typed into the form.
		Settings s = new Settings(new File(workDir, "configs/jequalization_MPX3-0001.ini").getPath());
		assertEquals(77, s.getIntegerValue("Parameters", "Preamp", 0));
		assertEquals(0.001, s.getDoubleValue("Parameters", "AcqTime", 0), 1e-9);
	}

	@Test
	public void g_noiseRunsReachTheirFixedTargets() throws Exception {
		equalize("THL", "Noise", "SPM", "45"); // Noise: target 10 (SPM), 15 (CSM), THH by test pulses at 60
		// The typed target 45 is ignored: Noise in SPM ends with a mean THL of 10.
		assertEquals("10", stat("Mean THL:"));
		assertEquals("65536", stat("Equalized pixels:"));
		equalize("THH+THL", "Noise", "CSM", "45");
		assertEquals("15", stat("Mean THL:"));
		assertEquals("60", stat("Mean THH:"));
		assertEquals("65536", stat("Equalized pixels:"));
		assertEquals(65536, noisy(1, 14)); // 4 ke pulses: 45 DAC above the noise edge
		assertEquals(0, noisy(1, 15));
	}
}
