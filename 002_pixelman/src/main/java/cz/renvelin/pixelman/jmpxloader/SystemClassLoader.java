package cz.renvelin.pixelman.jmpxloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The system class loader on Java 9 and later, where the built-in one is no URLClassLoader:
 * PluginClassLoader adds the plugin jars to it through URLClassLoader.addURL. The JVM is started
 * with -Djava.system.class.loader=cz.renvelin.pixelman.jmpxloader.SystemClassLoader and
 * --add-opens java.base/java.net=ALL-UNNAMED.
 */
public class SystemClassLoader extends URLClassLoader {

	/**
	 * The JVM needs this public one-argument constructor to install the class as the system class
	 * loader. It starts with no URLs and asks parent first.
	 */
	public SystemClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	/** Called by the JVM for a -javaagent jar while this is the system class loader. */
	void appendToClassPathForInstrumentation(String path) throws MalformedURLException {
		addURL(new File(path).toURI().toURL());
	}
}
