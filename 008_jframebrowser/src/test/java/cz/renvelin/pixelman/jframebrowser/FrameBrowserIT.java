/*
 * Loads the frame browser together with the preview plugin into the host and checks the frames
 * tree, the attribute tree, the popup actions on frames and files, the picture's range dialog and
 * the preview window. Frames are created directly through HostFrames and read back both from the
 * Swing trees and through the host functions. Most helpers call sync before reading Swing state. A
 * dialog that an action opens is answered by a thread from answer, started before the action and
 * joined after it. The shared workDir receives the saved, exported and converted files.
 */
package cz.renvelin.pixelman.jframebrowser;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;

import cz.renvelin.jplugininterface.structs.HwInfoItem;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.gui.FileJTree;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import hoststub.HostFrames;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import javax.swing.*;
import javax.swing.tree.*;
import org.junit.*;

/** jframebrowser, with jpreview, loaded by the program over the host stand-in. */
public class FrameBrowserIT {
	static PixelmanFuncs f;
	static Container w;

	@BeforeClass
	public static void startProgram() throws Exception {
		f = start("../010_jpreview/target/jpreview.jar", "target/jframebrowser.jar");
		chooseMenu("Utilities|Java Frame Browser");
		w = (Container) window("Java Frame Browser");
	}

	// ---- helpers ----

	static JTree tree(Class<?> model) {
		return tree(w, model);
	}

	/**
	 * The window holds more than one tree, so a tree is picked by the class of its model;
	 * depth-first, first hit.
	 */
	static JTree tree(Container in, Class<?> model) {
		for (Component c : in.getComponents()) {
			if (c instanceof JTree && model.isInstance(((JTree) c).getModel())) return (JTree) c;
			JTree t = c instanceof Container ? tree((Container) c, model) : null;
			if (t != null) return t;
		}
		return null;
	}

	/** The path of the frame's node in the frames tree, or null. */
	static TreePath framePath(int id) throws Exception {
		sync();
		JTree t = tree(FramesTreeModel.class);
		// Every node, the root included, is cast to FrameTreeNode, so a node of any other type
		// throws ClassCastException.
		java.util.Enumeration<?> e = ((DefaultMutableTreeNode) t.getModel().getRoot()).depthFirstEnumeration();
		while (e.hasMoreElements()) {
			FramesTreeModel.FrameTreeNode n = (FramesTreeModel.FrameTreeNode) e.nextElement();
			if (n.getFrameID() == id) return new TreePath(n.getPath());
		}
		return null;
	}

	/** "name=data;" of every node of the attribute tree. */
	static String attributes() throws Exception {
		sync();
		StringBuilder sb = new StringBuilder();
		FrameAttrTreeModel m = (FrameAttrTreeModel) tree(FrameAttrTreeModel.class).getModel();
		// Breadth-first from the root, so the string lists the root, then its children, then their
		// children.
		java.util.ArrayDeque<FrameAttrTreeModel.AttrTreeNode> q = new java.util.ArrayDeque<>();
		q.add((FrameAttrTreeModel.AttrTreeNode) m.getRoot());
		while (!q.isEmpty()) {
			FrameAttrTreeModel.AttrTreeNode n = q.poll();
			sb.append(n.name).append('=').append(n.data).append(';');
			if (n.subNodes != null) q.addAll(n.subNodes);
		}
		return sb.toString();
	}

	static int frame(int w, int h, double... data) {
		// Frame type 11, creator "tester"; the values fill the frame from its first element, and
		// any elements past data.length keep their values.
		int id = HostFrames.newFrame(w, h, 11, "tester");
		System.arraycopy(data, 0, HostFrames.frameData(id), 0, data.length);
		return id;
	}

	static void select(int id) throws Exception {
		TreePath p = framePath(id);
		onEdt(() -> { tree(FramesTreeModel.class).setSelectionPath(p); return null; });
		sync();
	}

