package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.jplugininterface.structs.MenuItem;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The program started as Main starts it, over the host stand-in, in a new program folder holding
 * the given plugin jars: for the plugins' tests (shipped in pixelman's test-jar).
 */
public class PluginTestHost {

	/**
	 * Set by start to the folder of the last started program; tests read its configs from here.
	 */
	public static File workDir;

	/** Lays out the program folder with the plugin jars and the stand-in library files, and starts. */
	public static PixelmanFuncs start(String... pluginJars) throws Exception {
		workDir = Files.createTempDirectory("pixelman").toFile();
		final File folder = workDir;
		// Deleted only at JVM exit, because the program keeps using the folder until then.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				delete(folder);
			}
		});
		for (String dir : new String[] { "configs", "temp", "logs", "natives", Main.PLUGINS_DIR })
			new File(workDir, dir).mkdir();
		for (String jar : pluginJars)
			Files.copy(new File(jar).toPath(), new File(workDir, Main.PLUGINS_DIR + "/" + new File(jar).getName()).toPath());
		// Relative to the module's working directory, so the stubs module must be built first. If
		// the folder is missing, listFiles returns null and the loop throws NullPointerException.
		File natives = new File(System.getProperty("user.dir"), "../stubs/target/native");
		for (File lib : natives.listFiles())
			Files.copy(lib.toPath(), new File(workDir, "natives/" + lib.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Set up before Main, so that logging during start goes to the program's logs folder.
		FileLogger.initialize(workDir + "/logs");
		// the host asks for a licence at start: the dialog is closed unanswered
		LoaderTestSupport.DialogCloser closer = new LoaderTestSupport.DialogCloser();
		try {
			new Main(workDir.getPath()).start();
		} finally {
			// Interrupted in finally so the closer thread ends even when start throws.
			closer.interrupt();
		}
		sync();
		return (PixelmanFuncs) SharedFuncs.getPixelmanFuncs();
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	/** Chooses a host menu item by its full "A|B|Item" path, as from the menu, and waits for it. */
	public static void chooseMenu(String path) throws Exception {
		for (MenuItem item : SharedFuncs.getPixelmanFuncs().getMenuItemsList()) {
			if (item.name.equals(path)) {
				// The cast keeps only the low 32 bits of the item id.
				SharedFuncs.getPixelmanFuncs().callMenuItemInUIThread((int) item.itemID);
				sync();
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + path);
	}

	/** Waits until the Swing thread has handled what is queued. */
	public static void sync() throws Exception {
		// Waits on two passes: a task run on the first pass may queue more work, and the second
		// pass waits for that.
		for (int i = 0; i < 2; i++)
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
	}

	/** Runs on the Swing thread and waits for the result. */
	public static <T> T onEdt(final Callable<T> call) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(call.call());
				} catch (Exception ex) {
					// Caught here and rethrown on the caller's thread as is; invokeAndWait would
					// otherwise wrap it in InvocationTargetException.
					error.set(ex);
				}
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Handles the modal window of that title, once it shows, on the Swing thread. */
	public static Thread answer(final String title, final Callable<Object> act) {
		Thread t = new Thread() {
			public void run() {
				try {
					// No time limit: if the window never shows, this thread keeps polling.
					while (window(title) == null)
						Thread.sleep(50);
					onEdt(act);
				} catch (Exception ex) {
					window(title).dispose(); // the test fails, it does not hang
					throw new RuntimeException(ex);
				}
			}
		};
		t.start();
		return t;
	}

	/** Runs the action on the Swing thread once a dialog of exactly that title shows (within 10 s). */
	public static void whenShown(final String title, final Consumer<JDialog> action) {
		new Thread() {
			public void run() {
				// Polls 400 × 25 ms = 10 s, then gives up without a trace.
				for (int i = 0; i < 400; i++) {
					for (final Window d : Window.getWindows())
						if (d instanceof JDialog && d.isShowing() && title.equals(((JDialog) d).getTitle())) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									action.accept((JDialog) d);
								}
							});
							// Only the first matching dialog is handled, and only once.
							return;
						}
					try {
						Thread.sleep(25);
					} catch (InterruptedException ex) {
						return;
					}
				}
			}
		}.start();
	}

	/** The showing window whose title contains the text, or null. */
	public static Window window(String title) {
		for (Window w : Window.getWindows()) {
			// Only frames and dialogs have titles; other windows never match.
			String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
			if (w.isShowing() && t != null && t.contains(title))
				return w;
		}
		return null;
	}

	/** The first component of the type in the container, depth first; with text, the button of that text. */
	public static <T extends Component> T find(Container in, Class<T> type, String text) {
		for (Component c : in.getComponents()) {
			// When text is given, only AbstractButtons can match, so a label cannot be found by
			// its text.
			if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))))
				return type.cast(c);
			// A matching container is returned before any of its children are searched.
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Every component of the type in the container, depth first. */
	public static <T extends Component> List<T> findAll(Container in, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c))
				list.add(type.cast(c));
			if (c instanceof Container)
				list.addAll(findAll((Container) c, type));
		}
		return list;
	}
}
