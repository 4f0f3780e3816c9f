/*
 * Starts the program with both the jdacpanel and jpreview jars and opens device 0's DAC panel. It
 * chooses "Dock to Java Preview Window" from the first menu of the panel's menu bar. The test then
 * checks that the JDacsPanel now sits in a window titled "Java Preview Window" and that the
 * panel's own frame no longer shows. assumeTrue skips the test when the jpreview jar is absent.
 */
package cz.renvelin.pixelman.jdacpanel;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** With jpreview loaded (its jar built in its own module), the DAC panel docks into the preview's DAC dock. */
public class JDacPanelPreviewDockIT {

	/**
	 * The path is resolved against this module's working directory.
	 */
	static final String PREVIEW = "../010_jpreview/target/jpreview.jar";

	@Test
	public void dacPanelDocksToThePreview() throws Exception {
		assumeTrue("jpreview is built", new File(PREVIEW).exists());
		start("target/jdacpanel.jar", PREVIEW);
		chooseMenu("Devices|Device 0|Java DAC Control Panel");
		JFrame panel = (JFrame) window("Java DAC Control Panel (USB");
		JDacsPanel dacs = find(panel, JDacsPanel.class, null);
		JMenu docking = panel.getJMenuBar().getMenu(0);
		JMenuItem toPreview = null;
		for (int i = 0; i < docking.getItemCount(); i++)
			if (docking.getItem(i).getText().equals("Dock to Java Preview Window"))
				toPreview = docking.getItem(i);
		// An effectively final copy, needed by the lambda.
		JMenuItem item = toPreview;
		onEdt(() -> { item.doClick(); return null; });
		sync();
		// The panel component itself has moved, so its window ancestor is now the preview frame.
		Window preview = SwingUtilities.getWindowAncestor(dacs);
		assertTrue(((JFrame) preview).getTitle().startsWith("Java Preview Window"));
		assertFalse(panel.isShowing());
	}
}
