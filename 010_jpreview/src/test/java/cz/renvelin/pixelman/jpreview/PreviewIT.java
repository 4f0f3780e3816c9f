/*
 * Integration tests that start the host once with the preview plugin and a small probe plugin.
 * They drive the preview windows through menus, Robot pointer moves and Swing calls on the event
 * thread. Results are checked in column 1 of the frame info table, in saved files, and in the
 * pixel configuration bits. In the checks, row 0 holds the pointed pixel, row 1 its count, row 3
 * the largest value and row 4 the frame's sum, each compared as text formatted by fmt. Because the
 * program and its previews live for the whole class, several tests undo the view changes they made
 * before they end.
 */
package cz.renvelin.pixelman.jpreview;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static cz.renvelin.pixelman.shared.SharedFuncsNative.getPixCfgBits;
import static org.junit.Assert.*;

import cz.renvelin.jplugininterface.*;
import cz.renvelin.jplugininterface.structs.*;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.PreviewWndHelper;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.gui.*;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.plot2D.Plot2D;
import cz.renvelin.pixelman.shared.preview.*;
import hoststub.HostFrames;

import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.imageio.ImageIO;
import javax.swing.*;
import org.junit.*;

/** jpreview loaded by the program over the host stand-in; device 0: 512x512 Timepix, 1: Medipix3. */
public class PreviewIT {
	/**
	 * f and robot are set once in startProgram and shared by every test and helper.
	 */
	static PixelmanFuncs f;
	static Robot robot;
	/**
	 * Tab titles of the two device previews, and the title of the dock window that holds their
	 * tabs.
	 */
	static final String TPX = "USB TPX4-0001", MPX3 = "dummy MPX3-0001", ALL = "Java Preview Window";

	/** A plugin that keeps the plugins manager, to look up the objects jpreview registers. */
	public static class Probe implements JPluginInterface {
		/**
		 * Filled in when the host hands the plugins manager to the probe;
		 * newDeviceGetsPreviewAndRegisteredObjects reads it.
		 */
		static JPluginsManagerInterface mgr;
		public String getPluginName() { return "probe"; }
		public int getAPIVersion() { return 222; }
		public int initializePlugin(PixelmanFuncsInterface funcs, String temp, String natives) { return 0; }
		public void startPlugin() {}
		public void finalizePlugin() {}
		public void setPluginsManagerInterface(JPluginsManagerInterface m) { mgr = m; }
	}

