/*
 * Test helpers for the plugin loader. pluginJar writes, compiles and packs a one-class plugin into
 * a jar. DialogCloser watches in the background for modal dialogs, records them and disposes them,
 * so a test is not held up by one.
 */
package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

/** Plugin jars built by the tests, and a closer for the modal dialogs the loader shows. */
class LoaderTestSupport {

	/**
	 * Compiles plugin class pkg.P (name, API version, shared version it checks) into jarFile with
	 * manifest.jplugin and resources/note.txt. The plugin notes init (with its temp folder), start
	 * and finalize in the system property named pkg.
	 */
	static File pluginJar(File jarFile, String pkg, String name, int api, int shared) throws IOException {
		// The generated plugin returns -1 from initializePlugin when checkSharedVersion refuses
		// the given shared version. Otherwise init, start and finalize each append to the
		// property, giving for example "init <tmp>;start;finalize;".
		String src = "package " + pkg + ";\n"
				+ "import cz.renvelin.jplugininterface.*;\n"
				+ "public class P implements JPluginInterface {\n"
				+ " public String getPluginName() { return \"" + name + "\"; }\n"
				+ " public int getAPIVersion() { return " + api + "; }\n"
				+ " public int initializePlugin(PixelmanFuncsInterface f, String tmp, String nat) {\n"
				+ "  if (!cz.renvelin.pixelman.shared.SharedFuncs.checkSharedVersion(" + shared + ", \"" + name + "\")) return -1;\n"
				+ "  note(\"init \" + tmp); return 0; }\n"
				+ " public void startPlugin() { note(\"start\"); }\n"
				+ " public void finalizePlugin() { note(\"finalize\"); }\n"
				+ " public void setPluginsManagerInterface(JPluginsManagerInterface m) {}\n"
				+ " static void note(String s) { System.setProperty(\"" + pkg + "\", System.getProperty(\"" + pkg + "\", \"\") + s + \";\"); }\n"
				+ "}\n";
		File dir = Files.createTempDirectory("plugin").toFile();
		File source = new File(dir, "P.java");
		Files.write(source.toPath(), src.getBytes(StandardCharsets.UTF_8));
		// Compiles against the jars or folders that JPluginInterface and SharedFuncs were loaded
		// from; a non-zero compiler result becomes an IOException.
		String cp = codeSource(JPluginInterface.class) + File.pathSeparator + codeSource(SharedFuncs.class);
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.getPath(), source.getPath()) != 0)
			throw new IOException("test plugin does not compile");

		jarFile.getParentFile().mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile))) {
			// The jar holds manifest.jplugin naming pkg.P, the class file, a resources/ folder
			// entry and resources/note.txt with the plugin name.
			put(jar, "manifest.jplugin", ("Main-Class: " + pkg + ".P\n").getBytes(StandardCharsets.UTF_8));
			put(jar, pkg + "/P.class", Files.readAllBytes(new File(dir, pkg + "/P.class").toPath()));
			put(jar, "resources/", null);
			put(jar, "resources/note.txt", name.getBytes(StandardCharsets.UTF_8));
		}
		return jarFile;
	}

	/**
	 * Writes one entry; with null data it stays empty, as for the resources/ folder entry.
	 */
	static void put(JarOutputStream jar, String entry, byte[] data) throws IOException {
		jar.putNextEntry(new JarEntry(entry));
		if (data != null)
			jar.write(data);
		jar.closeEntry();
	}

	static String codeSource(Class<?> c) {
		try {
			// Returns the file path of the jar or folder the class came from. Any failure, such as
			// a location that is not a file URI, becomes an IllegalStateException.
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Closes every modal dialog that shows up, keeping its title and message. */
	static class DialogCloser extends Thread {
		final List<String> closed = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * A daemon thread that starts itself, so it never keeps the JVM alive and needs no
		 * separate start call.
		 */
		DialogCloser() {
			setDaemon(true);
			start();
		}

		public void run() {
			while (!isInterrupted()) {
				for (final Window w : Window.getWindows()) {
					// Only showing modal dialogs count. Each is recorded as "title: message", with
					// an empty message when the dialog holds no JOptionPane.
					if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) {
						JOptionPane pane = find(w);
						closed.add(((Dialog) w).getTitle() + ": " + (pane != null ? pane.getMessage() : ""));
						try {
							// The dispose runs on the event thread, and the scan waits for it; a
							// failure there ends the thread.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									w.dispose();
								}
							});
						} catch (Exception ex) {
							return;
						}
					}
				}
				try {
					// Scans every 100 ms; an interrupt during the sleep ends the thread.
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					return;
				}
			}
		}

		/**
		 * A depth-first search that returns the first JOptionPane below c, or null.
		 */
		static JOptionPane find(Container c) {
			for (java.awt.Component child : c.getComponents()) {
				if (child instanceof JOptionPane)
					return (JOptionPane) child;
				if (child instanceof Container) {
					JOptionPane pane = find((Container) child);
					if (pane != null)
						return pane;
				}
			}
			return null;
		}
	}
}
