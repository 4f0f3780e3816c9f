/*
 * Keeps INI-style settings as one global Properties set plus one Properties per section name,
 * filled line by line by load and written back by store. Keys that appear before the first
 * [section] header go to the global set. Section-aware getters and setters treat a null or empty
 * section as the global set. Sections live in a HashMap, so store writes them in no fixed order.
 */
package cz.renvelin.pixelman.shared;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IniProperties {
	
  /**
   * Entries outside any section; store writes them first, under no header.
   */
  private Properties mGlobalProperties;
  private Map<String, Properties> mProperties;
  
  public IniProperties() {
    mGlobalProperties = new Properties();
    mProperties = new HashMap<String, Properties>();
  }
  
  public void load(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    String line = reader.readLine();
    String currentSection = null;
    while(line != null) {
      // Trimmed lines starting with # or ; are skipped, and lines that are neither a header nor
      // contain = are dropped silently.
      if (!line.trim().startsWith("#") && !line.trim().startsWith(";")) {
        if (line.trim().matches("\\[.*\\]")) {
          // a new section
          currentSection = line.replace('[', ' ').replace(']', ' ').trim();
          mProperties.put(currentSection, new Properties());
        } else 
        if (line.contains("=")) {
          // an assignment
          String[] items = line.split("=", 2);
          if (items.length >= 2) {
            if (currentSection == null) {
              // global
              setProperty(items[0], items[1]);
            } else {
              // section
              setProperty(currentSection, items[0], items[1]);
            }
          }
        }
      }
      
      line = reader.readLine();
    }
  }
  
  public String getProperty(String name) {
    return mGlobalProperties.getProperty(name);
  }
  
  public void setProperty(String name, String value) {
    mGlobalProperties.setProperty(name, value);
  }
  
  public String getProperty(String section, String name) {
    if (section == null || section.equals("")) {
      return getProperty(name);
    } else {
      // An unknown section yields null, just like a missing key.
      Properties p = mProperties.get(section);
      return p == null?null:p.getProperty(name);
    }
  }
  
  public void setProperty(String section, String name, String value) {
    if ((section == null) || section.equals("")) {
      setProperty(name, value);
    } else {
      Properties p = mProperties.get(section);
      if (p == null) {
        p = new Properties();
        mProperties.put(section, p);
      }
      
      p.setProperty(name, value);
    }
  }
  
  public void store(OutputStream out) throws IOException {
    BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(out));
    // store global first
    storeProperties(mGlobalProperties, awriter);
    
    for (String section : mProperties.keySet()) {
      // A blank line precedes each header; a cleared section still gets its header, with no
      // entries under it.
      awriter.write("\n["+section+"]\n");
      
      Properties sectProp = mProperties.get(section);
      storeProperties(sectProp, awriter);
    }
    
    // The stream is flushed but not closed; the caller owns it.
    awriter.flush();
  }
  
  public Properties getGlobalProperties() {
    // Returns the live object, so changes made through it are written by store.
    return mGlobalProperties;
  }
  
  public Properties getPropertiesForSection(String sectionName) {
    return mProperties.get(sectionName);
  }
  
  public void clearSection(String sectionName) {
    Properties prop = mProperties.get(sectionName);
    if (prop != null) {
      prop.clear();
    }
  }

  /**
   * Keys and values are written verbatim with no escaping, and every key must be a String or the
   * cast throws ClassCastException.
   */
  private void storeProperties(Properties prop, BufferedWriter awriter) throws IOException {
    Enumeration e = prop.keys();
    String key, val;
    while (e.hasMoreElements()) {
      key = (String) e.nextElement();
      val = prop.getProperty(key);
      awriter.write(key + "=" + val+ "\n");
    }
  }
}
