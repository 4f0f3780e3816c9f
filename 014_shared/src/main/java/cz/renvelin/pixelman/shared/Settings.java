package cz.renvelin.pixelman.shared;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Wrapper for Java properties file. <br>
 * The settings can be read and stored during the lifecycle to it.
 */
public class Settings {
	/**
	 * Default file extension.
	 */
	public static final String DEFAULT_EXT = ".ini";
	/**
	 * Name of the directory with configuration files by default.
	 */
	public static final String CONFIG_DIR = "configs";

  public static final String RECT_X = "X";
  public static final String RECT_Y = "Y";
  public static final String RECT_WIDTH = "Width";
  public static final String RECT_HEIGHT = "Height";
  
	private IniProperties settings = new IniProperties();
	private String fileName;

	/**
	 * Creates the Settings object and loads contents of given file into it.
	 * 
	 * @param fileName
	 */
	public Settings(String fileName) {
		// Kept for saveToFile() without arguments.
		this.fileName = fileName;
		loadFromFile(fileName);
	}

	/**
	 * Loads the settings from a file.
	 * 
	 * @param fileName
	 *            A property file name
	 */
	public synchronized void loadFromFile(String fileName) {
		try {
			// Load settings from file
			File file = new File(fileName);
			if (!file.exists()) {
				return;
			}
			try (FileInputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		} catch (Exception x) {

		}
	}

	/**
	 * Store given settings into the file.
	 * 
	 * @param fileName
	 *            A property file name
	 */
	public synchronized void saveToFile(String fileName) {
		try {

			File file = new File(fileName);
			try (FileOutputStream out = new FileOutputStream(file)) {
				settings.store(out);
			}

		} catch (Exception x) {
		}
	}

	/**
	 * Stored current settings into the file.
	 * 
	 */
	public synchronized void saveToFile() {
		saveToFile(fileName);
	}

	public synchronized String getFileName() {
		return fileName;
	}

	/**
	 * Gets a String value from the settings.
	 * <p>
	 * Returns the default value if the value does not exists.
	 * 
	 * @param valueName
	 *            Name of the field.
	 * @param defaultValue
	 *            Returned if the string does not exists.
	 * @return Know value or default value
	 */
	public synchronized String getStringValue(String sectionName, String valueName,
			String defaultValue) {
		String ret = settings.getProperty(sectionName, valueName);
		return (ret == null) ? defaultValue : ret;
	}

	/**
	 * Gets an integer value from the settings.
	 * <p>
	 * Returns the default value if the value does not exists.
	 * 
	 * @param valueName
	 *            Name of the field.
	 * @param defaultValue
	 *            Returned if the string does not exists.
	 * @return Know value or default value
	 */
	public synchronized int getIntegerValue(String sectionName, String valueName,
			int defaultValue) {
		// A missing or non-numeric value falls back to the default.
		try {
			return Integer.valueOf(settings.getProperty(sectionName, valueName))
					.intValue();
		} catch (Exception x) {
			return defaultValue;
		}
	}

	/**
   * Gets a long value from the settings.
   * <p>
   * Returns the default value if the value does not exists.
   * 
   * @param valueName
   *            Name of the field.
   * @param defaultValue
   *            Returned if the string does not exists.
   * @return Know value or default value
   */
  public synchronized long getLongValue(String sectionName, String valueName,
      long defaultValue) {
    try {
      return Long.valueOf(settings.getProperty(sectionName, valueName))
          .longValue();
    } catch (Exception x) {
      return defaultValue;
    }
  }

  /**
	 * Gets a date value from the settings.
	 * <p>
	 * Returns the current date if the value does not exists.
	 * 
	 * @param valueName
	 *            Name of the field.
	 * @return Value as Date
	 */
	public synchronized Date getDateValue(String sectionName, String valueName) {
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		try {
			return dateFormat.parse(settings.getProperty(sectionName, valueName));
		} catch (Exception x) {
			return new Date();
		}
	}

	/**
	 * Puts the date into the settings
	 * 
	 * @param valueName
	 *            Name of the field
	 * @param value
	 *            Value to be stored.
	 */
	public synchronized void putDateValue(String sectionName, String valueName, Date value) {
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String datetime = dateFormat.format(value);

		settings.setProperty(sectionName, valueName, datetime);
	}

	/**
	 * Puts the String value into the settings.
	 * 
	 * @param valueName
	 *            Name of the field.
	 * @param value
	 *            Value to be put into.
	 */
	public synchronized void putStringValue(String sectionName, String valueName, String value) {
		// Null is stored as an empty string because Properties does not accept null values.
		if (null == value) {
			value = "";
		}
		settings.setProperty(sectionName, valueName, value);
	}

	/**
	 * Puts the integer value into the settings.
	 * 
	 * @param valueName
	 *            Name of the field.
	 * @param value
	 *            Value to be put into.
	 */
	public synchronized void putIntegerValue(String sectionName, String valueName, int value) {
		settings.setProperty(sectionName, valueName, String.valueOf(value));
	}

	/**
   * Puts the long value into the settings.
   * 
   * @param valueName
   *            Name of the field.
   * @param value
   *            Value to be put into.
   */
  public synchronized void putLongValue(String sectionName, String valueName, long value) {
    settings.setProperty(sectionName, valueName, String.valueOf(value));
  }

  /**
	 * Puts the double value into the settings.
	 * 
	 * @param valueName
	 *            Name of the field.
	 * @param value
	 *            Value to be put into.
	 */
	public synchronized void putDoubleValue(String sectionName, String valueName,
			double value) {
		settings.setProperty(sectionName, valueName, String.valueOf(value));
	}

	/**
	 * Gets a double value from the settings.
	 * <p>
	 * Returns the default value if the value does not exists.
	 * 
	 * @param valueName
	 *            Name of the field.
	 * @param defaultValue
	 *            Returned if the string does not exists.
	 * @return Know value or default value
	 */
	public synchronized double getDoubleValue(String sectionName, String valueName,
			double defaultValue) {
		String value = settings.getProperty(sectionName, valueName);
		if (null == value) {
			return defaultValue;
		}

		try {
			return Double.parseDouble(value);
		} catch (Exception x) {
			return defaultValue;
		}
	}

	/**
	 * Puts the rectangle into the settings. It will be stored into multiple values:
	 * valuePrefixName named as "valuePrefixNameX", "valuePrefixNameY", etc.
	 *
	 * @param valuePrefixName
	 *            Name of the rectangle.
	 * @param rect
	 */
	public synchronized void putRectangleValue(String sectionName, String valuePrefixName,
			Rectangle rect) {
		putIntegerValue(sectionName, valuePrefixName + RECT_X, rect.x);
		putIntegerValue(sectionName, valuePrefixName + RECT_Y, rect.y);
		putIntegerValue(sectionName, valuePrefixName + RECT_WIDTH, rect.width);
		putIntegerValue(sectionName, valuePrefixName + RECT_HEIGHT, rect.height);
		
	}

	/**
	 * Returns the rectangle from the settings
	 *
	 * @param valuePrefixName
	 *            Name of the rectangle.
	 * @param defaultRect
	 *            Returned if the rect does not exists.
	 * @return Know value or default value
	 */
	public synchronized Rectangle getRectangleValue(String sectionName, String valuePrefixName,
			Rectangle defaultRect) {
		Rectangle result = new Rectangle();

		int x = Integer.MIN_VALUE;
		int y = Integer.MIN_VALUE;
		int width = Integer.MIN_VALUE;
		int height = Integer.MIN_VALUE;

		result.x = getIntegerValue(sectionName, valuePrefixName + RECT_X, x);
    result.y = getIntegerValue(sectionName, valuePrefixName + RECT_Y, y);
    result.width = getIntegerValue(sectionName, valuePrefixName + RECT_WIDTH, width);
    result.height = getIntegerValue(sectionName, valuePrefixName + RECT_HEIGHT, height);

		if (result.x == x) {
			return defaultRect;
		}
		return result;
	}

	/**
	 * Puts the boolean value to the settings.
	 * 
	 * @param valueName
	 *            Name of the field.
	 * @param value
	 *            Value to be put into.
	 */
	public synchronized void putBooleanValue(String sectionName, String valueName, boolean value) {
		putStringValue(sectionName, valueName, value ? TRUE : FALSE);
	}

	/**
	 * Returns the boolean value from the settings.
	 * 
	 * @param valueName
	 *            Name of the value.
	 * @param defaultValue
	 *            Returned if the value was not found.
	 */
	public synchronized boolean getBooleanValue(String sectionName, String valueName,
			boolean defaultValue) {
		// "-" is neither TRUE nor FALSE, so a missing value falls back to the default; matching is
		// case-sensitive.
		String result = getStringValue(sectionName, valueName, "-");

		if (result.equals(TRUE) || result.equals(FALSE)) {
			return result.equals(TRUE);
		} else {
			return defaultValue;
		}
	}

	 /**
	  * Returns the live object, so changes affect what is stored, without this object's locking.
	  */
	 public Properties getGlobalSettings() {
	    return settings.getGlobalProperties();
	  }
	 
	 public Properties getSettingsForSection(String sectionName) {
	   return settings.getPropertiesForSection(sectionName);
	 }
	 
	 /**
	  * Empties the section but keeps it, so store still writes its header.
	  */
	 public void clearSection(String sectionName) {
	   settings.clearSection(sectionName);
	 }

  public static final String FALSE = "FALSE";
	public static final String TRUE = "TRUE";
}
