/*
 * Starts the loader's Main in a temporary program folder that holds one test plugin jar, which
 * records its lifecycle calls in a system property. agreeAndStart runs the program once for the
 * whole class on a daemon thread. It waits until the plugin has reported "start;", so every test
 * shares that running program, its folder and its Swing windows. Calls that should end the program
 * run through exitStatusOf, where ExitTrap captures the System.exit status instead of letting the
 * JVM stop. user.dir is pointed at whichever folder Main should use, and it is restored after the
 * class.
 */
package cz.renvelin.pixelman.jmpxloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.renvelin.pixelman.javawrapper.JavaWrapper;
import cz.renvelin.pixelman.shared.SharedFuncs;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program started by Main.main in its folder, as run.sh starts it, with the licence agreed. */
public class MainTest {
	/**
	 * Saved before any test changes user.dir, so restoreUserDir can put it back.
	 */
	static final String USER_DIR = System.getProperty("user.dir");
	static File work;

	/** Records System.exit; the exiting thread stops there, as it would in the ended program. */
	static class ExitTrap extends SecurityManager {
		/**
		 * Null until a thread calls System.exit. It is volatile because the exiting thread writes
		 * it while the test thread polls it.
		 */
		volatile Integer status;

		/**
		 * Every other permission is allowed, so installing the manager changes nothing except
		 * exits.
		 */
		public void checkPermission(Permission perm) {
		}

