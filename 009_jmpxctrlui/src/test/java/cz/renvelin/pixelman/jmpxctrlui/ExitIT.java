/*
 * Integration test that starts the host with the device control plugin and closes its device
 * windows one at a time by posting WINDOW_CLOSING events. It checks that only closing the last
 * window raises the exit question, and that after answering No the device menu opens that window
 * again.
 */
package cz.renvelin.pixelman.jmpxctrlui;

import static cz.renvelin.pixelman.jmpxloader.PluginTestHost.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** Closing the Device Control windows; the host's device menu item opens one again. */
public class ExitIT {
	static void close(final Window w) throws Exception {
		SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		sync();
	}

	@Test
	public void closingTheLastWindowAsksToExit() throws Exception {
		start("target/jmpxctrlui.jar");
		for (String other : new String[] { "TPX4", "MPX2", "FILE" })
			close(window(other));
		// The pause gives any exit question time to appear, so the null check that follows cannot
		// pass just because it ran too early.
		Thread.sleep(300);
		assertNull(window("Exit Pixelman"));
		close(window("MPX3"));
		CtrlUIIT.press(CtrlUIIT.dialog("Exit Pixelman"), "No");
		assertNull(window("MPX3"));
		chooseMenu("Devices|Device 1|Device Control");
		assertNotNull(window("MPX3"));
	}
}
