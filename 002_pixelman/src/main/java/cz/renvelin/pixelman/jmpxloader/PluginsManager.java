/*
 * Loads, initializes, starts and shuts down plugins that come as jar files or as Python scripts
 * (.py, or .pyz archives unpacked into the temp directory). It keeps two tables: mPluginsTable
 * holds initialized plugin objects in load order, and mPluginsInfoTable maps each plugin name to
 * its absolute file path and the objects it registers. Each file goes through addPlugin, which
 * rejects a path already recorded, loads the plugin, checks its API version and lowercase name,
 * and then hands it to initializePlugin. startPlugins and finalizePlugins later walk mPluginsTable
 * in order. Progress goes to an optional StatusInterface, and log lines go to the host's logMsg
 * under the tag "jmpxloader".
 */
package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.jplugininterface.JPluginInfoInterface;
import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.ObjectInfo;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.javawrapper.JavaWrapper;
import cz.renvelin.pixelman.shared.JMpxLoaderExtensionInterface;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.ExtFileFilter;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public class PluginsManager implements JPluginsManagerInterface {
	private static final String PYZ_EXT = ".pyz";
	private static final String PY_EXT = ".py";
	/**
	 * Initialized plugins in load order; getPlugin(int) indexes into it, and startPlugins and
	 * finalizePlugins walk it front to back.
	 */
	private Vector<JPluginInterface> mPluginsTable;
	/**
	 * Keyed by plugin name. An entry exists from just before a plugin's initializePlugin call, is
	 * dropped if that call fails, and outlives finalizePlugins, which clears only mPluginsTable.
	 */
	private HashMap<String, JPluginInfo> mPluginsInfoTable;
	/**
	 * Base for the library and plugin directory names, and the prefix that
	 * savePluginsListToSettings strips from saved paths.
	 */
	private String mWorkingDirectory;
	private String mPluginDirectoryName;
	private String mTempDirectory;
	private String mLibraryDirectory;
	private String mNativeLibDirectory;
	private PixelmanFuncsInterface mFuncsInterface;
	/**
	 * Null until setStatusInterface is called, so every status call checks for null first.
	 */
	private StatusInterface mStatus;

	public static final FileFilter PYTHON_SRC_FILE = new ExtFileFilter(
		"Python script (*" + PY_EXT + ")", "");

	public static final FileFilter PYTHON_ZIP_FILE = new ExtFileFilter(
		"Python script package (*" + PYZ_EXT + ")", "");

	/**
	 * Both filters with the package filter first, for file choosers offering Python plugins.
	 */
	public static final FileFilter[] PYTHON_FILES = { PYTHON_ZIP_FILE, PYTHON_SRC_FILE };

	public PluginsManager(String workingDirectory, String pluginDirectoryName, String tempDirectory,
			String libraryDirectory, String nativeLibDirectory, PixelmanFuncsInterface funcInterface) {
		mWorkingDirectory = workingDirectory;
		mPluginDirectoryName = pluginDirectoryName;
		mTempDirectory = tempDirectory;
		mLibraryDirectory = libraryDirectory;
		mNativeLibDirectory = nativeLibDirectory;
		mFuncsInterface = funcInterface;
		mPluginsTable = new Vector<JPluginInterface>();
		mPluginsInfoTable = new HashMap<String, JPluginInfo>();
		// Library jars go on the class path before any plugin loads, since plugin classes may link
		// to them. A missing directory adds nothing, because getJarFilesInDir then returns an
		// empty list.
		addJarsInDirToClassPath(mWorkingDirectory + "/" + mLibraryDirectory);
		addJarsInDirToClassPath(mWorkingDirectory + "/" + mPluginDirectoryName + "/" + mLibraryDirectory);

		// Drops one trailing separator so that mTempDirectory + "/" + name joins cleanly: "tmp/"
		// becomes "tmp", and a plugin named "ctrl" gets "tmp/ctrl".
		if (mTempDirectory.endsWith("/") || mTempDirectory.endsWith("\\"))
			mTempDirectory = mTempDirectory.substring(0, mTempDirectory.length() - 1);
	}

	/* Loads all plugins */
	public int loadPlugins() {
		// Takes every .jar directly inside the plugin directory, sorted by absolute path, so load
		// order is alphabetical; .py and .pyz files there are not picked up.
		List<String> fileNames = getJarFilesInDir(mWorkingDirectory + "/" + mPluginDirectoryName);
		return loadPlugins(fileNames);
	}

	/* Loads all plugins */
	public int loadPlugins(Settings settings, String section) {
		// The section's keys are plugin file paths, as written by savePluginsListToSettings, and
		// the values are ignored. An absent or empty section falls back to scanning the plugin
		// directory.
		Properties props = settings.getSettingsForSection(section);
		if (props == null || props.size() == 0)
			return loadPlugins();
		return loadPlugins(new ArrayList(props.keySet()));
	}

	/* Loads all plugins */
	public int loadPlugins(List<String> fileNames) {
		// Sums addPlugin's codes, so each failing file lowers the total: one duplicate (-2) plus
		// one invalid file (-1) gives -3. Plugins are only loaded and initialized here, not
		// started.
		int res = 0;
		for (String fileName : fileNames) {
			res += addPlugin(fileName, false);
		}
		if (mStatus != null)
			mStatus.status("All Plugins initialized.");
		return res;
	}

	/**
	 * Returns -2 if the file is already loaded, and -1 if it can't be loaded, fails the version or
	 * name check, or fails initialization. With start true, the plugin is started at once.
	 */
	public int addPlugin(String fileName, boolean start) {
		try {
			String absolutePath = new File(fileName).getAbsolutePath();
			String fileNameSimple = SharedFuncs.getFileNameFromPath(fileName);
			for (JPluginInfo plugin : mPluginsInfoTable.values()) {
				// Compares absolute paths ignoring case, against every plugin recorded in
				// mPluginsInfoTable.
				if (plugin.path.toLowerCase().equals(absolutePath.toLowerCase())) {
					//plugin allready loaded
					logMsg("Plugin: " + fileNameSimple + " is allready loaded");
					return -2;
				}
			}

			JPluginInterface plugin;
			try {
				//load plugin
				if (mStatus != null)
					mStatus.status("Loading plugin " + fileNameSimple + "...");

				// The extension alone picks the loader: .pyz and .py go to the Jython loader, and
				// anything else is treated as a jar.
				if (fileName.endsWith(PYZ_EXT) || fileName.endsWith(PY_EXT)) {
					plugin = loadPythonPlugin(fileName);
				} else
					plugin = PluginClassLoader.loadPluginFromJar(fileName, mTempDirectory);
				// A version mismatch sets the plugin to null after the error dialog, so it is then
				// reported below as not valid.
				if (plugin != null)
					if (!checkPluginVersion(plugin, fileNameSimple))
						plugin = null;
				if (mStatus != null)
					mStatus.status("Plugin " + fileNameSimple + " loaded.");
			} catch (NoClassDefFoundError ex) {
				logMsg("Plugin: " + fileNameSimple
						+ " could not be loaded: Plugin depends on classes that could not be loaded: " + ex.getMessage());
				return -1;
			}
			if (plugin == null) {
				logMsg("Plugin " + fileNameSimple
						+ " is not valid plugin (missing manifest.jplugin or invalid main class).");
				return -1;
			}
			// The name must already be lowercase: "Medipix" is rejected, while "medipix" passes.
			if (!plugin.getPluginName().toLowerCase().equals(plugin.getPluginName())) {
				logMsg("Plugin " + fileNameSimple + " could not be loaded. Plugin name has to be lowercase.");
				return -1;
			}

			//initialize plugin
			if (initializePlugin(plugin, fileName) != 0)
				return -1;
			if (start) {
				if (plugin != null)
					plugin.startPlugin();
			}
			return 0;
		} catch (Throwable ex) {
			FileLogger.logException(ex);
			logMsg("Loading of plugin " + fileName + " failed. Exception occured: " + ex.toString());
		}
		return 0;

	}

	/**
	 * Returns -1 without registering anything if a plugin with the same name is already in
	 * mPluginsTable.
	 */
	public int initializePlugin(JPluginInterface plugin, String fileName) {
		// Registers the plugin with JavaWrapper, records its info, passes this manager to it, and
		// calls its initializePlugin with its own temp directory; only a zero result adds it to
		// mPluginsTable.
		int res = 0;
		//initialize plugin
		String fileNameSimple = SharedFuncs.getFileNameFromPath(fileName);
		if (plugin != null) {
			if (mStatus != null)
				mStatus.status("Initializing plugin " + fileNameSimple + "...");

			//check plugin with same name was allready loaded
			if (getPlugin(plugin.getPluginName()) != null) {
				return -1;
			}

			JavaWrapper.registerExtPlugin(plugin.getPluginName());

			String pluginPath = new File(fileName).getAbsolutePath();

			//store plugin info
			JPluginInfo pluginInfo = new JPluginInfo(plugin.getPluginName(), pluginPath);
			// Stored before the plugin's own initialization, so getPluginInfo and
			// registerPluginObject already find it while it initializes; it is removed below on
			// failure.
			mPluginsInfoTable.put(pluginInfo.getName(), pluginInfo);

			//initialize plugin
			plugin.setPluginsManagerInterface(this);

			// Stays -1 for NoClassDefFoundError and becomes -2 for any other throwable. Both count
			// as failure, like any non-zero value the plugin returns.
			int result = -1;
			String initFailMessage = null;
			try {
				// Each plugin's directory is named after it under the temp directory, e.g.
				// "tmp/medipix".
				result = plugin.initializePlugin(mFuncsInterface, mTempDirectory + "/" + plugin.getPluginName(),
					mNativeLibDirectory);
			} catch (NoClassDefFoundError ex) {
				result = -1;
				FileLogger.logException(ex);
				initFailMessage = "Missing depencies: " + ex.getMessage() + ".";
				logMsg("Initialization of plugin " + plugin.getPluginName() + " failed: " + initFailMessage);
				ex.printStackTrace();
			} catch (Throwable ex) {
				result = -2;
				FileLogger.logException(ex);
				initFailMessage = "Error occured: " + ex.getMessage() + ".";
				logMsg("Initialization of plugin " + plugin.getPluginName() + " failed: " + initFailMessage);
				ex.printStackTrace();
			}

			if (result == 0) {
				mPluginsTable.add(plugin);
				logMsg("Plugin " + pluginPath + " successfully loaded.");
			} else {
				//plugin failed, remove from list
				mPluginsInfoTable.remove(pluginInfo.getName());
				// Without an exception, the plugin's own return code goes into the log line.
				if (initFailMessage == null)
					logMsg("Failed initializing of plugin " + pluginPath + " (" + result + ").");
				else
					logMsg("Failed initializing of plugin " + pluginPath + ": " + initFailMessage);
				res = -1;
			}
		} else {
			logMsg("Failed loading of plugin " + fileNameSimple + ".");
			res = -1;
		}

		// Sent even after a failure.
		if (mStatus != null)
			mStatus.status("Plugin " + fileNameSimple + " initialized.");
		return res;

	}

	/**
	 * Starts plugins in load order. A plugin whose startPlugin throws is logged and skipped but
	 * stays in the table, and the method returns 0 either way.
	 */
	public int startPlugins() {
		for (int i = 0; i < mPluginsTable.size(); i++) {
			if (mStatus != null)
				mStatus.status("Starting plugin " + mPluginsTable.get(i).getPluginName() + "...");

			try {
				mPluginsTable.get(i).startPlugin();
			} catch (Throwable ex) {
				FileLogger.logException(ex);
				logMsg("Failed starting of Plugin " + mPluginsTable.get(i).getPluginName() + "!");
				ex.printStackTrace();
				continue;
			}
			if (mStatus != null)
				mStatus.status("Plugin " + mPluginsTable.get(i).getPluginName() + " started.");
			logMsg("Plugin " + mPluginsTable.get(i).getPluginName() + " started.");
		}

		return 0;
	}

	/**
	 * Logs any error from finalizePlugin and carries on with the next plugin, then empties
	 * mPluginsTable; mPluginsInfoTable is left as it is.
	 */
	public int finalizePlugins() {
		for (int i = 0; i < mPluginsTable.size(); i++) {
			try {
				mPluginsTable.get(i).finalizePlugin();
			} catch (Throwable ex) {
				logMsg("Error unloading plugin " + mPluginsTable.get(i).getPluginName() + ": "
						+ ex.getLocalizedMessage());
			}
			logMsg("Plugin " + mPluginsTable.get(i).getPluginName() + " unloaded.");

		}
		logMsg("All Java plugins unloaded.");
		mPluginsTable.clear();
		return 0;
	}

	/**
	 * Loads a jar that must implement JMpxLoaderExtensionInterface, then initializes and starts it
	 * at once. Unlike addPlugin, it records the extension in neither table, so getPlugin and
	 * savePluginsListToSettings never see it.
	 */
	public JMpxLoaderExtensionInterface loadOsExtension(String fileName) {
		try {
			String fileNameSimple = SharedFuncs.getFileNameFromPath(fileName);

			JPluginInterface plugin;
			try {
				//load plugin jar
				if (mStatus != null)
					mStatus.status("Loading library " + fileNameSimple + "...");
				plugin = PluginClassLoader.loadPluginFromJar(fileName, mTempDirectory);
				if (plugin != null)
					if (!checkPluginVersion(plugin, fileNameSimple))
						plugin = null;

				// instanceof is false for null too, so a failed load or version check also ends
				// here.
				if (!(plugin instanceof JMpxLoaderExtensionInterface)) {
					logMsg("Library " + fileNameSimple + " is not valid Os extension.");
					return null;
				}

				if (mStatus != null)
					mStatus.status(fileNameSimple + " loaded.");

			} catch (NoClassDefFoundError ex) {
				logMsg("Library: " + fileNameSimple
						+ " could not be loaded: Library depends on classes that could not be loaded: "
						+ ex.getMessage());
				return null;
			}

			if (plugin == null)
				logMsg("Library " + fileNameSimple
						+ " is not valid (missing manifest.jplugin or invalid main class).");

			//check plugin with same name was allready loaded
			if (getPlugin(plugin.getPluginName()) != null) {
				return null;
			}

			JavaWrapper.registerExtPlugin(plugin.getPluginName());

			//initialize plugin
			plugin.setPluginsManagerInterface(this);

			try {
				if (plugin.initializePlugin(mFuncsInterface, mTempDirectory + "/" + plugin.getPluginName(),
					mNativeLibDirectory) != 0) {
					return null;
				}
			} catch (NoClassDefFoundError ex) {
				FileLogger.logException(ex);
				String initFailMessage = "Missing depencies: " + ex.getMessage() + ".";
				logMsg("Initialization of plugin " + plugin.getPluginName() + " failed: " + initFailMessage);
				ex.printStackTrace();
			} catch (Throwable ex) {
				FileLogger.logException(ex);
				String initFailMessage = "Error occured: " + ex.getMessage() + ".";
				logMsg("Initialization of plugin " + plugin.getPluginName() + " failed: " + initFailMessage);
				ex.printStackTrace();
			}
			if (plugin != null)
				plugin.startPlugin();
			return (JMpxLoaderExtensionInterface) plugin;
		} catch (Throwable ex) {
			FileLogger.logException(ex);
			logMsg("Loading of library " + fileName + " failed. Exception occured: " + ex.toString());
		}
		return null;

	}

	/* Get plugin by index */
	public JPluginInterface getPlugin(int index) {
		// Valid results come from 0 to size - 1.
		if (index >= 0 && index < mPluginsTable.size())
			return mPluginsTable.get(index);
		else
			return null;
	}

	/**
	 * Exact, case-sensitive name match; returns the first match in load order, or null.
	 */
	public JPluginInterface getPlugin(String name) {
		for (int i = 0; i < mPluginsTable.size(); i++)
			if (mPluginsTable.get(i).getPluginName().equals(name))
				return mPluginsTable.get(i);
		return null;
	}

	/* Get count of initialized plugins */
	public int getPluginsCount() {
		return mPluginsTable.size();
	}

	public boolean containsPluginWithName(String name) {
		for (int i = 0; i < mPluginsTable.size(); i++)
			if (mPluginsTable.get(i).getPluginName().equals(name))
				return true;
		return false;
	}

	/**
	 * Set this before loading so that the splash screen or another listener sees progress; null
	 * turns status messages off.
	 */
	public void setStatusInterface(StatusInterface status) {
		mStatus = status;
	}

	/**
	 * Rewrites the section with one key per recorded plugin path and empty values, which
	 * loadPlugins(Settings, String) reads back. Paths under the working directory become relative:
	 * with work dir "/opt/pm", "/opt/pm/plugins/a.jar" is saved as "plugins/a.jar". Other paths
	 * stay absolute.
	 */
	public void savePluginsListToSettings(Settings settings, String section) {
		String workDir = new File(mWorkingDirectory).getAbsolutePath();
		settings.clearSection(section);
		for (JPluginInfo plugin : mPluginsInfoTable.values()) {
			String filePath = plugin.path;
			if (filePath.startsWith(workDir))
				filePath = filePath.substring(workDir.length() + 1);
			settings.putStringValue(section, filePath, "");
		}

	}

	/**
	 * Returns false, after a modal error dialog, when the plugin's API version is not 222.
	 */
	private boolean checkPluginVersion(JPluginInterface plugin, String fileName) {
		try {
			// A plugin class that doesn't implement getAPIVersion throws AbstractMethodError on
			// this call instead of returning a number.
			plugin.getAPIVersion();
		} catch (AbstractMethodError ex) {
			JOptionPane.showMessageDialog(
				null,
				"Plugin \"" + fileName + "\" was compiled with unknown version of API.\n"
						+ "The current API version is " + 222
						+ ". Please recompile the plugin.", "Plugin error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (plugin.getAPIVersion() != 222) {
			JOptionPane.showMessageDialog(null, "Plugin " + plugin.getPluginName() + " was compiled with API ver. "
					+ plugin.getAPIVersion() + ", This is ver. " + 222
					+ ".\nPlease recompile the plugin.", plugin.getPluginName(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private void logMsg(String msg) {
		mFuncsInterface.logMsg("jmpxloader", msg, 0L);
	}

	private void addJarsInDirToClassPath(String directory) {
		List<String> jars = getJarFilesInDir(directory);
		for (String jar : jars) {
			PluginClassLoader.addJarToClassPath(jar);
		}
	}

	/**
	 * Returns the absolute paths of regular files ending in ".jar", sorted. listFiles gives null
	 * for a missing or unreadable directory, and the resulting exception is caught, giving an
	 * empty list.
	 */
	private List<String> getJarFilesInDir(String path) {
		File dir = new File(path);
		FilenameFilter fileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File f = new File(dir, name);
				return f.isFile() && name.endsWith(".jar");
			}
		};
		ArrayList<String> list;
		try {
			File[] files = dir.listFiles(fileFilter);
			list = new ArrayList<String>(files.length);
			for (File file : files) {
				list.add(file.getAbsolutePath());
			}
		} catch (Exception ex) {
			list = new ArrayList<String>();
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Each Python plugin gets a fresh interpreter, with the host functions bound to the Python
	 * name "pixelman", the plugin interface packages imported, and relative library and script
	 * directories appended to sys.path.
	 */
	private PythonInterpreter createInterpreter() {
		PythonInterpreter pythonInterpreter = new PythonInterpreter();
		pythonInterpreter.set("pixelman", mFuncsInterface);
		pythonInterpreter.exec("import sys");
		pythonInterpreter.exec("from jarray import array, zeros");
		pythonInterpreter.exec("from cz.renvelin.jplugininterface import JPluginInterface, PixelmanFuncsInterface");
		pythonInterpreter.exec("from cz.renvelin.jplugininterface.structs import *");
		pythonInterpreter.exec("from cz.renvelin.jplugininterface.callbacks import *");
		pythonInterpreter.exec("sys.path.append(\"lib/jythonlib.zip/lib\")");
		pythonInterpreter.exec("sys.path.append(\"scripts\")");
		pythonInterpreter.exec("sys.path.append(\"scripts/lib\")");
		return pythonInterpreter;
	}

	/**
	 * Returns null if the file doesn't exist or its script throws. A .pyz is unpacked into a temp
	 * directory named after the file, which goes on sys.path before its main.py runs. The script
	 * must define Main, whose result is converted to JPluginInterface.
	 */
	public JPluginInterface loadPythonPlugin(String fileName) {
		if (!new File(fileName).exists()) {
			return null;
		}

		PythonInterpreter interp;
		String newDir = mTempDirectory + "/" + new File(fileName).getName();
		try {
			if (fileName.endsWith(PYZ_EXT)) {
				new File(newDir).mkdir();
				Unzip.unzip(fileName, newDir);
				interp = createInterpreter();
				// Backslashes become forward slashes, so that a Windows path inside the Python
				// string literal isn't read as escape sequences.
				interp.exec(String.format("sys.path.append(\"%s\")", newDir.replace('\\', '/')));
				interp.execfile(newDir + "/main.py");
			} else {
				interp = createInterpreter();
				interp.execfile(fileName);
			}
		} catch (Exception ex) {
			FileLogger.logException(ex);
			return null;
		}

		PyObject result = interp.eval("Main()");
		JPluginInterface plug = (JPluginInterface) result.__tojava__(JPluginInterface.class);

		return plug;
	}

	@Override
	public int getPluginInfoCount() {
		return mPluginsInfoTable.size();
	}

	@Override
	public JPluginInfoInterface getPluginInfo(String pluginName) {
		return mPluginsInfoTable.get(pluginName);
	}

	@Override
	public List<JPluginInfoInterface> getPluginInfos() {
		// Builds a new list, so callers can change it without touching the table.
		return new ArrayList<JPluginInfoInterface>(mPluginsInfoTable.values());
	}
	
	/**
	 * Files objectInfo under its plugin and device index, keyed by object name, so a second object
	 * with the same name on the same device replaces the first. Returns false if the plugin name
	 * has no info entry.
	 */
	@Override
	public boolean registerPluginObject(String plugin, ObjectInfo objectInfo, int deviceIndex) {
		JPluginInfo info = mPluginsInfoTable.get(plugin);
		if (info == null)
			return false;
		HashMap<String, ObjectInfo> item = info.pluginObjects.get(deviceIndex);
		// The per-device map is created the first time any object is registered for that device
		// index.
		if (item == null) {
			item = new HashMap<String, ObjectInfo>();
			info.pluginObjects.put(deviceIndex, item);
		}
		item.put(objectInfo.name, objectInfo);
		return true;
	}
}
