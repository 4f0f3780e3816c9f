/*
 * Stand-in for the native host core behind JavaWrapper (all but the frames, filters and
 * devices): manager, licence, log, plugins, menu items, function items, callback events and
 * callbacks, frame attribute templates, plugin config and the configuration server's sign-in (a
 * stand-in that accepts the user and password of hoststub/server.properties).
 */
package hoststub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;
import cz.renvelin.jplugininterface.structs.ExtCBEventInfo;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.jplugininterface.structs.ExtFrameAttrib;
import cz.renvelin.jplugininterface.structs.ExtFrameAttribInfo;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.ExtParamInfo;
import cz.renvelin.jplugininterface.structs.ItemInfo;

public class HostCore
{
	static final String WRAPPER = "cz.renvelin.pixelman.javawrapper.JavaWrapper";
	static final String GUI = "cz.renvelin.pixelman.javawrapper.JavaGUI";
	/** The host's own plugin names (owners of its events, menu items and filters). */
	static final String MPXMGR = "mpxmgr";
	static final String MPXCTRL = "mpxctrl";

	static final int MGRINIT_TRAYMENUEXIT = 1;
	static final int MGRLOG_SHOW_MSGBOX = 2;
	static final int ERR = -1;
	/** Returned by serverConnect for a refused user or password. */
	static final int ERR_CREDENTIALS = -406;

	// ---- calls into Java ----

