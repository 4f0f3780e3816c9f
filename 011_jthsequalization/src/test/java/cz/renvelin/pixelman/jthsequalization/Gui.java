package cz.renvelin.pixelman.jthsequalization;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/** Driving the plugin's windows as a user does. */
class Gui {
	/** The text fields of the panel titled so, in order. */
	static List<JTextField> fields(Container c, String title) {
		// The first panel with a matching title wins; no match throws.
		for (JPanel p : findAll(c, JPanel.class))
			if (p.getBorder() instanceof TitledBorder && ((TitledBorder) p.getBorder()).getTitle().equals(title))
				return findAll(p, JTextField.class);
		throw new IllegalArgumentException(title);
	}

	/** The value of a row of the statistics table. */
	static String stat(Container w, String row) throws Exception {
		return onEdt(() -> {
			JTable t = find(w, JTable.class, null);
			for (int r = 0; r < t.getRowCount(); r++)
				if (t.getValueAt(r, 0).equals(row))
					return String.valueOf(t.getValueAt(r, 1));
			// Null when no row has that label; num then fails in Double.parseDouble.
			return null;
		});
	}

	static double num(Container w, String row) throws Exception {
		return Double.parseDouble(stat(w, row));
	}

	/**
	 * Polls every 100 ms and gives up after 2 minutes.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/** Runs what opens a modal dialog and returns that dialog once it shows. */
	static Dialog openDialog(Runnable open) throws Exception {
		// The dialog is modal and would block whoever opens it, so it is opened later on the EDT
		// while this thread polls for up to 200 * 50 ms = 10 s.
		SwingUtilities.invokeLater(open);
		for (int i = 0; i < 200; i++) {
			// Returns the first showing modal dialog, whichever window owns it.
			for (Window d : Window.getWindows())
				if (d instanceof Dialog && d.isShowing() && ((Dialog) d).isModal())
					return (Dialog) d;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/** Answers the file dialog that open shows with the file. */
	static File chooseFile(Runnable open, File file) throws Exception {
		Dialog d = openDialog(open);
		onEdt(() -> {
			JFileChooser c = find(d, JFileChooser.class, null);
			c.setSelectedFile(file);
			c.approveSelection();
			return null;
		});
		sync();
		return file;
	}
}
