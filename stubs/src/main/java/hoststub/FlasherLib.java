/*
 * Stand-in for the native library JFlasherLib (the firmware flasher of USB readouts behind
 * cz.renvelin.pixelman.jflasher.NativeFunctions). Its devices are the stand-in host's USB devices,
 * named by their "Name+SN" HW info text; one the host holds is opened only after closeMpxDevice
 * released it (found by the value of its "FuncsTable" HW info item). flashFirmware reads and checks
 * an Intel HEX file and reports progress and the result; sendText is answered as received data;
 * all messages go to the plugin's static callbackFunction(type, text).
 */
package hoststub;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.HwInfoItem;

public class FlasherLib
{
	/** Callback types: received data, message, error. */
	static final int RX = 0, MSG = 1, ERROR = 2;

	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	private static volatile Class<?> callbacks;
	private static volatile String opened;

	public static String[] getDevicesList()
	{
		keepCaller(WALKER.getCallerClass());
		return usbDevices().keySet().toArray(new String[0]);
	}

	public static int openDevice(String devicename)
	{
		keepCaller(WALKER.getCallerClass());
		Integer devID = usbDevices().get(devicename);
		if (devID == null)
		{
			callback(ERROR, "Device \"" + devicename + "\" not found.");
			return -1;
		}
		if (!HostDevices.device(devID).released)
		{
			callback(ERROR, "Device \"" + devicename + "\" is used by the USB Hw Library.");
			return -1;
		}
		opened = devicename;
		callback(MSG, "Device \"" + devicename + "\" opened.");
		return 0;
	}

	public static int closeDevice()
	{
		keepCaller(WALKER.getCallerClass());
		String name = opened;
		opened = null;
		if (name != null)
		{
			callback(MSG, "Device \"" + name + "\" closed.");
		}
		return 0;
	}

	/** Flashes a HEX file to the open device: 0 = done. */
	public static int flashFirmware(String filename)
	{
		keepCaller(WALKER.getCallerClass());
		String name = opened;
		if (name == null)
		{
			callback(ERROR, "No device is open.");
			return -1;
		}
		FlasherHex hex;
		try
		{
			hex = FlasherHex.read(filename);
		} catch (IOException ex)
		{
			callback(ERROR, new File(filename).getName() + " is no valid HEX file: " + ex.getMessage());
			return -1;
		}
		callback(MSG, "Flashing " + new File(filename).getName() + " (" + hex.dataBytes + " bytes)...");
		int written = 0;
		int reported = 0;
		// In this stub no byte reaches the device: the loop only adds up the record lengths for
		// the progress and "Verified" messages, while the real JFlasherLib writes the firmware to
		// the opened device.
		for (byte[] record : hex.data)
		{
			if (opened == null)
			{
				callback(ERROR, "Device closed while flashing.");
				return -1;
			}
			written += record.length;
			int percent = hex.dataBytes == 0 ? 100 : (int) (100L * written / hex.dataBytes);
			if (percent >= reported + 25)
			{
				reported = percent - percent % 25;
				callback(MSG, "Written " + reported + " %");
			}
		}
		callback(MSG, "Verified " + written + " bytes.");
		return 0;
	}

	/** Sends a command to the open device, which answers it back. */
	public static int sendText(String msgString)
	{
		keepCaller(WALKER.getCallerClass());
		if (opened == null)
		{
			callback(ERROR, "No device is open.");
			return -1;
		}
		callback(RX, msgString);
		return 0;
	}

	/** The answers arrive through the callback already. */
	public static int receiveData()
	{
		return 0;
	}

	/** Releases the host's device of that function table from the host's USB library: 0 = released. */
	public static int closeMpxDevice(long funcTable)
	{
		keepCaller(WALKER.getCallerClass());
		Integer devID = deviceOfFuncTable(funcTable);
		if (devID == null)
		{
			callback(ERROR, "No device with the function table " + funcTable + ".");
			return -1;
		}
		HostDevices.device(devID).released = true;
		return 0;
	}

	/** Gives the device back to the host's USB library. */
	public static int reopenMpxDevice(long funcTable)
	{
		keepCaller(WALKER.getCallerClass());
		Integer devID = deviceOfFuncTable(funcTable);
		if (devID == null)
		{
			return -1;
		}
		HostDevices.device(devID).released = false;
		return 0;
	}

	/** The host's USB devices by the text of their "Name+SN" item. */
	private static Map<String, Integer> usbDevices()
	{
		Map<String, Integer> out = new LinkedHashMap<String, Integer>();
		int[] id = new int[1];
		int[] count = new int[1];
		for (int rc = HostDevices.mpxCtrlGetFirstMpx(id, count); rc == 0; rc = HostDevices.mpxCtrlGetNextMpx(id))
		{
			DevInfo info = new DevInfo();
			String name = HostDevices.mpxCtrlGetDevInfo(id[0], info) == 0 && "USB".equals(info.ifaceName)
					? hwItem(id[0], "Name+SN") : null;
			if (name != null)
			{
				out.put(name, id[0]);
			}
		}
		return out;
	}

	private static Integer deviceOfFuncTable(long funcTable)
	{
		for (Integer devID : usbDevices().values())
		{
			String value = hwItem(devID, "FuncsTable");
			if (value != null && value.trim().equals(Long.toString(funcTable)))
			{
				return devID;
			}
		}
		return null;
	}

	/** The text of a HW info item, as the host's string conversion gives it; null if there is none. */
	private static String hwItem(int devID, String itemName)
	{
		int[] count = new int[1];
		HostDevices.mpxCtrlGetHwInfoCount(devID, count);
		for (int j = 0; j < count[0]; j++)
		{
			HwInfoItem item = new HwInfoItem();
			int[] size = new int[1];
			if (HostDevices.mpxCtrlGetHwInfoItem(devID, j, item, size) != 0 || !itemName.equals(item.name))
			{
				continue;
			}
			item.data = ByteBuffer.allocateDirect(size[0]);
			HostDevices.mpxCtrlGetHwInfoItem(devID, j, item, size);
			String[] text = new String[1];
			return SharedNative.getStringFromData(item.type, item.data, (int) item.count, text, false) == 0 ? text[0]
					: null;
		}
		return null;
	}

	private static void keepCaller(Class<?> c)
	{
		if (callbacks == null)
		{
			callbacks = c;
		}
	}

	private static void callback(int type, String text)
	{
		Class<?> c = callbacks;
		try
		{
			Method m = c == null ? null : c.getMethod("callbackFunction", int.class, String.class);
			if (m != null)
			{
				m.invoke(null, type, text);
			}
		} catch (ReflectiveOperationException ex)
		{
			ex.printStackTrace();
		}
	}
}
