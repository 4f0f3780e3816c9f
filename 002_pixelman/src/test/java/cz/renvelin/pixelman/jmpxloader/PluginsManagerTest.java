/*
 * Tests PluginsManager against plugins built on the fly in a fresh temporary work folder. It
 * checks which plugin jars and Python plugins pass the manager's version and name checks, and it
 * follows each plugin's init, start, menu and finalize calls through a system property that the
 * plugin appends to. setUp builds the work folder, logger, temp folder, dialog closer and manager
 * before each test, and tearDown stops the closer. The jar test relies on the closer recording the
 * text of every dialog it dismisses.
 */
package cz.renvelin.pixelman.jmpxloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PluginsManagerTest {
	private File mWork;
	private PluginsManager mManager;
	private LoaderTestSupport.DialogCloser mCloser;

	@Before
	public void setUp() throws Exception {
		// A new folder per test keeps the plugins, temp and natives folders and list.ini of one
		// test away from the next.
		mWork = Files.createTempDirectory("work").toFile();
		FileLogger.initialize(mWork.getPath());
		// The manager gives each plugin a subfolder of temp (temp/alpha below), so temp must exist
		// before any plugin loads.
		new File(mWork, "temp").mkdir();
		// The closer dismisses the error dialogs raised while plugins load and records their texts
		// in closed; it must run before loadPlugins is called.
		mCloser = new LoaderTestSupport.DialogCloser();
		mManager = new PluginsManager(mWork.getPath(), "plugins", mWork + "/temp", "lib", mWork + "/natives",
				new PixelmanFuncs());
	}

	@After
	public void tearDown() {
		// Interrupting the closer ends its thread so it does not outlive the test.
		mCloser.interrupt();
	}

	@Test
	public void pluginJarsLoadThroughTheVersionGates() throws Exception {
		// Jars a and d share the name alpha with API 222 and Shared.jar 19. Jar b differs only in
		// API (211) and c only in Shared.jar (16). The first string names the system property each
		// plugin writes.
		File plugins = new File(mWork, "plugins");
		File alpha = LoaderTestSupport.pluginJar(new File(plugins, "a.jar"), "pa", "alpha", 222, 19);
		LoaderTestSupport.pluginJar(new File(plugins, "b.jar"), "pb", "beta", 211, 19);
		LoaderTestSupport.pluginJar(new File(plugins, "c.jar"), "pc", "gamma", 222, 16);
		File delta = LoaderTestSupport.pluginJar(new File(plugins, "d.jar"), "pd", "alpha", 222, 19);

		// b fails the API gate, c the shared gate in its initialization, d has alpha's name
		assertEquals(-3, mManager.loadPlugins());
		// Adding d explicitly still fails, because the name alpha is taken.
		assertEquals(-1, mManager.addPlugin(delta.getPath(), true));
		assertEquals(1, mManager.getPluginsCount());
		// The loaded alpha is jar a, so jars are loaded in name order and the first holder of a
		// name wins.
		assertEquals(alpha.getAbsolutePath(), mManager.getPluginInfo("alpha").getPath());
		assertNull(mManager.getPluginInfo("beta"));
		assertNull(mManager.getPluginInfo("gamma"));
		assertEquals(2, mCloser.closed.size());
		// The two dialogs come in load order, b then c; the duplicate name of d raises none.
		assertTrue(mCloser.closed.get(0), mCloser.closed.get(0).contains("compiled with API ver. 211, This is ver. 222"));
		assertTrue(mCloser.closed.get(1), mCloser.closed.get(1).contains("compiled with ver. 16 of Shared.jar. This version is: 19"));
		// After loading, only initializePlugin has run, with the plugin's own temp folder as its
		// temp path.
		assertEquals("init " + mWork + "/temp/alpha;", System.getProperty("pa"));
		assertNull(System.getProperty("pc"));
		assertNull(System.getProperty("pd"));
		// Resources packed in the jar are extracted under the plugin's temp folder.
		assertEquals("alpha", new String(Files.readAllBytes(new File(mWork, "temp/alpha/resources/note.txt").toPath())));

		// Re-adding a jar that is already loaded gives -2, unlike the -1 for a new jar whose name
		// is taken.
		assertEquals(-2, mManager.addPlugin(alpha.getPath(), false));
		mManager.startPlugins();
		mManager.finalizePlugins();
		assertEquals("init " + mWork + "/temp/alpha;start;finalize;", System.getProperty("pa"));

		Settings settings = new Settings(new File(mWork, "list.ini").getPath());
		mManager.savePluginsListToSettings(settings, "Plugins");
		// Only the loaded plugin is listed, keyed by its path relative to the work folder.
		assertEquals("[plugins/a.jar]", settings.getSettingsForSection("Plugins").keySet().toString());
	}

	@Test
	public void pythonPluginsFromTheSettingsListLoadThroughJython() throws Exception {
		File py = new File(mWork, "hello.py");
		Files.write(py.toPath(), pythonPlugin("pyhello", "").getBytes(StandardCharsets.UTF_8));
		File pyz = new File(mWork, "pack.pyz");
		// main.py imports NAME from helper.py, so this archive shows that modules inside a .pyz
		// can import each other.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pyz))) {
			zip.putNextEntry(new ZipEntry("helper.py"));
			zip.write("NAME = 'pypack'\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("main.py"));
			zip.write(pythonPlugin("pypack", "from helper import NAME\n").getBytes(StandardCharsets.UTF_8));
		}
		File ini = new File(mWork, "list.ini");
		// Each plugin path is a key with an empty value under [Plugins].
		Files.write(ini.toPath(), ("[Plugins]\n" + py + "=\n" + pyz + "=\n").getBytes(StandardCharsets.UTF_8));

		assertEquals(0, mManager.loadPlugins(new Settings(ini.getPath()), "Plugins"));
		assertEquals(2, mManager.getPluginsCount());
		assertEquals(pyz.getAbsolutePath(), mManager.getPluginInfo("pypack").getPath());
		mManager.startPlugins();
		assertEquals("init " + mWork + "/temp/pyhello;start;", System.getProperty("pyhello"));
		assertEquals("init " + mWork + "/temp/pypack;start;", System.getProperty("pypack"));

		// the first Python plugin's menu item: a callback and a struct of the plugin API, not imported
		assertEquals(0, new PixelmanFuncs().callMenuItemByName("Python|pyhello"));
		// An empty task waits until tasks queued earlier on the event dispatch thread have run,
		// before the property is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("init " + mWork + "/temp/pyhello;start;menu 11;", System.getProperty("pyhello"));
	}

	/** A Python plugin noting init, start and its menu item "Python|name" in the system property named after it. */
	private static String pythonPlugin(String name, String imports) {
		// note appends "s;" to the property named after the plugin. API 222 matches the manager's
		// version, so the plugin passes the API gate. MenuFuncInterface, JPluginInterface,
		// DataTypes and zeros are used without imports, so the loader must provide them in the
		// script's namespace.
		return imports
				+ "from java.lang import System\n"
				+ "def note(s):\n"
				+ "    System.setProperty('" + name + "', System.getProperty('" + name + "', '') + s + ';')\n"
				+ "class Menu(MenuFuncInterface):\n"
				+ "    def menuFunction(self, param): note('menu %d' % param)\n"
				+ "class Main(JPluginInterface):\n"
				+ "    def getPluginName(self): return '" + name + "'\n"
				+ "    def getAPIVersion(self): return 222\n"
				+ "    def initializePlugin(self, funcs, tmp, nat):\n"
				+ "        note('init ' + tmp)\n"
				+ "        funcs.addMenuItem('" + name + "', '" + name + "', 'Python', Menu(), DataTypes.TYPE_DOUBLE, zeros(1, 'l'), 0)\n"
				+ "        return 0\n"
				+ "    def startPlugin(self): note('start')\n"
				+ "    def finalizePlugin(self): note('finalize')\n"
				+ "    def setPluginsManagerInterface(self, m): pass\n";
	}
}