	/** Right-clicks (or double-clicks) the tree at the row of the path and chooses the popup item. */
	static void click(JTree t, TreePath p, String item) throws Exception {
		onEdt(() -> {
			// A null path presses at (1, 1), which the file tests use to act on the files already
			// selected.
			Rectangle r = p == null ? new Rectangle(1, 1, 1, 1) : t.getPathBounds(p);
			int x = r.x + 1, y = r.y + 1;
			if (item == null) {
				t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 2, false, MouseEvent.BUTTON1));
				return null;
			}
			// Press, release and click with button 3, with the popup-trigger flag set only on the
			// press.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, true, MouseEvent.BUTTON3));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON3));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON3));
			for (Window win : Window.getWindows()) {
				JPopupMenu pop = find(win, JPopupMenu.class, null);
				JMenuItem m = pop != null && pop.isShowing() ? item(pop, item) : null;
				if (m != null) {
					// The menu selection is cleared before the item is clicked.
					MenuSelectionManager.defaultManager().clearSelectedPath();
					m.doClick();
					return null;
				}
			}
			// Fails with the item's text when no showing popup holds that item.
			throw new AssertionError(item);
		});
		sync();
	}

	static JMenuItem item(MenuElement menu, String text) {
		// Searches depth-first for an exact text match, descending into a JMenu through its popup
		// menu.
		for (MenuElement e : menu instanceof JMenu ? ((JMenu) menu).getPopupMenu().getSubElements() : menu.getSubElements()) {
			JMenuItem m = text.equals(((JMenuItem) e).getText()) ? (JMenuItem) e : item(e, text);
			if (m != null) return m;
		}
		return null;
	}

	static Thread chooseFile(String title, File file) {
		return answer(title, () -> {
			JFileChooser fc = find((Container) window(title), JFileChooser.class, null);
			// Leaves the last file filter that accepts the file selected, so the chooser can show
			// the file.
			for (javax.swing.filechooser.FileFilter ff : fc.getChoosableFileFilters())
				if (ff.accept(file)) fc.setFileFilter(ff);
			fc.setSelectedFile(file);
			fc.approveSelection();
			return null;
		});
	}

	/** Waits (up to 5 s) until the background work is seen done. */
	static void await(Callable<Boolean> done) throws Exception {
		// 200 tries × 25 ms = 5 s. An exception from done counts as not done yet, and reaching the
		// limit does not fail, so the caller's assert decides.
		for (int i = 0; i < 200; i++) {
			try {
				if (done.call()) break;
			} catch (Exception ex) {
				// not yet
			}
			Thread.sleep(25);
		}
		sync();
	}

	static String total(Container preview) throws Exception {
		sync();
		// The total is read from row 4, column 1 of the preview's table.
		return (String) find(preview, JTable.class, null).getValueAt(4, 1);
	}

	// ---- jobs ----

	@Test
	public void framesTreeFollowsTheHostAndShowsTheSelectedFrame() throws Exception {
		int id = frame(3, 2, 0, 1, 2, 3, 4, 5);
		HostFrames.setFrameAttrib(id, "Note", "A note", 1, "hello");
		assertNotNull(framePath(id));
		select(id);
		String a = attributes();
		assertTrue(a, a.contains("Frame ID=" + id + ";"));
		assertTrue(a, a.contains("Frame dimensions=3 x 2;"));
		assertTrue(a, a.contains("Frame creator name=tester;"));
		assertTrue(a, a.contains("Note=hello;"));
		// Turns Auto Update on so that the attribute change below shows without reselecting the
		// frame; the second click turns it off again.
		onEdt(() -> { item(((JFrame) w).getJMenuBar(), "Auto Update").doClick(); return null; });  // Attributes
		HostFrames.setFrameAttrib(id, "Note", "A note", 1, "changed");
		assertTrue(attributes().contains("Note=changed;"));
		onEdt(() -> { item(((JFrame) w).getJMenuBar(), "Auto Update").doClick(); return null; });
		f.closeFrame(id, null);
		assertNull(framePath(id));
	}

	@Test
	public void popupHoldsReleasesSavesExportsAndDeletesFrames() throws Exception {
		int id = frame(3, 2, 0, 1, 2, 3, 4, 5);
		select(id);
		JTree t = tree(FramesTreeModel.class);
		click(t, framePath(id), "Hold");
		assertTrue(((FramesTreeModel.FrameTreeNode) framePath(id).getLastPathComponent()).isOpened());
		long[] ref = new long[1];
		f.openFrame(id, ref);
		f.closeFrame(id, null);
		assertEquals(3, ref[0]);  // created + held + this one
		click(t, framePath(id), "Release");
		assertFalse(((FramesTreeModel.FrameTreeNode) framePath(id).getLastPathComponent()).isOpened());
		File saved = new File(workDir, "saved.txt");
		Thread th = chooseFile("Save", saved);
		click(t, framePath(id), "Save");
		th.join();
		File[] out = workDir.listFiles((d, n) -> n.startsWith("saved") && n.endsWith(".txt"));
		assertEquals(1, out.length);
		// Tabs become spaces and spaces before a line break are dropped, so only the values and
		// row breaks are compared.
		assertEquals("0 1 2\n3 4 5", new String(Files.readAllBytes(out[0].toPath())).trim().replace('\t', ' ').replaceAll(" +\n", "\n"));
		th = chooseFile("Export", new File(workDir, "image.png"));
		click(t, framePath(id), "Export image");
		th.join();
		File[] png = new File[1];
		// Until the export has written a file, the listing is empty and [0] throws, which await
		// treats as not done yet.
		await(() -> (png[0] = workDir.listFiles((d, n) -> n.startsWith("image"))[0]) != null && ImageIO.read(png[0]) != null);
		assertEquals(512, ImageIO.read(png[0]).getWidth());
		click(t, framePath(id), "Delete");
		assertNull(framePath(id));
	}

	@Test
	public void filesLoadConvertAndGoToTheDummyDevice() throws Exception {
		File a = new File(workDir, "a.txt"), b = new File(workDir, "b.txt");
		Files.write(a.toPath(), "1 2\n3 4\n".getBytes());
		Files.write(b.toPath(), "5 6 7\n".getBytes());
		FileJTree files = find(w, FileJTree.class, null);
		onEdt(() -> {
			find(w, JTabbedPane.class, null).setSelectedIndex(1);
			// The selection paths are built from new FileTreeNodes for both files.
			files.setSelectionPaths(new TreePath[] {new TreePath(files.new FileTreeNode(a, files, false)),
					new TreePath(files.new FileTreeNode(b, files, false))});
			return null;
		});
		// Selecting the files shows the first one, a.txt, as a 2 × 2 frame in the attribute tree.
		assertTrue(attributes().contains("Frame dimensions=2 x 2;"));
		int before = f.getFrameIDsList().size();
		click(files, null, "Add");
		await(() -> f.getFrameIDsList().size() == before + 2);
		assertEquals(before + 2, f.getFrameIDsList().size());
		// Convert to binary matrices in another folder
		File dest = new File(workDir, "converted");
		dest.mkdir();
		Thread th = answer("Convert frames", () -> {
			Container d = ((JDialog) window("Convert frames")).getContentPane();
			find(d, JTextField.class, null).setText(dest.getPath());
			((JComboBox<?>) d.getComponent(5)).setSelectedIndex(3);  // format: Binary matrix
			find(d, JButton.class, "OK").doClick();
			return null;
		});
		click(files, null, "Convert");
		th.join();
		await(() -> dest.list().length >= 2);
		int[] count = new int[1], id = new int[1];
		// Each converted file is named after its source with an index: a_0, then b_1.
		assertEquals(0, f.getFrameCount(new File(dest, "a_0").getPath(), count));
		assertEquals(0, f.loadFrame(id, new File(dest, "a_0").getPath(), 0));
		assertArrayEquals(new double[] {1, 2, 3, 4}, HostFrames.frameData(id[0]), 0);
		assertTrue(new File(dest, "b_1").exists());
		// Set to dummy device
		click(files, null, "dummy MPX3-0001");
		HwInfoItem item = new HwInfoItem();
		int[] size = new int[1];
		// Walks device 1's hardware info items until the call returns non-zero. For "Data file
		// name" it allocates a buffer of the reported size and calls again to fill it.
		for (int i = 0; f.mpxCtrlGetHwInfoItem(1, i, item, size) == 0; i++)
			if (item.name.equals("Data file name")) {
				item.data = ByteBuffer.allocateDirect(size[0]);
				f.mpxCtrlGetHwInfoItem(1, i, item, size);
				break;
			}
		// Only as many bytes as the path has characters are compared, so anything after the path
		// in the buffer is ignored.
		byte[] text = new byte[a.getPath().length()];
		item.data.get(text);
		assertEquals(a.getPath(), new String(text));
		// the device's next acquisition is that frame, named in the tree under the device
		assertEquals(0, f.mpxCtrlPerformFrameAcq(1, 1, 0.01, 0, null));
		double[] acq = new double[256 * 256];
		assertEquals(0, f.mpxCtrlGetFrameDouble(1, acq, 0, 0));
		// The 2 × 2 frame lands in the top-left corner of the 256-wide device frame, at indexes 0,
		// 1, 256 and 257.
		assertArrayEquals(new double[] {1, 2, 3, 4}, new double[] {acq[0], acq[1], acq[256], acq[257]}, 0);
		f.mpxCtrlGetFrameID(1, 0, id);
		assertTrue(framePath(id[0]).toString().matches("\\[Frames, dummy MPX3-0001, Frame \\d+\\]"));
	}

	/** Right-clicks the small picture, chooses Set Range... and answers the dialog (OK with a range); the item. */
	static JMenuItem range(String min, String max) throws Exception {
		// The popup is opened with a real Robot right-click on the picture; the dialog's answering
		// thread is started before the click.
		JComponent pic = find(w, cz.renvelin.pixelman.shared.preview.JMpxPicture.class, null);
		Point s = onEdt(() -> pic.getLocationOnScreen());
		Robot r = new Robot();
		r.mouseMove(s.x + 10, s.y + 10);
		Thread th = answer("Frame Range", () -> {
			Container c = ((JDialog) window("Frame Range")).getContentPane();  // Min, field, OK, Max, field, Cancel
			if (min != null) ((JTextField) c.getComponent(1)).setText(min);
			if (max != null) ((JTextField) c.getComponent(4)).setText(max);
			// A null min presses Cancel instead of OK.
			find(c, JButton.class, min == null ? "Cancel" : "OK").doClick();
			return null;
		});
		r.mousePress(java.awt.event.InputEvent.BUTTON3_DOWN_MASK);
		r.mouseRelease(java.awt.event.InputEvent.BUTTON3_DOWN_MASK);
		r.waitForIdle();
		JMenuItem m = onEdt(() -> {
			for (Window win : Window.getWindows())
				if (find(win, JMenuItem.class, "Set Range...") != null && find(win, JMenuItem.class, "Set Range...").isShowing())
					return find(win, JMenuItem.class, "Set Range...");
			throw new AssertionError();
		});
		onEdt(() -> { MenuSelectionManager.defaultManager().clearSelectedPath(); m.doClick(); return null; });
		th.join();
		sync();
		return m;
	}

	@Test
	public void setRangeIsDrawnAndSavedWithTheFrame() throws Exception {
		int id = frame(2, 1, 1, 9);
		select(id);
		range("2", "5");
		ByteBuffer b = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
		// The attribute holds two doubles, minimum then maximum, in 16 bytes of native order.
		assertEquals(0, f.getFrameAttrib(id, "Preview range", b, new long[] {16}, new int[1]));
		assertEquals(2, b.getDouble(0), 0);
		assertEquals(5, b.getDouble(8), 0);
		assertTrue(range(null, null).isSelected());  // cancelled: the range type stays
	}

	@Test
	public void doubleClickShowsTheFrameInAPreview() throws Exception {
		int id = frame(3, 2, 0, 1, 2, 3, 4, 5);
		select(id);
		JTree t = tree(FramesTreeModel.class);
		click(t, framePath(id), null);
		Container p = (Container) window("Frame Browser Preview");
		// The frame's values 0 to 5 sum to 15.
		assertEquals(new ExponentialFormat(5, 5).format(15), total(p));
		int other = frame(4, 1, 1, 1, 1, 1);
		select(other);
		click(t, framePath(other), null);
		assertFalse(p.isShowing());  // a preview of the new size replaces it
		// Four values of 1 total 4.
		assertEquals(new ExponentialFormat(5, 5).format(4), total((Container) window("Frame Browser Preview")));
	}

	@Test
	public void removingTheLastFrameEmptiesTheTree() {
		// Tests the model alone, without the window: removing its only frame must leave the root
		// with no children.
		FramesTreeModel m = new FramesTreeModel();
		m.addFrame(7, "a|b", "f", false);
		assertTrue(m.removeFrame(7));
		assertEquals(0, ((TreeNode) m.getRoot()).getChildCount());
	}
}