		/**
		 * Parks the exiting thread forever, ignoring interrupts, so the exit never proceeds and
		 * nothing after it runs. The thread comes from daemon(), so it does not keep the JVM
		 * alive.
		 */
		public void checkExit(int status) {
			this.status = status;
			while (true)
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException ex) {
				}
		}
	}

	/** A program folder holding a test plugin noting in the system property pkg. */
	static File folder(String pkg) throws Exception {
		File dir = Files.createTempDirectory("work").toFile();
		// The plugins folder is not made here; the jar path given to pluginJar lies inside it.
		for (String sub : new String[] { "configs", "temp", "logs", "natives" })
			new File(dir, sub).mkdir();
		// The plugin is named pkg + "plugin". For "pm" that gives pmplugin, the temp subfolder the
		// exit test expects in its init entry.
		LoaderTestSupport.pluginJar(new File(dir, "plugins/a.jar"), pkg, pkg + "plugin", 222, 19);
		return dir;
	}

	/** Runs Main.main in the folder, answering the licence agreement with the button. */
	static void runMain(File dir, String button) throws Exception {
		// The folder reaches Main.main only through user.dir, which stays changed after the call
		// returns.
		System.setProperty("user.dir", dir.getPath());
		// whenShown only matches the exact title "License" and polls for it for up to 10 s. It is
		// started before main so that it is already watching when the dialog shows.
		PluginTestHost.whenShown("License", d -> PluginTestHost.find(d, JButton.class, button).doClick());
		Main.main(new String[0]);
	}

	/**
	 * Like Runnable, but it may throw checked exceptions, so runMain and the host calls can be
	 * passed as lambdas.
	 */
	interface Call {
		void run() throws Exception;
	}

	static void daemon(Call call) {
		Thread t = new Thread(() -> {
			try {
				call.run();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		// A thread parked by ExitTrap, or a program still running, must not keep the JVM from
		// ending after the tests.
		t.setDaemon(true);
		t.start();
	}

	/** Runs the call in a thread of its own and returns the status it exits the program with. */
	@SuppressWarnings("removal")
	static int exitStatusOf(Call call) throws Exception {
		ExitTrap trap = new ExitTrap();
		// The trap is installed before the call starts, so an exit that comes early is still
		// caught.
		System.setSecurityManager(trap);
		try {
			daemon(call);
			// Polls at most 400 times at 50 ms, which is 20 s, and stops as soon as a status is
			// recorded.
			for (int i = 0; i < 400 && trap.status == null; i++)
				Thread.sleep(50);
		} finally {
			// Removed in finally, so later tests and the JVM's own exit run without the trap.
			System.setSecurityManager(null);
		}
		return trap.status;
	}

	@BeforeClass
	public static void agreeAndStart() throws Exception {
		work = folder("pm");
		// the host asks for a licence at start: the dialog is closed unanswered
		PluginTestHost.whenShown("Pixelman license", JDialog::dispose);
		// Main.main runs off the test thread, so this thread can watch the plugin's property.
		daemon(() -> runMain(work, "I agree"));
		// String.valueOf turns a missing property into "null", so the loop keeps waiting, up to 20
		// s, instead of failing on null.
		for (int i = 0; i < 400 && !String.valueOf(System.getProperty("pm")).endsWith("start;"); i++)
			Thread.sleep(50);
		// Flushes the Swing queue, so windows made during start exist before the tests look for
		// them.
		PluginTestHost.sync();
	}

	@AfterClass
	public static void restoreUserDir() {
		System.setProperty("user.dir", USER_DIR);
	}

	@Test
	public void disagreeingEndsTheStartBeforeAnyPluginLoads() throws Exception {
		File dir = folder("pd");
		assertEquals(0, exitStatusOf(() -> runMain(dir, "I disagree")));
		// runMain left user.dir at the second folder; it is set back to the shared program's
		// folder.
		System.setProperty("user.dir", work.getPath());
		// An unset pd property means the second folder's plugin was never initialized or started.
		assertNull(System.getProperty("pd"));
	}

	@Test
	public void exitFunctionItemFinalizesPluginsSavesTheListAndEnds() throws Exception {
		assertEquals("init " + work + "/temp/pmplugin;start;", System.getProperty("pm"));
		// The loader's own Exit function item is called with no input or output buffer, and it
		// must end the program with status 0.
		assertEquals(0, exitStatusOf(() -> SharedFuncs.getPixelmanFuncs().callFuncItem("jmpxloader", "Exit", null, null)));
		assertEquals("init " + work + "/temp/pmplugin;start;finalize;", System.getProperty("pm"));
		String ini = new String(Files.readAllBytes(new File(work, Main.SETTINGS_FILE).toPath()));
		// The saved list names the jar by its path relative to the folder, with an empty value.
		assertTrue(ini, ini.contains("[Plugins]\nplugins/a.jar=\n"));
	}

	@Test
	public void helpAboutShowsTheHostsVersion() throws Exception {
		PluginTestHost.chooseMenu("Help|About");
		assertTrue(texts(PluginTestHost.window("About")).contains("Pixelman version " + JavaWrapper.getPixelmanVersion()));
	}

	@Test
	public void logWindowShowsLoggedMessages() throws Exception {
		SharedFuncs.getPixelmanFuncs().logMsg("logtest", "a message to the log", 0);
		PluginTestHost.chooseMenu("Utilities|Log Window");
		List<String> rows = texts(PluginTestHost.window("Medipix Log"));
		// Only the end of each row is matched, where the plugin name and message are the last
		// cells joined by "|".
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.endsWith("|logtest|a message to the log")));
	}

	@Test
	public void managedItemsListThePluginsItems() throws Exception {
		PluginTestHost.chooseMenu("Utilities|Managed Items");
		Container items = PluginTestHost.window("Managed Items");
		PluginTestHost.onEdt(() -> {
			// The list is changed on the Swing thread. Selecting jmpxloader fills the table with
			// that plugin's items; false means the list is not scrolled.
			PluginTestHost.find(items, JList.class, null).setSelectedValue("jmpxloader", false);
			return null;
		});
		List<String> rows = texts(items);
		assertTrue(rows.toString(), rows.contains("jmpxloader|Exit|Ends the program|0 param.: |0 param.: "));
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("jmpxloader|About|Help|")));
	}

	/** The labels' texts and the tables' rows (cells joined by |), on the Swing thread. */
	static List<String> texts(Container in) throws Exception {
		return PluginTestHost.onEdt(() -> {
			List<String> texts = new ArrayList<String>();
			// Labels come first, then each table's rows, each group in findAll's depth-first
			// order. A null cell becomes "null".
			for (JLabel label : PluginTestHost.findAll(in, JLabel.class))
				texts.add(label.getText());
			for (JTable table : PluginTestHost.findAll(in, JTable.class))
				for (int r = 0; r < table.getRowCount(); r++) {
					List<String> cells = new ArrayList<String>();
					for (int c = 0; c < table.getColumnCount(); c++)
						cells.add(String.valueOf(table.getValueAt(r, c)));
					texts.add(String.join("|", cells));
				}
			return texts;
		});
	}
}
