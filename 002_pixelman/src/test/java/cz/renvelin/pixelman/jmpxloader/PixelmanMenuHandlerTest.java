/*
 * Registers two menu items with a PixelmanFuncs under "|"-separated paths and builds the Swing
 * popup from them with PixelmanMenuHandler. The test checks the nesting and order of the popup's
 * menus, then clicks an item and waits for its handler to receive the item's parameter on the
 * Swing thread.
 */
package cz.renvelin.pixelman.jmpxloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;
import cz.renvelin.pixelman.javawrapper.PixelmanFuncs;
import cz.renvelin.pixelman.shared.PixelmanMenuHandler;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Linux menu's popup: the host's menu items as PixelmanMenuHandler builds them. */
public class PixelmanMenuHandlerTest {

	@Test
	public void hostMenuItemsBecomeThePopupAndAChosenItemReachesItsHandler() throws Exception {
		// The handler records each call here, and the test thread polls it. The capacity of 4 is
		// more than the single expected call.
		final BlockingQueue<String> calls = new ArrayBlockingQueue<String>(4);
		MenuFuncInterface handler = new MenuFuncInterface() {
			public void menuFunction(long menuParam) {
				// The suffix records whether the handler ran on the event dispatch thread.
				calls.add(menuParam + (SwingUtilities.isEventDispatchThread() ? " on the Swing thread" : ""));
			}
		};
		PixelmanFuncs funcs = new PixelmanFuncs();
		// Second is registered first, one level deeper under "Menu test|Sub"; 7 and 5 are the
		// parameters handed back to the handler.
		funcs.addMenuItem("menutest", "Second", "Menu test|Sub", handler, 7, new long[1], 0);
		funcs.addMenuItem("menutest", "First", "Menu test", handler, 5, new long[1], 0);

		JPopupMenu popup = new PixelmanMenuHandler(funcs).createPixelmanMenuSwing();
		JMenu menu = (JMenu) child(popup.getComponents(), "Menu test");
		// The direct item First is expected ahead of the submenu Sub, although Sub's item was
		// added first.
		assertEquals("[First, Sub]", texts(menu.getMenuComponents()).toString());
		JMenuItem second = (JMenuItem) child(((JMenu) child(menu.getMenuComponents(), "Sub")).getMenuComponents(), "Second");

		second.doClick();
		// Waits at most 5 s for the call; 7 is the parameter Second was registered with.
		assertEquals("7 on the Swing thread", calls.poll(5, TimeUnit.SECONDS));
		// The click must produce exactly one call.
		assertTrue(calls.isEmpty());
	}

	private static Component child(Component[] items, String text) {
		for (Component c : items)
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text))
				return c;
		throw new AssertionError(text + " not in " + texts(items));
	}

	private static List<String> texts(Component[] items) {
		List<String> list = new ArrayList<String>();
		for (Component c : items)
			list.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
		return list;
	}
}
