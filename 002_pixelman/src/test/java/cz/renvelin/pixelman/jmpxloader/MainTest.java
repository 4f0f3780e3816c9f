package cz.renvelin.pixelman.jmpxloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;

public class MainTest {

	/** Records System.exit instead of ending the test run. */
	static class ExitTrap extends SecurityManager {
		Integer status;

		public void checkPermission(Permission perm) {
		}

		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void exitFunctionItemFinalizesPluginsSavesTheListAndEnds() throws Exception {
		File work = Files.createTempDirectory("work").toFile();
		for (String dir : new String[] { "configs", "temp", "logs", "natives" })
			new File(work, dir).mkdir();
		LoaderTestSupport.pluginJar(new File(work, "plugins/a.jar"), "pm", "mainplugin", 222, 19);
		FileLogger.initialize(work + "/logs");
		LoaderTestSupport.DialogCloser closer = new LoaderTestSupport.DialogCloser();

		new Main(work.getPath()).start();
		assertEquals("init " + work + "/temp/mainplugin;start;", System.getProperty("pm"));

		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		try {
			SharedFuncs.getPixelmanFuncs().callFuncItem("jmpxloader", "Exit", null, null);
		} finally {
			System.setSecurityManager(null);
			closer.interrupt();
		}
		assertEquals(Integer.valueOf(0), trap.status);
		assertEquals("init " + work + "/temp/mainplugin;start;finalize;", System.getProperty("pm"));
		String ini = new String(Files.readAllBytes(new File(work, Main.SETTINGS_FILE).toPath()));
		assertTrue(ini, ini.contains("[Plugins]\nplugins/a.jar=\n"));
	}
}