	@BeforeClass
	public static void startProgram() throws Exception {
		// Builds a jar that holds nothing but the manifest entry naming Probe as its main class,
		// so the host can load Probe as a second plugin next to jpreview.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("target/probe.jar"))) {
			jar.putNextEntry(new ZipEntry("manifest.jplugin"));
			jar.write(("Main-Class: " + Probe.class.getName()).getBytes());
		}
		// Both jars are loaded in one start, and the returned host functions are kept in f for the
		// acquisitions and pixel configuration calls.
		f = start("target/jpreview.jar", "target/probe.jar");
		robot = new Robot();
	}

	// ---- helpers ----

	/** The device's preview, chosen from its device menu item. */
	static Container view(int dev, String tab) throws Exception {
		// Opens the preview through the device menu as a user would, then returns the component of
		// the tab with that title. An unknown title makes indexOfTab return -1, and getComponentAt
		// then throws.
		chooseMenu("Devices|Device " + dev + "|Java Preview Window");
		return onEdt(() -> {
			JTabbedPane tabs = find((Container) window(ALL), JTabbedPane.class, null);
			return (Container) tabs.getComponentAt(tabs.indexOfTab(tab));
		});
	}

	static String info(Container view, int row) throws Exception {
		// sync comes first so that updates still pending reach the table before column 1 of that
		// row is read.
		sync();
		return (String) find(view, JTable.class, null).getValueAt(row, 1);
	}

	static String fmt(double v) {
		// Values are compared as text in this format, so an assertion fails on a difference the
		// preview would actually display.
		return new ExponentialFormat(5, 5).format(v);
	}

	/** An item of the menu bar of the preview shown in the dock window. */
	static void menu(String... path) throws Exception {
		// Walks the path from the menu bar. At each level it looks among the sub-elements (a
		// JMenu's popup elements) and steps into the one whose text matches. A text that matches
		// nothing leaves m where it was, and the last element reached is clicked.
		onEdt(() -> {
			MenuElement m = ((JFrame) window(ALL)).getJMenuBar();
			for (String text : path)
				for (MenuElement e : m instanceof JMenu ? ((JMenu) m).getPopupMenu().getSubElements() : m.getSubElements())
					if (text.equals(((JMenuItem) e).getText())) m = e;
			((JMenuItem) m).doClick();
			return null;
		});
		sync();
	}

	static double[] acquire(int dev, int frames) throws Exception {
		// Runs the acquisition of the given number of frames, 0.01 each, on its own thread and
		// waits for it to end. The 0.01 is the time the Normalize test later divides by.
		Thread t = new Thread(() -> f.mpxCtrlPerformFrameAcq(dev, frames, 0.01, 0, ""));
		t.start();
		t.join();
		sync();
		// The data of frame index 0 of the device is returned; tests edit it and compare sums
		// against it.
		return frame(dev, 0);
	}

	static double[] frame(int dev, int index) {
		int[] id = new int[1];
		// The host returns the frame id through a one-element array, and HostFrames maps that id
		// to its data.
		f.mpxCtrlGetFrameID(dev, index, id);
		return HostFrames.frameData(id[0]);
	}

	static double sum(double[] d) {
		return Arrays.stream(d).sum();
	}

	/** The first component of the type after the label of that text, among its siblings. */
	static <T extends Component> T after(Container in, String label, Class<T> type) {
		// Depth-first search in component order. A JLabel with exactly that text makes the search
		// scan its later siblings for the first component of the type. If none is found, the
		// search goes on into every child container. It returns null when nothing matches
		// anywhere.
		Component[] cs = in.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JLabel && label.equals(((JLabel) cs[i]).getText()))
				for (int j = i + 1; j < cs.length; j++)
					if (type.isInstance(cs[j])) return type.cast(cs[j]);
			T t = cs[i] instanceof Container ? after((Container) cs[i], label, type) : null;
			if (t != null) return t;
		}
		return null;
	}

	/** Save/Load Picture: chooses the file (and the filter of its type) in the file dialog. */
	static void picture(String item, File file) throws Exception {
		// The dialog title is the first four letters of the item plus " picture", so "Save" looks
		// for "Save picture". The answering thread is started before the menu opens the dialog,
		// and joined afterwards.
		Thread t = answer(item.substring(0, 4) + " picture", () -> {
			JFileChooser fc = find((Container) window(item.substring(0, 4) + " picture"), JFileChooser.class, null);
			// Every filter that accepts the file is chosen in turn, so the last one that accepts
			// it stays selected when the file is approved.
			for (javax.swing.filechooser.FileFilter ff : fc.getChoosableFileFilters())
				if (ff.accept(file)) fc.setFileFilter(ff);
			fc.setSelectedFile(file);
			fc.approveSelection();
			return null;
		});
		menu("File", item + " Picture...");
		t.join();
		sync();
	}

	static int rgb(File png, int x, int y) throws Exception {
		// Masks off the alpha byte so pixels compare as 0xRRGGBB, the same form the expected
		// colours are built in.
		return ImageIO.read(png).getRGB(x, y) & 0xffffff;
	}

	/** Moves the pointer onto the picture; returns the frame pixel there, as the info table shows it. */
	static Point point(JMpxPicture pic, int x, int y) throws Exception {
		Point s = onEdt(() -> pic.getLocationOnScreen());
		robot.mouseMove(s.x + x + 3, s.y + y + 3);  // a move event also when already there
		robot.mouseMove(s.x + x, s.y + y);
		robot.waitForIdle();
		Container v = pic;
		while (find(v, JTable.class, null) == null) v = v.getParent();
		// Row 0 shows the pixel as "[x,y]" counted from 1. The brackets are stripped and both
		// numbers lowered by one, so "[26,23]" gives (25,22).
		String[] xy = info(v, 0).replaceAll("[\\[\\]]", "").split(",");
		return new Point(Integer.parseInt(xy[0]) - 1, Integer.parseInt(xy[1]) - 1);
	}

	/** Right-clicks the picture there and chooses the item of its popup menu. */
	static void popup(JMpxPicture pic, String item) throws Exception {
		// Moving through point first puts the right click on a known pixel; the masking test reads
		// that same spot as point a.
		point(pic, 25, 22);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		robot.waitForIdle();
		onEdt(() -> {
			// Searches every window for a showing item with that text. The selected menu path is
			// cleared before the click so the popup is dismissed first. An item that is not found
			// fails the test with its text.
			for (Window w : Window.getWindows()) {
				JMenuItem m = find(w, JMenuItem.class, item);
				if (m != null && m.isShowing()) {
					MenuSelectionManager.defaultManager().clearSelectedPath();
					m.doClick();
					return null;
				}
			}
			throw new AssertionError(item);
		});
		sync();
	}

	/** Drags from (20,20) to (40,30) on the picture (with Ctrl: a selection); the pixels, ends included. */
	static Rectangle drag(JMpxPicture pic, boolean ctrl) throws Exception {
		// Both ends go through point, so a and b are frame pixels as the info table reports them
		// rather than screen offsets. The button is held down between the two moves, so the second
		// move is a drag.
		Point a = point(pic, 20, 20);
		if (ctrl) robot.keyPress(KeyEvent.VK_CONTROL);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		Point b = point(pic, 40, 30);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		if (ctrl) robot.keyRelease(KeyEvent.VK_CONTROL);
		robot.waitForIdle();
		sync();
		// Both end pixels are counted; for example a = (5,5) and b = (7,6) give a rectangle 3 wide
		// and 2 high.
		return new Rectangle(a.x, a.y, b.x - a.x + 1, b.y - a.y + 1);
	}

	// ---- jobs ----

	@Test
	public void devicePreviewShowsEachAcquisitionWithItsSubFrames() throws Exception {
		assertTrue(window(ALL).isShowing());  // opened at start
		Mpx3AcqParameters p = new Mpx3AcqParameters();
		// The current parameters of device 1 are read first, so writing them back changes nothing
		// but counterSel.
		f.getMpx3AcqPars(1, p);
		p.counterSel = 2;  // both counters: two sub-frames
		f.setMpx3AcqPars(1, p);
		Container v = view(1, MPX3);
		acquire(1, 2);
		assertEquals(3, find(v, JMpxPicturesPanel.class, null).getPicturesCount());
		assertEquals(fmt(sum(frame(1, 1))), info(v, 4));
	}

	@Test
	public void navigationRangeColourMapMirrorAndRotationShapeTheSavedPicture() throws Exception {
		Container v = view(0, TPX);
		// Frame 0's data is zeroed and given two nonzero pixels at index y * 512 + x. Choosing 1
		// in the Frame spinner and pressing Update shows the edited frame: sum 8 + 2 = 10 in row 4
		// and largest value 8 in row 3.
		double[] a = acquire(0, 2);
		Arrays.fill(a, 0);
		a[1] = 8;  // (1, 0)
		a[2 * 512] = 2;  // (0, 2)
		onEdt(() -> { after(v, "Frame:", JSpinner.class).setValue(1); find(v, JButton.class, "Update").doClick(); return null; });
		assertEquals(fmt(10), info(v, 4));
		assertEquals(fmt(8), info(v, 3));
		JTextField max = after(v, "Max Level:", JTextField.class);
		assertEquals(fmt(8), max.getText());  // auto range
		onEdt(() -> {
			max.setText("2");
			// A level typed in and confirmed with Enter sets the range by hand, and the next
			// assertion requires that this turns auto range off.
			max.dispatchEvent(new KeyEvent(max, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			return null;
		});
		assertFalse(find(v, JCheckBox.class, "Auto range:").isSelected());
		File png = new File(workDir, "p.png");
		picture("Save", png);
		assertEquals(0xffffff, rgb(png, 1, 0));  // gray map: at or over the range white
		assertEquals(0xffffff, rgb(png, 0, 2));
		assertEquals(0, rgb(png, 0, 0));
		onEdt(() -> { after(v, "Color map:", JComboBox.class).setSelectedIndex(ColorMap.TYPE_JET); return null; });
		ColorMap jet = new ColorMap(ColorMap.TYPE_JET);
		// Packs the last shade of the jet map into 0xRRGGBB, the form rgb returns.
		int top = jet.getShadesCount() - 1, jetTop = (jet.getRed(top) << 16) | (jet.getGreen(top) << 8) | jet.getBlue(top);
		menu("View", "Mirror Image");
		picture("Save", png);
		assertEquals(jetTop, rgb(png, 1, 511));  // y flipped
		menu("View", "Mirror Image");
		menu("View", "Rotate Image", "90");
		picture("Save", png);
		assertEquals(jetTop, rgb(png, 511, 1));  // (x, y) -> (h - 1 - y, x)
		// Rotation, colour map and auto range are put back because the later tests share this
		// preview.
		menu("View", "Rotate Image", "0");
		onEdt(() -> { after(v, "Color map:", JComboBox.class).setSelectedIndex(0); find(v, JCheckBox.class, "Auto range:").doClick(); return null; });
	}

	@Test
	public void zoomAndHistogramSetTheRange() throws Exception {
		Container v = view(0, TPX);
		double[] d = acquire(0, 1);
		JMpxPicture pic = find(v, JMpxPicture.class, null);
		// A drag without Ctrl zooms into the rectangle, so row 4 must equal the sum over exactly
		// its pixels, ends included, at index y * 512 + x.
		Rectangle r = drag(pic, false);
		double s = 0;
		for (int y = r.y; y < r.y + r.height; y++)
			for (int x = r.x; x < r.x + r.width; x++) s += d[y * 512 + x];
		assertEquals(fmt(s), info(v, 4));
		// A click with click count 2 at (5,5) zooms back out, after which the sum covers the whole
		// frame again.
		onEdt(() -> { pic.dispatchEvent(new MouseEvent(pic, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)); return null; });
		assertEquals(fmt(sum(d)), info(v, 4));  // zoomed out
		Plot2D plot = find(v, Plot2D.class, null);
		onEdt(() -> {
			// Presses at one third of the histogram's width and releases at two thirds, along its
			// middle. The range chosen this way must show up as Min and Max Level, with auto range
			// off.
			int y = plot.getHeight() / 2, x0 = plot.getWidth() / 3, x1 = 2 * x0;
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED})
				plot.dispatchEvent(new MouseEvent(plot, id, 0, 0, id == MouseEvent.MOUSE_PRESSED ? x0 : x1, y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertFalse(find(v, JCheckBox.class, "Auto range:").isSelected());
		assertEquals(fmt(plot.getRangeX().x), after(v, "Min Level:", JTextField.class).getText());
		assertEquals(fmt(plot.getRangeX().y), after(v, "Max Level:", JTextField.class).getText());
		onEdt(() -> { find(v, JCheckBox.class, "Auto range:").doClick(); return null; });
	}

	@Test
	public void filterChainIsAppliedToTheShownFrame() throws Exception {
		long[] chain = new long[1];
		// The new chain's handle comes back through the array, and every registered function named
		// Binary is added to it.
		f.createFilterChain("test", "Binary chain", chain);
		for (ExtFunctionInfo fi : f.getRegFuncsList())
			if (fi.functionName.equals("Binary")) f.addToFilterChain(chain[0], fi.funcID, -1);
		Container v = view(0, TPX);
		double[] d = acquire(0, 1);
		JComboBox<?> combo = after(v, "Filter chain:", JComboBox.class);
		onEdt(() -> { combo.showPopup(); combo.hidePopup(); combo.setSelectedItem("Binary chain"); return null; });
		// With the chain chosen, the largest value must be 1 and the sum must equal the number of
		// pixels above 0. For example, data 0, 3, 5 would give a sum of 2.
		assertEquals(fmt(1), info(v, 3));
		assertEquals(fmt(Arrays.stream(d).filter(x -> x > 0).count()), info(v, 4));
		// Index 0 turns the chain off again, so the plain sum comes back.
		onEdt(() -> { combo.setSelectedIndex(0); return null; });
		assertEquals(fmt(sum(d)), info(v, 4));
	}

	@Test
	public void loadAndSavePictureAndImagePreferences() throws Exception {
		Container v = view(0, TPX);
		File txt = new File(workDir, "in.txt");
		// Three rows of four values, 0 to 11, which sum to 66.
		Files.write(txt.toPath(), "0 1 2 3\n4 5 6 7\n8 9 10 11\n".getBytes());
		picture("Load", txt);
		assertEquals(fmt(66), info(v, 4));
		File out = new File(workDir, "out.txt");
		picture("Save", out);
		// The text export writes tab-separated values with a newline after every row, the last one
		// included.
		assertEquals("0\t1\t2\t3\n4\t5\t6\t7\n8\t9\t10\t11\n", new String(Files.readAllBytes(out.toPath())));
		menu("Service Frames", "Mask Bits");
		// Checks that leaving the service frame shows frame 0 of the device again rather than the
		// loaded file.
		menu("Service Frames", "None");  // back from the service frame: the device's frame
		assertEquals(fmt(sum(frame(0, 0))), info(v, 4));
		// The dialog's answer is prepared before the menu item opens it; cs[4] and cs[5] are the
		// width and height fields named in the comment on that list.
		Thread t = answer("Preview Preferences", () -> {
			Container d = (Container) window("Preview Preferences");
			JComboBox<?> size = find(d, JComboBox.class, null);
			size.setSelectedIndex(2);  // custom data size
			Component[] cs = size.getParent().getComponents();  // 3 labels, size, width, height
			((JTextField) cs[4]).setText("20");
			((JTextField) cs[5]).setText("10");
			find(d, JButton.class, "OK").doClick();
			return null;
		});
		menu("Options", "Preferences...");
		t.join();
		File png = new File(workDir, "pref.png");
		picture("Save", png);
		// Custom data size 20 by 10 must give a PNG of exactly 20 by 10 pixels.
		assertEquals(20, ImageIO.read(png).getWidth());
		assertEquals(10, ImageIO.read(png).getHeight());
	}

	@Test
	public void popupMasksPixelsAndTheMaskFrameFollows() throws Exception {
		Container v = view(0, TPX);
		double[] d = acquire(0, 1);
		JMpxPicture pic = find(v, JMpxPicture.class, null);
		// Starts with no pixel masked and switches to the mask frame. There the sum equals the
		// pixel count, 512 * 512 = 262144.
		popup(pic, "Unmask All");
		menu("Service Frames", "Mask Bits");
		int all = 512 * 512;
		assertEquals(fmt(all), info(v, 4));
		Point a = point(pic, 25, 22);
		popup(pic, "Mask Pixel");
		// Masking the pixel under a clears the value getPixCfgBits reads for it with third
		// argument 0, and the mask frame's sum drops by one.
		assertEquals(0, getPixCfgBits(a.x, a.y, 0, 0));
		assertEquals(fmt(all - 1), info(v, 4));  // redrawn on the host's PixCfg
		popup(pic, "Mask Column");
		// Pixel a lies in the masked column, so the sum becomes 262144 - 512 = 261632 and not one
		// less.
		assertEquals(fmt(all - 512), info(v, 4));
		popup(pic, "Unmask All");
		Rectangle r = drag(pic, true);
		popup(pic, "Mask Selected");
		// A Ctrl drag selects a rectangle. Its last corner must read 0, while the pixel just right
		// of it keeps 1.
		assertEquals(fmt(all - r.width * r.height), info(v, 4));
		assertEquals(0, getPixCfgBits(r.x + r.width - 1, r.y + r.height - 1, 0, 0));
		assertEquals(1, getPixCfgBits(r.x + r.width, r.y, 0, 0));
		// masked pixels left out of the frame's statistics
		popup(pic, "Unmask All");
		menu("Service Frames", "None");
		popup(pic, "Mask Pixel");
		// The option toggles on each choice. While it is on, pixel a's count is left out of the
		// sum; the second choice turns it off again.
		menu("Options", "Ignore Masked Pixels");
		assertEquals(fmt(sum(d) - d[a.y * 512 + a.x]), info(v, 4));
		menu("Options", "Ignore Masked Pixels");
		popup(pic, "Unmask All");
	}

	@Test
	public void popupSetsPixelConfigBitsAndShiftsThl() throws Exception {
		Container v = view(0, TPX);
		double[] d = acquire(0, 1);
		SharedFuncsNative.resetPixCfgBits(2, 0);  // THL adj. 0
		SharedFuncsNative.resetPixCfgBits(4, 0);  // Medipix mode
		JMpxPicture pic = find(v, JMpxPicture.class, null);
		Rectangle r = drag(pic, true);
		Thread t = answer("Set Pixel Configuration", () -> {
			Container dlg = (Container) window("Set Pixel Configuration");
			CheckBoxList boxes = find(dlg, CheckBoxList.class, null);
			for (int i = 0; i < 4; i++) boxes.setChecboxSelected(i, i == 3);  // Timepix: THL Adj
			// Only the fourth box is checked, so only THL Adj. index 5 is written. The Timepix
			// mode choice must not reach the pixels.
			after(dlg, "THL Adj.:", JComboBox.class).setSelectedIndex(5);
			after(dlg, "Timepix m.:", JComboBox.class).setSelectedIndex(2);
			find(dlg, JButton.class, "OK").doClick();
			return null;
		});
		popup(pic, "Set Pixel Cfg. Bits...");
		t.join();
		// Both corners of the selection get 5, and the pixels just right of it and just below it
		// keep 0.
		assertEquals(5, getPixCfgBits(r.x, r.y, 2, 0));
		assertEquals(5, getPixCfgBits(r.x + r.width - 1, r.y + r.height - 1, 2, 0));
		assertEquals(0, getPixCfgBits(r.x + r.width, r.y, 2, 0));
		assertEquals(0, getPixCfgBits(r.x, r.y + r.height, 2, 0));
		assertEquals(0, getPixCfgBits(r.x, r.y, 4, 0));  // mode untouched
		// Shift THL adj. of the pixels counting more than the highest count but one
		int hi = 0, lo = 0;
		// hi and lo are the first indices of the largest and the smallest count. A pixel's x is i
		// % 512 and its y is i / 512, so index 1025 is (1,2).
		for (int i = 0; i < d.length; i++) {
			if (d[i] > d[hi]) hi = i;
			if (d[i] < d[lo]) lo = i;
		}
		// The threshold is the top count minus one, so the brightest pixel lies above it and the
		// dimmest does not.
		int threshold = (int) d[hi] - 1, hiAdj = getPixCfgBits(hi % 512, hi / 512, 2, 0), loAdj = getPixCfgBits(lo % 512, lo / 512, 2, 0);
		t = answer("Input", () -> {
			find((Container) window("Input"), JTextField.class, null).setText(String.valueOf(threshold));
			find((Container) window("Input"), JButton.class, "OK").doClick();
			return null;
		});
		popup(pic, "Shift THL Adj...");
		t.join();
		// The brightest pixel's adjustment must change unless it reads 0 with argument 0 (the
		// masked state seen above). The dimmest pixel's adjustment must stay the same.
		assertTrue(hiAdj != getPixCfgBits(hi % 512, hi / 512, 2, 0) || getPixCfgBits(hi % 512, hi / 512, 0, 0) == 0);
		assertEquals(loAdj, getPixCfgBits(lo % 512, lo / 512, 2, 0));
	}

	@Test
	public void previewsDockUndockAndKeepSettingsOnDeviceChange() throws Exception {
		view(1, MPX3);
		menu("Docking", "Undock");
		// The undocked preview gets its own window, titled with the dock title and the tab name in
		// parentheses, and its tab leaves the dock window.
		Window own = window(ALL + " (" + MPX3 + ")");
		assertEquals(-1, onEdt(() -> find((Container) window(ALL), JTabbedPane.class, null).indexOfTab(MPX3)).intValue());
		onEdt(() -> {
			// getMenu(4) is the fifth menu of the undocked window's bar, where the Dock to Preview
			// Overview item is looked for by its text.
			for (Component i : ((JFrame) own).getJMenuBar().getMenu(4).getMenuComponents())
				if ("Dock to Preview Overview".equals(((JMenuItem) i).getText())) ((JMenuItem) i).doClick();
			return null;
		});
		sync();
		assertFalse(own.isShowing());
		assertNotNull(find((Container) window("Preview Overview"), JMpxPicturesPanel.class, null));
		// MpxDevChanged: the settings are saved to the device's file and read again
		view(0, TPX);
		menu("View", "Mirror Image");
		// Reconnecting the device must write the mirror setting to that device's ini file; the
		// second Mirror Image choice then turns it off again.
		f.mpxCtrlReconnectMpx(0);
		sync();
		assertTrue(new String(Files.readAllBytes(new File(workDir, "configs/jpreview_TPX4-0001.ini").toPath())).contains("Mirror=TRUE"));
		menu("View", "Mirror Image");
	}

	@Test
	public void newDeviceGetsPreviewAndRegisteredObjects() throws Exception {
		// The probe's manager gives access to the objects jpreview registered per device id and
		// the observable it reports new previews on.
		JPluginInfoInterface jpreview = Probe.mgr.getPluginInfo("jpreview");
		assertNotNull(jpreview.getObject(0, "PreviewDacDockView"));
		assertNotNull(jpreview.getObject(1, "PreviewCtrlUiDockView"));
		int[] started = {-1};
		@SuppressWarnings("unchecked")
		Observable<Integer> o = (Observable<Integer>) jpreview.getObject("NewPreviewObservable").object;
		// The observer records the device id of the most recent new preview; -1 remains if none
		// arrives.
		o.addObserver((obs, devID) -> started[0] = devID);
		File ini = new File(workDir, "devices.ini");
		String devices = new String(ClassLoader.getSystemResourceAsStream("hoststub/devices.ini").readAllBytes());
		// Appends a device section to the host's device list and points the host at the new file
		// through the property. The device found next gets id 4.
		Files.write(ini.toPath(), (devices + "\n[Device]\nmpxType=3\nnumberOfChips=1\nifaceName=USB\nchipboardID=TPX1-0009\n").getBytes());
		System.setProperty("hoststub.devices", ini.getPath());
		f.mpxCtrlFindNewMpxs();
		sync();
		assertEquals(4, started[0]);
		assertNotNull(jpreview.getObject(4, "PreviewDacDockView"));
		Container v = view(4, "USB TPX1-0009");
		assertEquals(fmt(sum(acquire(4, 1))), info(v, 4));
	}

	@Test
	public void functionItemsCreateShowAndDestroyPreviews() throws Exception {
		PreviewWndHelper.initialize(f);
		int[] id = new int[1];
		boolean[] b = new boolean[1];
		// Creates a preview that is not tied to a device and gets its id through the array. 0
		// means success, and the preview stays hidden until show.
		assertEquals(0, PreviewWndHelper.createPreview(4, 3, true, workDir + "/configs/api.ini", id));
		PreviewWndHelper.exists(id[0], b);
		assertTrue(b[0]);
		PreviewWndHelper.isVisible(id[0], b);
		assertFalse(b[0]);
		assertEquals(0, PreviewWndHelper.show(id[0], true));
		assertEquals(0, PreviewWndHelper.setTitle(id[0], "Script preview"));
		PreviewWndHelper.isVisible(id[0], b);
		assertTrue(b[0]);
		// A 4 by 3 frame filled with 0 to 11, whose sum 66 the preview titled by setTitle must
		// show.
		int fid = HostFrames.newFrame(4, 3, 11, "test");
		double[] d = HostFrames.frameData(fid);
		for (int i = 0; i < d.length; i++) d[i] = i;
		assertEquals(0, PreviewWndHelper.showMpxFrame(id[0], fid));
		assertEquals(fmt(66), info((Container) window("Script preview"), 4));
		// hiding keeps a destroy-on-close preview; destroying closes its window
		assertEquals(0, PreviewWndHelper.show(id[0], false));
		PreviewWndHelper.exists(id[0], b);
		assertTrue(b[0]);
		assertEquals(0, PreviewWndHelper.show(id[0], true));
		assertEquals(0, PreviewWndHelper.destroyPreview(id[0]));
		sync();
		assertNull(window("Script preview"));
		PreviewWndHelper.exists(id[0], b);
		assertFalse(b[0]);
		// Once destroyed, the id is unknown: destroying it again and showing a frame in it both
		// return -1.
		assertEquals(-1, PreviewWndHelper.destroyPreview(id[0]));
		assertEquals(-1, PreviewWndHelper.showMpxFrame(id[0], fid));
		// a preview of a device
		assertEquals(0, PreviewWndHelper.createPreviewDevID(1, false, workDir + "/configs/api2.ini", id));
		assertEquals(0, PreviewWndHelper.show(id[0], true));
		assertEquals(0, PreviewWndHelper.showMpxFrame(id[0], fid));
		PreviewWndHelper.isVisible(id[0], b);
		assertTrue(b[0]);
		PreviewWndHelper.destroyPreview(id[0]);
	}

	@Test
	public void hoverCountIsTheValueOfTheLoadedFramesPixel() throws Exception {
		Container v = view(0, TPX);  // the device has rows of 512 pixels, the file of 4
		File txt = new File(workDir, "hover.txt");
		Files.write(txt.toPath(), "1 2 3 4\n5 6 7 8\n9 10 11 12\n".getBytes());
		picture("Load", txt);
		JMpxPicture pic = find(v, JMpxPicture.class, null);
		// Points 5 pixels inside the bottom right corner. The file's value at (x,y) is y * 4 + x +
		// 1, so (3,2) holds 12, and row 1 must show that value.
		Point p = point(pic, pic.getWidth() - 5, pic.getHeight() - 5);
		assertEquals(2, p.y);
		assertEquals(fmt(p.y * 4 + p.x + 1), info(v, 1));
	}

	@Test
	public void normalizeDividesTheFrameChosenByUpdate() throws Exception {
		Container v = view(0, TPX);
		double[] first = acquire(0, 2);  // the second is shown
		Arrays.fill(first, 0);
		first[0] = 3;
		JCheckBox normalize = find(v, JCheckBox.class, "Normalize");
		// Choosing 1 in the Frame spinner and pressing Update shows the edited frame. Normalize
		// then divides by the 0.01 acquisition time, so 3 becomes 300.
		onEdt(() -> { after(v, "Frame:", JSpinner.class).setValue(1); find(v, JButton.class, "Update").doClick(); normalize.doClick(); return null; });
		String normalized = info(v, 4);
		onEdt(() -> { normalize.doClick(); return null; });
		assertEquals(fmt(3 / 0.01), normalized);  // over its acquisition time
		assertEquals(fmt(3), info(v, 4));
	}
}
