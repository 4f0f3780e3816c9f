/*
 * Checks that choices made in device 0's Threshold Equalization and DACs Dependency Scan windows
 * survive unloading the plugin and loading it again. The test loads the plugin jar, opens both
 * windows, changes one combo box and two text fields, hides the windows and finalizes the plugins.
 * It then loads a second instance into the same host and reads the values back from the new
 * windows. The static host functions f are set by start and shared by load and open.
 */
package cz.renvelin.pixelman.jthsequalization;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static cz.renvelin.pixelman.jthsequalization.Gui.*;
import static org.junit.Assert.*;

import cz.renvelin.jplugininterface.structs.MenuItem;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.jmpxloader.PluginsManager;

import java.awt.Window;
import java.io.File;

import javax.swing.JComboBox;

import org.junit.Test;

/** The windows' settings kept per device from one run of the program to the next. */
public class SettingsIT {
	static PixelmanFuncs f;

	static PluginsManager load() {
		PluginsManager pm = new PluginsManager(workDir.getPath(), "plugins", workDir + "/temp", "lib",
				workDir + "/natives", f);
		pm.addPlugin(new File("target/jthsequalization.jar").getAbsolutePath(), true);
		return pm;
	}

	/** Opens the window of the newest plugin instance (menu items of earlier ones stay registered). */
	static Window open(String item, String title) throws Exception {
		long id = 0;
		// Keeps the highest item ID among the matches; with no match it stays 0 and item 0 is
		// called.
		for (MenuItem m : f.getMenuItemsList())
			if (m.name.equals("Devices|Device 0|" + item))
				id = Math.max(id, m.itemID);
		f.callMenuItemInUIThread((int) id);
		sync();
		return window(title);
	}

	@Test
	public void settingsAreKeptAcrossRuns() throws Exception {
		f = start();
		PluginsManager pm = load();
		Window eq = open("Threshold Equalization", "Threshold Equalization (");
		Window dd = open("DACs Dependency Scan", "DACs Dependency Scan (");
		onEdt(() -> {
			for (JComboBox<?> c : findAll(eq, JComboBox.class))
				if (c.getItemCount() == 6)
					c.setSelectedIndex(5); // Test pulses in TOT
			fields(eq, "Acquisition options").get(1).setText("0.25");
			fields(dd, "DACs range").get(0).setText("17");
			eq.setVisible(false);
			dd.setVisible(false);
			return null;
		});
		// The second load below can only show the changed values if they were stored by the time
		// this instance is finalized.
		pm.finalizePlugins();

		load();
		Window eq2 = open("Threshold Equalization", "Threshold Equalization (");
		Window dd2 = open("DACs Dependency Scan", "DACs Dependency Scan (");
		assertNotSame(eq, eq2);
		onEdt(() -> {
			boolean tot = false;
			for (JComboBox<?> c : findAll(eq2, JComboBox.class))
				tot |= "Test pulses in TOT".equals(c.getSelectedItem());
			assertTrue(tot);
			// Compared as a number, so a field that shows 0.25 in another format still passes.
			assertEquals(0.25, Double.parseDouble(fields(eq2, "Acquisition options").get(1).getText()), 1e-9);
			assertEquals("17", fields(dd2, "DACs range").get(0).getText());
			return null;
		});
	}
}
