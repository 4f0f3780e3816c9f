package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.jplugininterface.JPluginInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Třída pro načítání tříd z jar souborů. Obsahuje metody, které umožňují.
 * Načtení pluginu představovaném hlavní třídou zadanou v manifestu.
 * Korektní přidání jar knihoven do classpath, aby dynamicky bylo vazbit do
 * programu. Načítání zdrojů (vše mimo .class) do daného adresáře.
 *
 */
public class PluginClassLoader
{
    //jméno souboru s manifestem
    private static final String MANIFEST_FILE_NAME = "manifest.jplugin";
    //pole s parametry pro metodu
    private static final Class[] parameters = new Class[]
    {
        URL.class
    };

    /**
     * Načte daný plugin. Přidá knihovner s pluginem do classpath. Načte hlavní
     * třídu pluginu. Vytvoří dědičnou instanci třídy a tu vrátí pro další
     * použití. Zkopíruje zdroje pluginu (vše mimo .class) do cílového
     * adresáře.
     *
     * @param fileName Soubor jar se zdroji pluginu.
     * @param destDirectory Cílový adresář, kam budou nakopírovány zdroje
     * @return Pokud se načtení pluginu povede odpovídající instance. Jinak null
     */
    public static JPluginInterface loadPluginFromJar(String fileName, String destDirectory)
    {
        try
        {
            // The jar has to be on the system class path before the loader can resolve the main
            // class below.
            if (!addJarToClassPath(fileName))
            {
                return null;
            }

            //načteme správný soubor JAR a ověříme jeho správnost
            File file = new File(fileName);
            if (!file.exists())
            {
                return null;
            }

            // Only used to read the manifest; it is closed before the class is loaded and opened
            // again for copying resources.
            JarFile jar = new JarFile(file);
            String mainClassName = getMainClassName(jar);

            if (mainClassName == null)
            {
                jar.close();
                return null;
            }

            jar.close();
            URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();

            // Turns the entry name back into a binary class name, e.g. "a/b/Main.class" becomes
            // "a.b.Main".
            Class<?> c = sysLoader.loadClass(mainClassName.replaceAll("/",".").replaceAll(".class",""));
            // The main class needs an accessible no-argument constructor and has to implement
            // JPluginInterface, otherwise this throws and null is returned.
            JPluginInterface plugin = (JPluginInterface) c.newInstance();

            jar = new JarFile(file);
            // Resources go into a subdirectory named after the plugin, so getPluginName must
            // already be usable right after construction.
            copyResourceFiles(jar,destDirectory,plugin.getPluginName());

            jar.close();

            return plugin;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Zkusí přidat URL souboru jar do classpath. K tomu je potřeba jmeno souboru
     *
     * @param jarFileName Jméno knihoven třídy k připojení do CP
     * @return true pokud se akce podaří, jinak false
     */
    public static boolean addJarToClassPath(String jarFileName)
    {
        try
        {
            URL url = new File(jarFileName).toURI().toURL();
            addURL(url);
        } catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Metoda projde zadaný jar soubor, který musí obsahovat soubor s manifestem
     * (definován konstantou). V tom se nachází definice třídy "Main-Class",
     * která obsahuje hlavní třídu pro načtení.
     *
     * @param jar Jar soubor s pluginem
     * @return Jméno souboru hlavní třídy, která dědí z JPluginInterface nebo null
     */
    private static String getMainClassName(JarFile jar)
    {
        try
        {
            JarEntry manifest = null;
            manifest = (JarEntry) jar.getEntry(MANIFEST_FILE_NAME);

            if (manifest == null)
            {
                return null;
            }

            //načteme obsah manifestu a naparsujeme na něm co je potřeba
            Scanner input = new Scanner(jar.getInputStream(manifest));
            // The manifest has to start with the exact text "Main-Class: "; the following token is
            // the class name.
            input.skip("Main-Class: ");
            String main = input.next();

            //opravíme název hlavní třídy
            main = main.replaceAll("\\\\",".");
            main = main.replaceAll("\\.","/");
            main = main + ".class";

            return main;
        } catch (IOException ex)
        {
            return null;
        }
    }

    /**
     * Metoda pomocí reflexe donutí uložit zadané jméno souboru do classpath.
     *
     * @param u URL cesty knihovni třídy
     * @throws IOException Nepodaří se
     */
    private static void addURL(URL u) throws IOException
    {
        // This cast only succeeds where the system class loader is a URLClassLoader.
        URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        URL[] urls = sysLoader.getURLs();

        //nejdříve zkontrolujeme zda soubor již není obsazen v classloaderu
        for (int i = 0; i < urls.length; i++)
        {
            // Compared case-insensitively so the same jar written with different letter case is
            // not added twice.
            if (urls[i].toString().toLowerCase().equals(u.toString().toLowerCase()))
                return;
        }
        //a pokud tam náhodou není, tak jej zkusíme přidat
        Class sysclass = URLClassLoader.class;
        try
        {
            // URLClassLoader.addURL is protected, so it is reached through reflection.
            Method method = sysclass.getDeclaredMethod("addURL",parameters);
            method.setAccessible(true);
            method.invoke(sysLoader,new Object[]
                    {
                        u
                    });
        } catch (Throwable t)
        {
            t.printStackTrace();
            throw new IOException(" Error, could not add URL to system classloader");
        }
    }

    /**
     * Metoda zkopíruje zdroje ze souboru jar do daného adresáře.
     *
     * @param jar Soubor .jar se zdrojovými soubory
     * @param destDirectory Adesář, kam se mají kopírovat zdroje
     * @param pluginName Jméno pluginu
     * @throws IOException Nepodaří se provést některou z operací.
     */
    private static void copyResourceFiles(JarFile jar, String destDirectory, String pluginName) throws IOException
    {
        //jméne "složky" ve které budou zkopírovány zdroje pro daný plugin
        String pluginDir = pluginName;

        //vytvoříme cílový adresář
        File tmp = new File(destDirectory);
        // mkdir returns false when the directory already exists, so failure is reported only if it
        // is still missing.
        if (!tmp.mkdir() && !tmp.exists())
        {
            throw new IOException("Could not create temporary directory");
        }
        // Files marked for deletion on exit are removed in the reverse order of registration, so
        // this directory is registered before its contents and is deleted after them.
        tmp.deleteOnExit();

        tmp = new File(destDirectory + "/" + pluginDir);
        if (!tmp.mkdir() && !tmp.exists())
        {
            throw new IOException("Could not create temporary directory");
        }
        tmp.deleteOnExit();

        //a zkopírujeme do něj vše potřebné
        File f;
        int readed;
        byte[] buffer = new byte[100000];
        InputStream input;
        FileOutputStream output;
        for (JarEntry entry : Collections.list(jar.entries()))
        {
            // Entry names use '/' separators and may contain subpaths, which resolve under the
            // plugin directory.
            f = new File(destDirectory + "/" + pluginDir + "/" + entry.getName());

            //vynechají se soubory .class, ty se načítají zvlášť
            if (entry.getName().endsWith(".class"))
            {
                continue;
            }
            //vynechají se položky, které by ležely mimo adresář pluginu
            if (!isInsideDirectory(tmp, f))
            {
                continue;
            }
            //je to adresář, pokusíme se jej vytvořit a nastavit jeho smazání při ukončení programu
            if (entry.isDirectory())
            {
                // Parent directories are created only through their own directory entries, which
                // have to come before the files they contain.
                f.mkdir();
                f.deleteOnExit();
                continue;
            }
            //soubory prostě zkopírume
            f.createNewFile();
            output = new FileOutputStream(f);
            input = jar.getInputStream(entry);

            while (true)
            {
                readed = input.read(buffer);
                if (readed == -1)
                {
                    break;
                }

                output.write(buffer,0,readed);
            }
            output.close();
            input.close();
            //soubor se smaže při ukončení práce s aplikací.
            f.deleteOnExit();
        }
    }

    /**
     * Zjistí, zda soubor leží uvnitř daného adresáře.
     *
     * @param dir Adresář
     * @param f Soubor
     * @return true pokud soubor leží uvnitř adresáře, jinak false
     * @throws IOException Nepodaří se určit kanonickou cestu.
     */
    private static boolean isInsideDirectory(File dir, File f) throws IOException
    {
        // The trailing separator keeps a sibling such as "/tmp/plugin2" from matching
        // "/tmp/plugin".
        String dirPath = dir.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(dirPath);
    }
}