	/** Static method of a project class, found by name and argument count, through the system class loader. */
	public static Object callJava(String className, String methodName, Object... args)
	{
		try
		{
			Class<?> c = Class.forName(className, true, ClassLoader.getSystemClassLoader());
			for (Method m : c.getMethods())
			{
				if (m.getName().equals(methodName) && m.getParameterCount() == args.length
						&& Modifier.isStatic(m.getModifiers()))
				{
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(className + "." + methodName);
		} catch (InvocationTargetException ex)
		{
			Throwable cause = ex.getCause();
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error)
			{
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (ReflectiveOperationException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/** Runs on the Swing thread and waits for it. */
	static void onSwingThread(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ex)
		{
			ex.getCause().printStackTrace();
		}
	}

	// ---- manager ----

	static volatile boolean running;
	static String cfgsPath = "configs";

	public static int initManager(long manFlags, String manINIPath)
	{
		if (manINIPath != null && !manINIPath.isEmpty())
		{
			File parent = new File(manINIPath).getParentFile();
			if (parent != null)
			{
				cfgsPath = parent.getPath();
			}
		}
		callJava(GUI, "splashMessage", "Starting the host core...");
		addHostMenuItem("Utilities", "Log Window", () -> logShowWindow(true));
		addHostMenuItem("Utilities", "Managed Items", () -> managedItemsShowWindow(true));
		if ((manFlags & MGRINIT_TRAYMENUEXIT) != 0)
		{
			addHostMenuItem("Pixelman", "Exit", HostCore::exitItem);
		}
		HostFrames.loadFilterChains(new File(cfgsPath, HostFrames.FILTER_CHAINS_FILE).getPath());
		running = true;
		askLicence();
		fireEvent(MPXMGR, "Start", 0);
		return 0;
	}

	public static int exitManager()
	{
		running = false;
		return 0;
	}

	public static boolean isManagerRunning()
	{
		return running;
	}

	public static String getPixelmanVersion()
	{
		return "2.2.2";
	}

	/** Writes the config folder; returns the length of the path. */
	public static int getCfgsPath(String[] cfgsPathOut)
	{
		cfgsPathOut[0] = cfgsPath;
		return cfgsPath.length();
	}

	/** The host's Exit menu item: fires the Exit event and stops the manager. */
	static void exitItem()
	{
		fireEvent(MPXMGR, "Exit", 0);
		running = false;
	}

	// ---- licence: the stand-in has none and accepts none ----

	static final String INSTALL_CODE = "STAND-IN-HOST-0000";

	/** Asks once, as a host without a licence would; refuses whatever is entered. */
	static void askLicence()
	{
		String[] entered = (String[]) callJava(GUI, "showLicenseDlg", INSTALL_CODE,
				"No valid licence was found for this installation.");
		if (entered != null && entered.length > 1 && !(entered[0].isEmpty() && entered[1].isEmpty()))
		{
			logMsg(MPXMGR, "The licence entered is not valid.", MGRLOG_SHOW_MSGBOX);
		}
		callJava(GUI, "splashLicense", "unlicensed");
	}

	public static int getLicenseInfo(String[] licInfoStrPtr)
	{
		licInfoStrPtr[0] = "unlicensed";
		return ERR;
	}

	public static int checkLicense(String id, int maxFrames, int maxNotFrames, int maxW, int maxH, int maxD, int minD, boolean[] genID)
	{
		if (genID != null && genID.length > 0)
		{
			genID[0] = false;
		}
		return ERR;
	}

	// ---- log ----

	static final ArrayDeque<String[]> logQueue = new ArrayDeque<String[]>();
	static final int LOG_MAX = 10000;

	/** Queues {time, module, message}; MGRLOG_SHOW_MSGBOX also shows it in a message box. */
	public static int logMsg(String munit, String msgStr, long msgFlags)
	{
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		synchronized (logQueue)
		{
			if (logQueue.size() >= LOG_MAX)
			{
				logQueue.removeFirst();
			}
			logQueue.addLast(new String[] {time, munit, msgStr});
		}
		if ((msgFlags & MGRLOG_SHOW_MSGBOX) != 0)
		{
			callJava(GUI, "messageBox", msgStr, munit, javax.swing.JOptionPane.INFORMATION_MESSAGE);
		}
		return 0;
	}

	/** The oldest log item (time, module, message); -1 when the queue is empty. */
	public static int getLogItem(String[] logTime, String[] logModule, String[] logMessage)
	{
		synchronized (logQueue)
		{
			String[] item = logQueue.peekFirst();
			if (item == null)
			{
				return ERR;
			}
			logTime[0] = item[0];
			logModule[0] = item[1];
			logMessage[0] = item[2];
			return 0;
		}
	}

	public static int delLogItem()
	{
		synchronized (logQueue)
		{
			return logQueue.pollFirst() == null ? ERR : 0;
		}
	}

	public static int logShowWindow(boolean flag)
	{
		if (flag)
		{
			SwingUtilities.invokeLater(() -> callJava(GUI, "showLogDlg"));
		}
		return 0;
	}

	public static int managedItemsShowWindow(boolean flag)
	{
		if (flag)
		{
			SwingUtilities.invokeLater(() -> callJava(GUI, "showManagedItemsDlg", true));
		}
		return 0;
	}

	// ---- plugins ----

	static final List<String> plugins = new ArrayList<String>(List.of(MPXMGR, MPXCTRL));

	public static int registerExtPlugin(String plugin)
	{
		if (plugin == null || plugin.isEmpty())
		{
			return ERR;
		}
		synchronized (plugins)
		{
			if (!plugins.contains(plugin))
			{
				plugins.add(plugin);
			}
		}
		return 0;
	}

	/** Adds a plugin by its file or name (registered under the file's base name). */
	public static int addPlugin(String pluginName)
	{
		if (pluginName == null)
		{
			return ERR;
		}
		String name = new File(pluginName).getName();
		int dot = name.lastIndexOf('.');
		return registerExtPlugin(dot > 0 ? name.substring(0, dot) : name);
	}

	/** plugin[0] is the position: 1 for the first plugin. */
	public static int getFirstPlugin(long[] plugin, String[] pluginName)
	{
		plugin[0] = 0;
		return getNextPlugin(plugin, pluginName);
	}

	public static int getNextPlugin(long[] plugin, String[] pluginName)
	{
		synchronized (plugins)
		{
			if (plugin[0] < 0 || plugin[0] >= plugins.size())
			{
				return ERR;
			}
			pluginName[0] = plugins.get((int) plugin[0]);
			plugin[0]++;
			return 0;
		}
	}

	public static int getPluginFuncCount(String plugin, int[] funcCount)
	{
		funcCount[0] = funcsOf(plugin).size();
		return 0;
	}

	public static int getPluginEventCount(String plugin, int[] eventCount)
	{
		eventCount[0] = eventsOf(plugin).size();
		return 0;
	}

	public static int getPluginFrameAttribCount(String plugin, int[] frameAttribCount)
	{
		frameAttribCount[0] = templatesOf(plugin).size();
		return 0;
	}

	public static int getPluginFilterChainCount(String plugin, int[] filterChainCount)
	{
		filterChainCount[0] = HostFrames.chainsOf(plugin).size();
		return 0;
	}

	public static int getPluginMenuItemCount(String plugin, int[] menuItemCount)
	{
		menuItemCount[0] = menuItemsOf(plugin).size();
		return 0;
	}

	public static int getPluginFuncs(String plugin, ExtFunctionInfo[] pluginFuncs)
	{
		List<Func> list = funcsOf(plugin);
		for (int i = 0; i < Math.min(list.size(), pluginFuncs.length); i++)
		{
			if (pluginFuncs[i] != null)
			{
				list.get(i).fill(pluginFuncs[i]);
			}
		}
		return 0;
	}

	public static int getPluginEvents(String plugin, ExtCBEventInfo[] pluginCallbacks)
	{
		List<Event> list = eventsOf(plugin);
		for (int i = 0; i < Math.min(list.size(), pluginCallbacks.length); i++)
		{
			if (pluginCallbacks[i] != null)
			{
				list.get(i).fill(pluginCallbacks[i]);
			}
		}
		return 0;
	}

	public static int getPluginFrameAttribs(String plugin, ExtFrameAttrib[] pluginFrameAttribs)
	{
		List<Template> list = templatesOf(plugin);
		for (int i = 0; i < Math.min(list.size(), pluginFrameAttribs.length); i++)
		{
			ExtFrameAttrib a = pluginFrameAttribs[i];
			if (a != null)
			{
				Template t = list.get(i);
				a.name = t.name;
				a.desc = t.desc;
				a.type = t.type;
				a.size = 0;
			}
		}
		return 0;
	}

	public static int getPluginFilterChains(String plugin, ExtFilterChainInfo[] pluginChains)
	{
		List<Long> ids = HostFrames.chainsOf(plugin);
		for (int i = 0; i < Math.min(ids.size(), pluginChains.length); i++)
		{
			if (pluginChains[i] != null)
			{
				HostFrames.getFilterChainInfo(ids.get(i), pluginChains[i]);
				pluginChains[i].filterChainID = ids.get(i);
			}
		}
		return 0;
	}

	/** name: the item's full path; count: its ID; flags: its menu flags. */
	public static int getPluginMenuItems(String plugin, ItemInfo[] pluginMenuItems)
	{
		List<Menu> list = menuItemsOf(plugin);
		for (int i = 0; i < Math.min(list.size(), pluginMenuItems.length); i++)
		{
			ItemInfo info = pluginMenuItems[i];
			if (info != null)
			{
				Menu m = list.get(i);
				info.name = m.fullPath;
				info.descr = m.name;
				info.count = m.id;
				info.flags = m.flags;
			}
		}
		return 0;
	}

	// ---- memory ----

	/** Copies buffSize bytes from the address into the buffer. */
	public static void getBufferAtAddress(Buffer buff, int buffSize, long buffAddress)
	{
		if (buff == null)
		{
			return;
		}
		int n = Math.min(buffSize, Handles.byteCapacity(buff));
		byte[] bytes = new byte[n];
		if (Handles.read(buffAddress, bytes, n))
		{
			Handles.putBytes(buff, bytes, n);
		}
	}

	/** Copies buffSize bytes from the buffer to the address. */
	public static void setBufferAtAddress(Buffer buff, int buffSize, long buffAddress)
	{
		if (buff == null)
		{
			return;
		}
		byte[] bytes = Handles.bytesOf(buff);
		Handles.write(buffAddress, bytes, Math.min(buffSize, bytes.length));
	}

	static long funcsPointer;

	/** A handle standing for the host's function table (used by the plugins' native library stand-ins). */
	public static synchronized long getPixelmanFuncsPointer()
	{
		if (funcsPointer == 0)
		{
			funcsPointer = Handles.addressOfString("PixelmanFuncs");
		}
		return funcsPointer;
	}

	// ---- menu items ----

	static class Menu
	{
		long id;
		String plugin;
		String name;
		String fullPath;
		long funcData;
		long flags;
		Runnable hostAction;
	}

	static final Map<Long, Menu> menus = new TreeMap<Long, Menu>();
	static long nextMenuID = 1;

	static String join(String path, String name)
	{
		return path == null || path.isEmpty() ? name : name == null || name.isEmpty() ? path : path + "|" + name;
	}

	static long addMenu(String plugin, String name, String fullPath, long funcData, long flags, Runnable hostAction)
	{
		Menu m = new Menu();
		m.plugin = plugin;
		m.name = name;
		m.fullPath = fullPath;
		m.funcData = funcData;
		m.flags = flags;
		m.hostAction = hostAction;
		synchronized (menus)
		{
			m.id = nextMenuID++;
			menus.put(m.id, m);
		}
		fireEvent(MPXMGR, "MenuChanged", 0);
		return m.id;
	}

	static void addHostMenuItem(String path, String name, Runnable action)
	{
		synchronized (menus)
		{
			for (Menu m : menus.values())
			{
				if (m.hostAction != null && m.fullPath.equals(join(path, name)))
				{
					return;
				}
			}
		}
		addMenu(MPXMGR, name, join(path, name), 0, 0, action);
	}

	/** funcData is the JavaWrapper table index handed back to JavaWrapper.menuFunction. */
	public static int addMenuItem(String pluginName, String itemName, String menuPath, MenuFuncInterface menuFuncInterface,
			long funcData, long[] menuItemID, long menuFlags)
	{
		if (itemName == null || itemName.isEmpty())
		{
			return ERR;
		}
		long id = addMenu(pluginName, itemName, join(menuPath, itemName), funcData, menuFlags, null);
		if (menuItemID != null && menuItemID.length > 0)
		{
			menuItemID[0] = id;
		}
		return 0;
	}

	/** An item of a device's menu: under getMpxMenuPath(devID), then menuPath. */
	public static int addMpxMenuItem(int devID, String pluginName, String itemName, String menuPath,
			MenuFuncInterface menuFuncInterface, long funcData, long[] menuItemID, long menuFlags)
	{
		return addMenuItem(pluginName, itemName, join(mpxMenuPath(devID), menuPath), menuFuncInterface, funcData,
				menuItemID, menuFlags);
	}

	static String mpxMenuPath(int devID)
	{
		return "Devices|Device " + devID;
	}

	public static int getMpxMenuPath(int devID, String[] menuPath)
	{
		menuPath[0] = mpxMenuPath(devID);
		return 0;
	}

	public static int removeMenuItem(long menuItemID)
	{
		Menu m;
		synchronized (menus)
		{
			m = menus.remove(menuItemID);
		}
		if (m == null)
		{
			return ERR;
		}
		fireEvent(MPXMGR, "MenuChanged", 0);
		return 0;
	}

	/** menuItemID[0] is the iterator: the next item has the next larger ID. */
	public static int getFirstMenuItem(long[] menuItemID, String[] menuPath)
	{
		menuItemID[0] = 0;
		return getNextMenuItem(menuItemID, menuPath);
	}

	public static int getNextMenuItem(long[] menuItemID, String[] menuPath)
	{
		synchronized (menus)
		{
			for (Menu m : menus.values())
			{
				if (m.id > menuItemID[0])
				{
					menuItemID[0] = m.id;
					menuPath[0] = m.fullPath;
					return 0;
				}
			}
		}
		return ERR;
	}

	static Menu menu(long id)
	{
		synchronized (menus)
		{
			return menus.get(id);
		}
	}

	/** Runs a menu item on the Swing thread. */
	static void runMenu(Menu m)
	{
		if (m.hostAction != null)
		{
			m.hostAction.run();
		} else
		{
			callJava(WRAPPER, "menuFunction", m.funcData);
		}
	}

	public static int callMenuItemByID(long menuItemID)
	{
		final Menu m = menu(menuItemID);
		if (m == null)
		{
			return ERR;
		}
		onSwingThread(() -> runMenu(m));
		return 0;
	}

	/** Queues the item on the Swing thread and returns. */
	public static int callMenuItemInUIThread(int menuItemID)
	{
		final Menu m = menu(menuItemID);
		if (m == null)
		{
			return ERR;
		}
		SwingUtilities.invokeLater(() -> runMenu(m));
		return 0;
	}

	/** By the item's full "A|B|Item" path. */
	public static int callMenuItemByName(String menuPath)
	{
		synchronized (menus)
		{
			for (Menu m : menus.values())
			{
				if (m.fullPath.equals(menuPath))
				{
					return callMenuItemByID(m.id);
				}
			}
		}
		return ERR;
	}

	static List<Menu> menuItemsOf(String plugin)
	{
		List<Menu> list = new ArrayList<Menu>();
		synchronized (menus)
		{
			for (Menu m : menus.values())
			{
				if (m.plugin != null && m.plugin.equals(plugin))
				{
					list.add(m);
				}
			}
		}
		return list;
	}

	// ---- function items ----

	/** A function implemented by the host itself (the built-in filters). */
	interface HostFunction
	{
		int call(long inData, long outData);
	}

	static class Func
	{
		long id;
		ExtFunctionInfo info = new ExtFunctionInfo();
		HostFunction host;

		void fill(ExtFunctionInfo out)
		{
			out.pluginFuncInterface = info.pluginFuncInterface;
			out.paramInCount = info.paramInCount;
			out.paramOutCount = info.paramOutCount;
			copyParams(info.paramsInfoIn, info.paramInCount, out.paramsInfoIn);
			copyParams(info.paramsInfoOut, info.paramOutCount, out.paramsInfoOut);
			out.pluginName = info.pluginName;
			out.functionName = info.functionName;
			out.description = info.description;
			out.flags = info.flags;
			out.userData = info.userData;
			out.funcID = id;
		}
	}

	static void copyParams(ExtParamInfo[] from, int count, ExtParamInfo[] to)
	{
		if (to == null)
		{
			return;
		}
		for (int i = 0; i < to.length; i++)
		{
			ExtParamInfo p = from != null && i < from.length && i < count ? from[i] : null;
			to[i] = p == null ? null : new ExtParamInfo(p.type, p.count, p.description);
		}
	}

	static final Map<Long, Func> funcs = new TreeMap<Long, Func>();
	static long nextFuncID = 1;

	/** Registers (or replaces) a function item; userData is the JavaWrapper table index. */
	public static int addFuncItem(ExtFunctionInfo pluginFuncInfo)
	{
		if (pluginFuncInfo == null || pluginFuncInfo.pluginName == null || pluginFuncInfo.functionName == null)
		{
			return ERR;
		}
		addFunc(pluginFuncInfo, null);
		return 0;
	}

	static long addFunc(ExtFunctionInfo from, HostFunction host)
	{
		Func f = new Func();
		f.host = host;
		f.info.pluginFuncInterface = from.pluginFuncInterface;
		f.info.paramInCount = Math.max(0, Math.min(from.paramInCount, PixelmanFuncsInterface.MAX_PARAM));
		f.info.paramOutCount = Math.max(0, Math.min(from.paramOutCount, PixelmanFuncsInterface.MAX_PARAM));
		copyParams(from.paramsInfoIn, f.info.paramInCount, f.info.paramsInfoIn);
		copyParams(from.paramsInfoOut, f.info.paramOutCount, f.info.paramsInfoOut);
		f.info.pluginName = from.pluginName;
		f.info.functionName = from.functionName;
		f.info.description = from.description;
		f.info.flags = from.flags;
		f.info.userData = from.userData;
		synchronized (funcs)
		{
			Func old = findFunc(from.pluginName, from.functionName);
			f.id = old != null ? old.id : nextFuncID++;
			funcs.put(f.id, f);
		}
		return f.id;
	}

	static Func findFunc(String plugin, String name)
	{
		HostFrames.ensureFilters();
		synchronized (funcs)
		{
			for (Func f : funcs.values())
			{
				if (f.info.pluginName.equals(plugin) && f.info.functionName.equals(name))
				{
					return f;
				}
			}
		}
		return null;
	}

	static Func func(long id)
	{
		HostFrames.ensureFilters();
		synchronized (funcs)
		{
			return funcs.get(id);
		}
	}

	public static int removeFuncItem(String plugin, String funcType)
	{
		Func f = findFunc(plugin, funcType);
		if (f == null || f.host != null)
		{
			return ERR;
		}
		synchronized (funcs)
		{
			funcs.remove(f.id);
		}
		return 0;
	}

	/** funcID[0] is the iterator: the next function has the next larger ID. */
	public static int getRegFirstFunc(long[] plugin, ExtFunctionInfo pluginFuncInfo)
	{
		plugin[0] = 0;
		return getRegNextFunc(plugin, pluginFuncInfo);
	}

	public static int getRegNextFunc(long[] plugin, ExtFunctionInfo pluginFuncInfo)
	{
		HostFrames.ensureFilters();
		synchronized (funcs)
		{
			for (Func f : funcs.values())
			{
				if (f.id > plugin[0])
				{
					plugin[0] = f.id;
					f.fill(pluginFuncInfo);
					return 0;
				}
			}
		}
		return ERR;
	}

	public static int getFuncItemID(long plugin, ExtFunctionInfo pluginFuncInfo)
	{
		Func f = func(plugin);
		if (f == null)
		{
			return ERR;
		}
		f.fill(pluginFuncInfo);
		return 0;
	}

	public static int getFuncItem(String plugin, String pluginFnc, ExtFunctionInfo pluginFuncInfo)
	{
		Func f = findFunc(plugin, pluginFnc);
		if (f == null)
		{
			return ERR;
		}
		f.fill(pluginFuncInfo);
		return 0;
	}

	/** Calls the function with the addresses of the in/out buffers; returns what it returns. */
	public static int callFuncItem(String plugin, String pluginFnc, Buffer inDatBuff, Buffer outDatBuff)
	{
		Func f = findFunc(plugin, pluginFnc);
		if (f == null)
		{
			return ERR;
		}
		long in = Handles.address(inDatBuff);
		long out = Handles.address(outDatBuff);
		if (f.host != null)
		{
			return f.host.call(in, out);
		}
		Object rc = callJava(WRAPPER, "pluginFunction", f.info.userData, in, out);
		return rc instanceof Integer ? (Integer) rc : ERR;
	}

	static List<Func> funcsOf(String plugin)
	{
		List<Func> list = new ArrayList<Func>();
		HostFrames.ensureFilters();
		synchronized (funcs)
		{
			for (Func f : funcs.values())
			{
				if (f.info.pluginName.equals(plugin))
				{
					list.add(f);
				}
			}
		}
		return list;
	}

	// ---- callback events and callbacks ----

	static class Event
	{
		long id;
		String plugin;
		String name;
		String description;

		void fill(ExtCBEventInfo out)
		{
			out.eventID = id;
			out.cbEventName = name;
			out.description = description;
			out.pluginName = plugin;
		}
	}

	static final Map<Long, Event> events = new TreeMap<Long, Event>();
	static long nextEventID = 1;

	static
	{
		String[][] hostEvents = {
			{MPXMGR, "Start", "Manager started"},
			{MPXMGR, "Exit", "Manager exits"},
			{MPXMGR, "MenuChanged", "Menu items changed"},
			{MPXMGR, "FrameCreated", "Frame created"},
			{MPXMGR, "FrameDelete", "Frame deleted"},
			{MPXMGR, "FrameDataChanged", "Frame data changed"},
			{MPXMGR, "FrameAttrChanged", "Frame attribute changed"},
			{MPXCTRL, "AcqPreStart", "Acquisition about to start"},
			{MPXCTRL, "AcqStarted", "Acquisition started"},
			{MPXCTRL, "AcqPreReadData", "Acquisition data about to be read"},
			{MPXCTRL, "AcqCompleted", "Acquisition completed"},
			{MPXCTRL, "AcqSerCompleted", "Acquisition series completed"},
			{MPXCTRL, "InfoMsg", "Device message"},
			{MPXCTRL, "DACs set", "DACs set"},
			{MPXCTRL, "PixCfg", "Pixel configuration changed"},
			{MPXCTRL, "MpxDevNew", "New device"},
			{MPXCTRL, "MpxDevChanged", "Device changed"},
			{MPXCTRL, "ExtDACSet", "External DAC set"},
		};
		for (String[] e : hostEvents)
		{
			addEvent(e[0], e[1], e[2]);
		}
	}

	static long addEvent(String plugin, String name, String description)
	{
		synchronized (events)
		{
			for (Event e : events.values())
			{
				if (e.plugin.equals(plugin) && e.name.equals(name))
				{
					e.description = description;
					return e.id;
				}
			}
			Event e = new Event();
			e.id = nextEventID++;
			e.plugin = plugin;
			e.name = name;
			e.description = description;
			events.put(e.id, e);
			return e.id;
		}
	}

	public static int addCBEvent(ExtCBEventInfo pluginCBInfo, long[] cbEventID)
	{
		if (pluginCBInfo == null || pluginCBInfo.pluginName == null || pluginCBInfo.cbEventName == null)
		{
			return ERR;
		}
		long id = addEvent(pluginCBInfo.pluginName, pluginCBInfo.cbEventName, pluginCBInfo.description);
		if (cbEventID != null && cbEventID.length > 0)
		{
			cbEventID[0] = id;
		}
		return 0;
	}

	/** The pair is matched in either order (plugin, event) or (event, plugin). */
	public static int removeCBEvent(String plugin, String pluginCB)
	{
		synchronized (events)
		{
			for (Event e : events.values())
			{
				if (!e.plugin.equals(MPXMGR) && !e.plugin.equals(MPXCTRL)
						&& (e.plugin.equals(plugin) && e.name.equals(pluginCB) || e.plugin.equals(pluginCB) && e.name.equals(plugin)))
				{
					events.remove(e.id);
					return 0;
				}
			}
		}
		return ERR;
	}

	public static int getRegFirstCBEvent(long[] cbEventID, ExtCBEventInfo pluginCBInfo)
	{
		cbEventID[0] = 0;
		return getRegNextCBEvent(cbEventID, pluginCBInfo);
	}

	public static int getRegNextCBEvent(long[] cbEventID, ExtCBEventInfo pluginCBInfo)
	{
		synchronized (events)
		{
			for (Event e : events.values())
			{
				if (e.id > cbEventID[0])
				{
					cbEventID[0] = e.id;
					e.fill(pluginCBInfo);
					return 0;
				}
			}
		}
		return ERR;
	}

	/** Fires the event: every callback registered for it gets eventInfo as its callbackParam. */
	public static int setCBEvent(long cbEventID, long eventInfo)
	{
		Event e;
		synchronized (events)
		{
			e = events.get(cbEventID);
		}
		if (e == null)
		{
			return ERR;
		}
		fireEvent(e.plugin, e.name, eventInfo);
		return 0;
	}

	static List<Event> eventsOf(String plugin)
	{
		List<Event> list = new ArrayList<Event>();
		synchronized (events)
		{
			for (Event e : events.values())
			{
				if (e.plugin.equals(plugin))
				{
					list.add(e);
				}
			}
		}
		return list;
	}

	/** A callback registered by registerCallback. */
	static class Callback
	{
		String plugin;
		String eventName;
		Object func;
		long cbData;
	}

	static final List<Callback> callbacks = new ArrayList<Callback>();

	/** cbData is the JavaWrapper table index handed back to JavaWrapper.callbackFunction. */
	public static int registerCallback(String plugin, String eventName, CallbackFuncInterface cbFuncInterface, long cbData)
	{
		if (eventName == null)
		{
			return ERR;
		}
		Callback cb = new Callback();
		cb.plugin = plugin;
		cb.eventName = eventName;
		cb.func = cbFuncInterface;
		cb.cbData = cbData;
		synchronized (callbacks)
		{
			callbacks.add(cb);
		}
		return 0;
	}

	/** Removes the registration of that handler for that event. */
	public static int unregisterCallback(String plugin, String eventName, CallbackFuncInterface cbFuncInterface, long cbData)
	{
		synchronized (callbacks)
		{
			for (int i = callbacks.size() - 1; i >= 0; i--)
			{
				Callback cb = callbacks.get(i);
				if (cb.eventName.equals(eventName) && cb.func == cbFuncInterface
						&& (cb.plugin == null || cb.plugin.equals(plugin)))
				{
					callbacks.remove(i);
					return 0;
				}
			}
		}
		return ERR;
	}

	/** Calls every callback registered for the host event of that name, in the calling thread. */
	public static void fireCallback(String cbEventName, long callbackParam)
	{
		fire(null, cbEventName, callbackParam);
	}

	/** Calls every callback registered for (plugin, event), in the calling thread. */
	static void fireEvent(String plugin, String eventName, long callbackParam)
	{
		fire(plugin, eventName, callbackParam);
	}

	private static void fire(String plugin, String eventName, long callbackParam)
	{
		List<Callback> list = new ArrayList<Callback>();
		synchronized (callbacks)
		{
			for (Callback cb : callbacks)
			{
				boolean owner = plugin == null ? cb.plugin == null || cb.plugin.equals(MPXMGR) || cb.plugin.equals(MPXCTRL)
						: cb.plugin == null || cb.plugin.equals(plugin);
				if (owner && cb.eventName.equals(eventName))
				{
					list.add(cb);
				}
			}
		}
		for (Callback cb : list)
		{
			callJava(WRAPPER, "callbackFunction", callbackParam, cb.cbData);
		}
	}

	// ---- frame attribute templates ----

	static class Template
	{
		String name;
		String desc;
		String plugin;
		int type;
		long userData;
	}

	static final List<Template> templates = new ArrayList<Template>();
	/** Room given to a template handler for its attribute's data. */
	static final int TEMPLATE_BUFFER = 4096;

	/** userData is the JavaWrapper table index handed back to JavaWrapper.frameAttribFunction. */
	public static int addFrameAttribTempl(ExtFrameAttribInfo frameAttribInfo)
	{
		if (frameAttribInfo == null || frameAttribInfo.attribName == null || Values.size(frameAttribInfo.type) == 0)
		{
			return ERR;
		}
		Template t = new Template();
		t.name = frameAttribInfo.attribName;
		t.desc = frameAttribInfo.description;
		t.plugin = frameAttribInfo.pluginName;
		t.type = frameAttribInfo.type;
		t.userData = frameAttribInfo.userData;
		synchronized (templates)
		{
			templates.removeIf(old -> old.name.equals(t.name));
			templates.add(t);
		}
		return 0;
	}

	/** Removes the template of that attribute name (or every template of that plugin). */
	public static int removeFrameAttribTempl(String frameAttribPlugin)
	{
		synchronized (templates)
		{
			return templates.removeIf(t -> t.name.equals(frameAttribPlugin) || frameAttribPlugin.equals(t.plugin)) ? 0 : ERR;
		}
	}

	static List<Template> templatesOf(String plugin)
	{
		List<Template> list = new ArrayList<Template>();
		synchronized (templates)
		{
			for (Template t : templates)
			{
				if (plugin.equals(t.plugin))
				{
					list.add(t);
				}
			}
		}
		return list;
	}

	/**
	 * Calls every template's handler for a new frame (with the device ID, -1 for none); a handler
	 * returning 0 gives the frame that attribute with the bytes it wrote.
	 */
	static void applyFrameAttribTemplates(int frameID, int devID)
	{
		List<Template> list;
		synchronized (templates)
		{
			list = new ArrayList<Template>(templates);
		}
		for (Template t : list)
		{
			ByteBuffer buffer = ByteBuffer.allocateDirect(TEMPLATE_BUFFER);
			int[] size = {TEMPLATE_BUFFER};
			Object rc = callJava(WRAPPER, "frameAttribFunction", t.userData, devID, Handles.address(buffer), size);
			if (Integer.valueOf(0).equals(rc) && size[0] >= 0 && size[0] <= TEMPLATE_BUFFER)
			{
				byte[] bytes = new byte[size[0]];
				buffer.get(bytes);
				HostFrames.addAttrib(frameID, t.name, t.desc, t.type, bytes, false);
			}
		}
	}

	// ---- plugin config ----

	static File pluginConfigFile(String id, int type, int devID)
	{
		return new File(cfgsPath, "pluginconfig_" + id.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + type + "_" + devID + ".bin");
	}

	/** Stores size bytes of config for (id, type, device) in the config folder. */
	public static int savePluginConfig(String id, int type, int dev_id, Buffer config, long size)
	{
		if (id == null || config == null)
		{
			return ERR;
		}
		byte[] all = Handles.bytesOf(config);
		byte[] bytes = java.util.Arrays.copyOf(all, (int) Math.max(0, Math.min(size, all.length)));
		try
		{
			File f = pluginConfigFile(id, type, dev_id);
			f.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(f.toPath(), bytes);
			return 0;
		} catch (IOException ex)
		{
			return ERR;
		}
	}

	/** size[0]: room in config; -4 (with the size needed in size[0]) when it is too small. */
	public static int loadPluginConfig(String id, int type, int dev_id, Buffer config, long[] size)
	{
		if (id == null)
		{
			return ERR;
		}
		byte[] bytes;
		try
		{
			bytes = Files.readAllBytes(pluginConfigFile(id, type, dev_id).toPath());
		} catch (IOException ex)
		{
			return ERR;
		}
		if (config == null || size[0] < bytes.length || Handles.byteCapacity(config) < bytes.length)
		{
			size[0] = bytes.length;
			return -4;
		}
		Handles.putBytes(config, bytes, bytes.length);
		size[0] = bytes.length;
		return 0;
	}

	// ---- configuration server: a sign-in stand-in ----

	static final Properties serverSettings = new Properties();
	static
	{
		try (InputStream in = HostCore.class.getResourceAsStream("server.properties"))
		{
			if (in != null)
			{
				serverSettings.load(in);
			}
		} catch (IOException ex)
		{
			// no settings: nobody can sign in
		}
	}

	static final Set<Integer> sessions = new HashSet<Integer>();
	static int nextSession = 1;
	static String savedAccount = "";
	static String savedUser = "";
	static String savedPassword = "";

	/** Signs in; an empty password means the saved one (for the saved account and user). */
	public static synchronized int serverConnect(String serv_url, String serv_usr, String serv_pwd, int[] serv_id)
	{
		// This stub contacts no server. serv_url is used only to pick the saved password, and the
		// user and password are checked against server.properties, while the host's serverConnect
		// signs in at the server the URL names.
		String pwd = serv_pwd;
		if ((pwd == null || pwd.isEmpty()) && savedAccount.equals(serv_url) && savedUser.equals(serv_usr))
		{
			pwd = savedPassword;
		}
		String user = serverSettings.getProperty("user");
		String password = serverSettings.getProperty("password");
		if (user == null || password == null || !user.equals(serv_usr) || !password.equals(pwd))
		{
			return ERR_CREDENTIALS;
		}
		int id = nextSession++;
		sessions.add(id);
		serv_id[0] = id;
		return 0;
	}

	public static synchronized int serverDisconnect(int serverID)
	{
		return sessions.remove(serverID) ? 0 : ERR;
	}

	/** An empty password keeps the saved one. */
	public static synchronized int saveServerCredentials(String servBaseURL, String user, String password)
	{
		if (password != null && !password.isEmpty())
		{
			savedPassword = password;
		}
		savedAccount = servBaseURL == null ? "" : servBaseURL;
		savedUser = user == null ? "" : user;
		return 0;
	}

	/** The saved account (server) and user, in the order LoginDialog reads them. */
	public static synchronized int getSavedServerCredentials(String[] account, String[] user)
	{
		account[0] = savedAccount;
		user[0] = savedUser;
		return 0;
	}
}
