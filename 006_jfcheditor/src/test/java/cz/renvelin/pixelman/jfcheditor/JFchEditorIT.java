/*
 * Exercises the filter chain editor window: its combo box of chains, the tree of registered
 * filters with their instances, and the list of filters in the selected chain. open starts the
 * host with the plugin and creates a chain "Preview" under plugin "jpreview" before opening the
 * window, then keeps the window's combo box, tree and list in statics. Buttons are clicked on the
 * EDT, mouse presses are dispatched to tree nodes, and popup items are clicked. Dialogs are
 * answered by handlers from whenShown that are registered before the action that opens them.
 * Results are checked in the window and through the host's filter functions, and the last test
 * pushes a small frame through the edited chain and reads the saved chain file.
 */
package cz.renvelin.pixelman.jfcheditor;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;

import cz.renvelin.jplugininterface.structs.DataTypes;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.jplugininterface.structs.FilterInstItem;
import cz.renvelin.jplugininterface.structs.ItemInfo;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.*;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Utilities > "Java Filter Chain Editor" over the stand-in's filters (mpxmgr: [A] Threshold, [S] Flip horizontally, ...). */
public class JFchEditorIT {

	static PixelmanFuncs f;
	static Window w;
	static JComboBox<?> chains;
	static JTree tree;
	static JList<?> contained;
	/**
	 * The id of the chain created in open; getFilteredFrame runs frames through this chain.
	 */
	static long preview;

	@BeforeClass
	public static void open() throws Exception {
		f = start("target/jfcheditor.jar");
		long[] id = new long[1];
		// The new chain's id comes back in the one-element array.
		f.createFilterChain("jpreview", "Preview", id); // a chain as the preview makes it
		preview = id[0];
		chooseMenu("Utilities|Java Filter Chain Editor");
		w = window("Java Filter Chain Editor");
		chains = find(w, JComboBox.class, null);
		tree = find(w, JTree.class, null);
		contained = find(w, JList.class, null);
	}

	@Before
	public void show() throws Exception {
		// Reopened before every test because a test may close the window, as the last one does
		// with WINDOW_CLOSING.
		chooseMenu("Utilities|Java Filter Chain Editor"); // again after a test closed it
	}

	/** Answers the input box of that title; keeps the message of an error box (title "Error"). */
	static void input(String title, String text) {
		// Sets the box's input value and OK as its value, then disposes the dialog.
		whenShown(title, d -> { JOptionPane p = find(d, JOptionPane.class, null); p.setInputValue(text); p.setValue(JOptionPane.OK_OPTION); d.dispose(); });
	}

	static void click(String button) throws Exception {
		JButton b = find(w, JButton.class, button);
		onEdt(() -> { b.doClick(); return null; });
	}

	/** The arrow buttons between the chain's list and the tree: 0 "<" (add), 1 ">" (remove). */
	static void arrow(int i) throws Exception {
		// Treats every JPanel that is a sibling of the New button as the arrow panel and clicks
		// its i-th button. With more than one such panel, each of them gets a click.
		for (java.awt.Component c : find(w, JButton.class, "New").getParent().getComponents())
			if (c instanceof JPanel) {
				JButton b = (JButton) ((JPanel) c).getComponent(i);
				onEdt(() -> { b.doClick(); return null; });
			}
	}

	/** Presses the mouse on the tree node whose text starts with the text (with the popup: chooses the item). */
	static void node(String text, String popupItem) throws Exception {
		onEdt(() -> {
			// If no node matches, path is null and getParentPath throws NullPointerException.
			TreePath path = path(tree.getModel(), new TreePath(tree.getModel().getRoot()), text);
			tree.expandPath(path.getParentPath());
			tree.setSelectionPath(path);
			Rectangle r = tree.getPathBounds(path);
			// A single press 2 pixels inside the node's bounds; its popup-trigger flag is true
			// only when a popup item is wanted.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, 1, popupItem != null));
			return null;
		});
		if (popupItem != null) {
			// The item is looked up in the tree's layered pane, where Swing places popups that fit
			// inside the window.
			JMenuItem item = find(SwingUtilities.getRootPane(tree).getLayeredPane(), JMenuItem.class, popupItem);
			onEdt(() -> { item.doClick(); return null; });
		}
	}

	static TreePath path(TreeModel m, TreePath at, String text) {
		// A node's own text is tested before its children, so the first match in depth-first order
		// wins, and the root is tried first.
		if (at.getLastPathComponent().toString().startsWith(text))
			return at;
		for (int i = 0; i < m.getChildCount(at.getLastPathComponent()); i++) {
			TreePath p = path(m, at.pathByAddingChild(m.getChild(at.getLastPathComponent(), i)), text);
			if (p != null)
				return p;
		}
		return null;
	}

	static List<String> children(String text) {
		// Lists only the direct children of the first matching node; NullPointerException if none
		// matches.
		TreePath p = path(tree.getModel(), new TreePath(tree.getModel().getRoot()), text);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < tree.getModel().getChildCount(p.getLastPathComponent()); i++)
			list.add(tree.getModel().getChild(p.getLastPathComponent(), i).toString());
		return list;
	}

	static List<String> items(ListModel<?> m) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < m.getSize(); i++)
			list.add(String.valueOf(m.getElementAt(i)));
		return list;
	}

	static ExtFilterChainInfo chain(long id) {
		ExtFilterChainInfo info = new ExtFilterChainInfo();
		// The array leaves room for 16 filter ids before the call fills it; any non-zero return
		// gives null.
		info.filterIDs = new long[16];
		return f.getFilterChainInfo(id, info) == 0 ? info : null;
	}

	static List<String> instances() {
		List<String> names = new ArrayList<String>();
		// Instances of the Threshold function only, with its funcID narrowed to int.
		for (FilterInstItem i : f.getFilterInstsList((int) threshold()))
			names.add(i.name);
		return names;
	}

	static long threshold() {
		// get() throws NoSuchElementException when no registered function is named "Threshold".
		return f.getRegFuncsList().stream().filter(i -> "Threshold".equals(i.functionName)).findFirst().get().funcID;
	}

	@Test
	public void chainsNewAndRemove() throws Exception {
		// Combo items read "plugin:chain"; the chain made in open comes first.
		assertEquals("jpreview:Preview", chains.getItemAt(0));
		input("Input", "first");
		click("New");
		input("Input", "second");
		click("New");
		assertEquals(Arrays.asList("jpreview:Preview", "jfcheditor:first", "jfcheditor:second"), items(chains.getModel()));
		List<String> names = new ArrayList<String>();
		for (ExtFilterChainInfo c : f.getFilterChainsList())
			names.add(c.pluginName + ":" + c.filterChainName);
		// The combo lists the chains in the same order as the host's chain list.
		assertEquals(items(chains.getModel()), names);
		// Index 1 of the host list is "first", as the previous assert shows.
		long first = f.getFilterChainsList().get(1).filterChainID;
		onEdt(() -> { chains.setSelectedIndex(2); return null; });
		click("Remove");
		assertEquals(Arrays.asList("jpreview:Preview", "jfcheditor:first"), items(chains.getModel()));
		assertEquals(2, f.getFilterChainsList().size());
		// Removing "second" leaves "first" with no filters.
		assertEquals(0, chain(first).filterIDsSize); // nothing put into another chain
	}

	@Test
	public void filtersTreeAndInstances() throws Exception {
		assertEquals(Arrays.asList("[A] Threshold - Sets the pixels counting less than the threshold to 0", "[S] Binary - Sets every pixel that counted to 1"),
				children("<html><b>mpxmgr").subList(0, 2));
		input("Input", "low");
		node("[A] Threshold", "Create instance");
		assertTrue(children("[A] Threshold").contains("low"));
		assertTrue(instances().contains("low"));
		List<String> error = new ArrayList<String>();
		input("Input", "low");
		// A second instance named "low" must be refused; the handler keeps the error text so the
		// assert can compare it.
		whenShown("Error", d -> { error.add(String.valueOf(find(d, JOptionPane.class, null).getMessage())); d.dispose(); });
		node("[A] Threshold", "Create instance");
		assertEquals(Arrays.asList("Filter instance with selected name already exists !"), error);
		node("low", "Delete instance");
		assertFalse(children("[A] Threshold").contains("low"));
		assertFalse(instances().contains("low"));
	}

	@Test
	public void editedChainFiltersTheFrameAndIsSaved() throws Exception {
		onEdt(() -> { chains.setSelectedIndex(0); return null; }); // the preview's chain
		input("Input", "six");
		node("[A] Threshold", "Create instance");
		// Writes "6" into the first cell of the settings table, which becomes parameter 0 of the
		// instance.
		whenShown("Filter Settings", d -> { find(d, JTable.class, null).getModel().setValueAt("6", 0, 0); d.dispose(); });
		node("six", "Adjust...");
		long inst = f.getFilterInstsList((int) threshold()).stream().filter(i -> i.name.equals("six")).findFirst().get().itemID;
		ItemInfo par = new ItemInfo();
		// 8 direct bytes in native order hold the double that getFilterPar writes.
		par.data = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
		f.getFilterPar(inst, 0, par, new int[1]);
		assertEquals(6.0, par.data.getDouble(0), 0);
		node("six", null);
		// The first arrow adds the selected instance "six"; Flip horizontally is added through the
		// popup and Binary through the arrow again, then the third entry, Binary, is removed.
		arrow(0);
		node("[S] Flip horizontally", "Add to Filter Chain");
		node("[S] Binary", null);
		arrow(0);
		assertEquals(Arrays.asList("Threshold:six", "Flip horizontally", "Binary"), items(contained.getModel()));
		onEdt(() -> { contained.setSelectedIndex(2); return null; });
		arrow(1);
		assertEquals(Arrays.asList("Threshold:six", "Flip horizontally"), items(contained.getModel()));
		// a frame through the preview's chain
		int[] frame = new int[1], out = new int[1];
		f.createFrame(frame, 3, 1, DataTypes.TYPE_I32, "test");
		// Three 32-bit values 1, 5, 9. Threshold six zeroes 1 and 5 because both are below 6,
		// giving 0, 0, 9, and the horizontal flip reverses the row to 9, 0, 0.
		ByteBuffer data = ByteBuffer.allocateDirect(12).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(5).putInt(9);
		f.setFrameData(frame[0], data, 12);
		assertEquals(0, f.getFilteredFrame(preview, frame[0], out));
		ByteBuffer filtered = ByteBuffer.allocateDirect(12).order(ByteOrder.LITTLE_ENDIAN);
		f.getFrameData(out[0], filtered, new long[] { 12 }, DataTypes.TYPE_I32);
		assertEquals(Arrays.asList(9, 0, 0), Arrays.asList(filtered.getInt(0), filtered.getInt(4), filtered.getInt(8)));
		// closing the window saves the chains
		onEdt(() -> { ((JFrame) w).dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING)); return null; });
		List<String> saved = Files.readAllLines(new File(workDir, "configs/filterchains.txt").toPath());
		// Tab-separated lines: kind, plugin, then the chain name and its filters as
		// plugin:function[:instance], or, for an instance, function, name and parameter value.
		assertTrue(saved.contains("chain\tjpreview\tPreview\tmpxmgr:Threshold:six\tmpxmgr:Flip horizontally"));
		assertTrue(saved.contains("instance\tmpxmgr\tThreshold\tsix\t6.0"));
	}
}
