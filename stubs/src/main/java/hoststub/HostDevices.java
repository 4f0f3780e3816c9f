/*
 * Stand-in for the detector devices of the native host core behind JavaWrapper's device natives
 * (mpxCtrl*, the Medipix3 acquisition parameters, the service frames): the devices of the
 * stand-in settings file (devices.ini) with their DACs, pixel configuration, HW info items,
 * acquisition settings, layout, chip attributes, lock, files and acquisitions.
 */
package hoststub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cz.renvelin.jplugininterface.structs.ByteBufferRef;
import cz.renvelin.jplugininterface.structs.DataTypes;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.HwInfoItem;
import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.Mpx3AcqParameters;
import cz.renvelin.jplugininterface.structs.StringArrayRef;

public class HostDevices
{
	private static List<Device> devices;

	/** The devices, read from the settings at the first call (with their default configs, if saved). */
	static synchronized List<Device> devices()
	{
		if (devices == null)
		{
			devices = new ArrayList<Device>();
			for (Device d : DeviceFiles.readSettings())
			{
				d.id = devices.size();
				devices.add(d);
				loadDefaults(d);
			}
		}
		return devices;
	}

	static Device device(int id)
	{
		List<Device> list = devices();
		synchronized (HostDevices.class)
		{
			return id >= 0 && id < list.size() ? list.get(id) : null;
		}
	}

	/** Fires a callback event; a failing callback does not stop the device. */
	static void fire(String event, long param)
	{
		try
		{
			HostCore.fireCallback(event, param);
		} catch (RuntimeException ex)
		{
			ex.printStackTrace();
		}
	}

	/** Queues an info message of the device and fires "InfoMsg". */
	static void message(Device d, int type, String text)
	{
		d.infoMsg(type, text);
		fire("InfoMsg", d.id);
	}

	static void closeFrame(int frameID)
	{
		HostFrames.closeFrame(frameID, null);
	}

	/** The first n bytes of a buffer (fewer if it is smaller), whatever its position. */
	static byte[] read(Buffer b, long n)
	{
		if (b instanceof ByteBuffer)
		{
			ByteBuffer d = ((ByteBuffer) b).duplicate();
			d.clear();
			byte[] a = new byte[(int) Math.max(0, Math.min(n, d.capacity()))];
			d.get(a);
			return a;
		}
		byte[] all = Handles.bytesOf(b);
		return Arrays.copyOf(all, (int) Math.max(0, Math.min(n, all.length)));
	}

	/** Writes the first n bytes of src at the start of a buffer (fewer if it is smaller). */
	static void write(Buffer b, byte[] src, long n)
	{
		if (b instanceof ByteBuffer)
		{
			ByteBuffer d = ((ByteBuffer) b).duplicate();
			d.clear();
			d.put(src, 0, (int) Math.max(0, Math.min(Math.min(n, src.length), d.capacity())));
			return;
		}
		Handles.putBytes(b, src, (int) Math.max(0, Math.min(n, src.length)));
	}

	static boolean noDevice(int devID)
	{
		return device(devID) == null;
	}

	// ---- device list ----

	public static int mpxCtrlGetFirstMpx(int[] devID, int[] count)
	{
		List<Device> list = devices();
		if (count != null)
		{
			count[0] = list.size();
		}
		if (list.isEmpty() || devID == null)
		{
			return -1;
		}
		devID[0] = list.get(0).id;
		return 0;
	}

	public static int mpxCtrlGetNextMpx(int[] devID)
	{
		if (devID == null || device(devID[0] + 1) == null)
		{
			return -1;
		}
		devID[0] = devID[0] + 1;
		return 0;
	}

	/** Reads the settings again; devices of new chipboard IDs are added and announced (MpxDevNew). */
	public static int mpxCtrlFindNewMpxs()
	{
		List<Device> added = new ArrayList<Device>();
		for (Device d : DeviceFiles.readSettings())
		{
			synchronized (HostDevices.class)
			{
				boolean known = false;
				for (Device k : devices())
				{
					known |= k.info.chipboardID.equals(d.info.chipboardID);
				}
				if (!known)
				{
					d.id = devices.size();
					devices.add(d);
					added.add(d);
				}
			}
		}
		for (Device d : added)
		{
			loadDefaults(d);
			fire("MpxDevNew", d.id);
		}
		return 0;
	}

	public static int mpxCtrlReconnectMpx(int devID)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		fire("MpxDevChanged", devID);
		return 0;
	}

	public static int mpxCtrlReviveMpxDevice(int devID)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		message(d, 0, "Device " + d.displayName() + " restarted.");
		fire("MpxDevChanged", devID);
		return 0;
	}

	public static int mpxCtrlGetDevInfo(int devID, DevInfo info)
	{
		Device d = device(devID);
		if (d == null || info == null)
		{
			return -1;
		}
		try
		{
			synchronized (d)
			{
				for (Field f : DevInfo.class.getFields())
				{
					f.set(info, f.get(d.info));
				}
			}
		} catch (IllegalAccessException ex)
		{
			return -1;
		}
		return 0;
	}

	public static int mpxCtrlGetMedipixInfo(int devID, int[] chipCount, int[] chipRows, String[] chipboardID,
			String[] boardName)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		if (chipCount != null) chipCount[0] = d.chips();
		if (chipRows != null) chipRows[0] = d.layoutH;
		if (chipboardID != null) chipboardID[0] = d.info.chipboardID;
		if (boardName != null) boardName[0] = d.info.ifaceName;
		return 0;
	}

	public static int mpxCtrlSetCustomName(int devID, String name)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		d.customName = name == null ? "" : name;
		return 0;
	}

	public static int mpxCtrlGetCustomName(int devID, String[] name)
	{
		Device d = device(devID);
		if (d == null || name == null)
		{
			return -1;
		}
		name[0] = d.customName;
		return 0;
	}

	public static int mpxCtrlGetInfoMsg(int devID, int[] msgType, String[] msg)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		Object[] m;
		synchronized (d.infoMsgs)
		{
			m = d.infoMsgs.poll();
		}
		if (m == null)
		{
			return -1;
		}
		if (msgType != null) msgType[0] = (Integer) m[0];
		if (msg != null) msg[0] = (String) m[1];
		return 0;
	}

	// ---- lock ----

	/** Locks the device for the calling thread (again, if it holds it), waiting up to timeout microseconds. */
	public static int mpxCtrlTryLockDevice(int devID, boolean[] locked, long timeout)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		Thread me = Thread.currentThread();
		long deadline = System.currentTimeMillis() + Math.min(Math.max(0, timeout) / 1000, 60000);
		boolean ok;
		synchronized (d)
		{
			while (d.lockOwner != null && d.lockOwner != me && System.currentTimeMillis() < deadline)
			{
				try
				{
					d.wait(Math.max(1, deadline - System.currentTimeMillis()));
				} catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
			ok = d.lockOwner == null || d.lockOwner == me;
			if (ok)
			{
				d.lockOwner = me;
				d.lockCount++;
			}
		}
		if (locked != null)
		{
			locked[0] = ok;
		}
		return 0;
	}

	public static int mpxCtrlReleaseDevice(int devID)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		synchronized (d)
		{
			if (d.lockOwner != Thread.currentThread())
			{
				return -1;
			}
			if (--d.lockCount <= 0)
			{
				d.lockCount = 0;
				d.lockOwner = null;
			}
			d.notifyAll();
		}
		return 0;
	}

	/** The ID of the thread holding the lock, 0 if none. */
	public static int mpxCtrlGetLockOwnerID(int devID, long[] ownerID)
	{
		Device d = device(devID);
		if (d == null || ownerID == null)
		{
			return -1;
		}
		synchronized (d)
		{
			ownerID[0] = d.lockOwner == null ? 0 : d.lockOwner.getId();
		}
		return 0;
	}

	// ---- HW info items ----

	public static int mpxCtrlGetHwInfoCount(int devID, int[] count)
	{
		Device d = device(devID);
		if (d == null || count == null)
		{
			return -1;
		}
		count[0] = d.hwItems.size();
		return 0;
	}

	/** Fills the item's description and size[0] (bytes); with item.data set, copies the value into it. */
	public static int mpxCtrlGetHwInfoItem(int devID, int index, HwInfoItem item, int[] size)
	{
		Device d = device(devID);
		Device.HwItem it = d == null ? null : d.hwItem(index);
		if (it == null || item == null)
		{
			return -1;
		}
		synchronized (d)
		{
			item.name = it.name;
			item.descr = it.descr;
			item.type = it.type;
			item.count = it.count;
			item.flags = it.flags;
			if (size != null)
			{
				size[0] = it.data.length;
			}
			if (item.data != null)
			{
				write(item.data, it.data, it.data.length);
			}
		}
		return 0;
	}

	public static int mpxCtrlSetHwInfoItem(int devID, int index, Buffer data, int size)
	{
		Device d = device(devID);
		Device.HwItem it = d == null ? null : d.hwItem(index);
		if (it == null || data == null)
		{
			return -1;
		}
		if ((it.flags & 2) == 0)
		{
			return -2;
		}
		byte[] v = read(data, Math.min(size, it.data.length));
		synchronized (d)
		{
			Arrays.fill(it.data, (byte) 0);
			System.arraycopy(v, 0, it.data, 0, v.length);
		}
		return 0;
	}

	// ---- DACs ----

	public static int mpxCtrlGetDACsNames(int devID, StringArrayRef names, IntArrayRef precisions, int[] count)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		if (names != null) names.array = d.dacNames.clone();
		if (precisions != null) precisions.array = d.dacBits.clone();
		if (count != null) count[0] = d.dacCount();
		return 0;
	}

	/** DAC values: size values of all chips (chip -1, chip after chip) or of one chip. */
	public static int mpxCtrlGetDACs(int devID, short[] values, int size, int chip)
	{
		Device d = device(devID);
		if (d == null || values == null || chip < -1 || chip >= d.chips())
		{
			return -1;
		}
		int from = chip < 0 ? 0 : chip * d.dacCount();
		int n = Math.min(Math.min(size, values.length), chip < 0 ? d.dacs.length : d.dacCount());
		synchronized (d)
		{
			System.arraycopy(d.dacs, from, values, 0, Math.max(0, n));
		}
		return 0;
	}

	public static int mpxCtrlSetDACs(int devID, short[] values, int size, int chip)
	{
		Device d = device(devID);
		if (d == null || values == null || chip < -1 || chip >= d.chips())
		{
			return -1;
		}
		int from = chip < 0 ? 0 : chip * d.dacCount();
		int n = Math.min(Math.min(size, values.length), chip < 0 ? d.dacs.length : d.dacCount());
		synchronized (d)
		{
			for (int i = 0; i < n; i++)
			{
				d.dacs[from + i] = d.clampDac(from + i, values[i] & 0xffff);
			}
		}
		fire("DACs set", devID);
		return 0;
	}

	public static int mpxCtrlSetDACsDefault(int devID)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		synchronized (d)
		{
			d.dacs = d.dacDefaults.clone();
		}
		fire("DACs set", devID);
		return 0;
	}

	/** Sensed DAC values in volts, laid out as in mpxCtrlGetDACs. */
	public static int mpxCtrlGetDACsAnalog(int devID, double[] values, int size, int chip)
	{
		Device d = device(devID);
		if (d == null || values == null || chip < -1 || chip >= d.chips())
		{
			return -1;
		}
		int n = d.dacCount();
		int count = Math.min(Math.min(size, values.length), chip < 0 ? d.dacs.length : n);
		synchronized (d)
		{
			for (int i = 0; i < count; i++)
			{
				values[i] = chip < 0 ? d.analog(i / n, i % n) : d.analog(chip, i);
			}
		}
		return 0;
	}

	/** One DAC sensed on each chip (chip -1: values[k] for chip k) or on one chip (values[0]). */
	public static int mpxCtrlGetSingleDACAnalog(int devID, double[] values, int size, int dac, int chip, int samples)
	{
		Device d = device(devID);
		if (d == null || values == null || dac < 0 || dac >= d.dacCount() || chip < -1 || chip >= d.chips())
		{
			return -1;
		}
		synchronized (d)
		{
			if (chip >= 0)
			{
				values[0] = d.analog(chip, dac);
			}
			for (int k = 0; chip < 0 && k < Math.min(Math.min(size, values.length), d.chips()); k++)
			{
				values[k] = d.analog(k, dac);
				// with samples > 1 the averages of the chips follow (the same here: no noise in the model)
				if (samples > 1 && d.chips() + k < Math.min(size, values.length))
				{
					values[d.chips() + k] = values[k];
				}
			}
		}
		return 0;
	}

	public static int mpxCtrlRefreshDACs(int devID)
	{
		return noDevice(devID) ? -1 : 0;
	}

	public static int mpxCtrlSetExtDAC(int devID, int index, double value)
	{
		Device d = device(devID);
		if (d == null || index < -1) // -1: no DAC on the external output
		{
			return -1;
		}
		synchronized (d)
		{
			d.extDacIndex = index;
			d.extDacValue = value;
		}
		fire("ExtDACSet", devID);
		return 0;
	}

	public static int mpxCtrlGetExtDAC(int devID, int[] index, double[] value)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		synchronized (d)
		{
			if (index != null) index[0] = d.extDacIndex;
			if (value != null) value[0] = d.extDacValue;
		}
		return 0;
	}

	// ---- pixel configuration ----

	/** Updates the service frames and fires "PixCfg" after a change of the pixel configuration. */
	static void pixCfgChanged(Device d)
	{
		for (int code = 1; code < d.serviceFrames.length; code++)
		{
			if (d.serviceFrames[code] != 0)
			{
				fillServiceFrame(d, code);
				HostFrames.dataChanged(d.serviceFrames[code]);
			}
		}
		fire("PixCfg", d.id);
	}

	/** Pixel configuration bytes (size bytes) of all chips (chip -1, chip after chip) or of one chip. */
	public static int mpxCtrlGetPixelsCfg(int devID, Buffer cfg, int size, int chip)
	{
		Device d = device(devID);
		if (d == null || cfg == null || chip < -1 || chip >= d.chips())
		{
			return -1;
		}
		int chipBytes = Device.CHIP_PIXELS * d.itemSize;
		byte[] part;
		synchronized (d)
		{
			part = chip < 0 ? d.pixCfg.clone() : Arrays.copyOfRange(d.pixCfg, chip * chipBytes, (chip + 1) * chipBytes);
		}
		write(cfg, part, size);
		return 0;
	}

	public static int mpxCtrlSetPixelsCfg(int devID, Buffer cfg, int size, int chip)
	{
		Device d = device(devID);
		if (d == null || cfg == null || chip < -1 || chip >= d.chips())
		{
			return -1;
		}
		int chipBytes = Device.CHIP_PIXELS * d.itemSize;
		byte[] v = read(cfg, Math.min(size, chip < 0 ? d.pixCfg.length : chipBytes));
		synchronized (d)
		{
			System.arraycopy(v, 0, d.pixCfg, chip < 0 ? 0 : chip * chipBytes, v.length);
		}
		pixCfgChanged(d);
		return 0;
	}

	public static int mpxCtrlResetPixelsCfg(int devID, int chip)
	{
		Device d = device(devID);
		if (d == null || chip < -1 || chip >= d.chips())
		{
			return -1;
		}
		synchronized (d)
		{
			d.resetPixCfg(chip);
		}
		pixCfgChanged(d);
		return 0;
	}

	/** The configuration bytes in the order of the super-matrix pixels. */
	static byte[] toSuperMatrix(Device d, byte[] cfg)
	{
		byte[] out = new byte[cfg.length];
		for (int s = 0; s < d.smToCfg.length; s++)
		{
			System.arraycopy(cfg, d.smToCfg[s] * d.itemSize, out, s * d.itemSize, d.itemSize);
		}
		return out;
	}

	static byte[] fromSuperMatrix(Device d, byte[] sm, byte[] into)
	{
		for (int s = 0; s < d.smToCfg.length && (s + 1) * d.itemSize <= sm.length; s++)
		{
			System.arraycopy(sm, s * d.itemSize, into, d.smToCfg[s] * d.itemSize, d.itemSize);
		}
		return into;
	}

	public static int mpxCtrlGetSuperMatrixPixCfg(int devID, Buffer cfg, int size)
	{
		Device d = device(devID);
		if (d == null || cfg == null)
		{
			return -1;
		}
		byte[] sm;
		synchronized (d)
		{
			sm = toSuperMatrix(d, d.pixCfg);
		}
		write(cfg, sm, size);
		return 0;
	}

	public static int mpxCtrlSetSuperMatrixPixCfg(int devID, Buffer cfg, int size)
	{
		Device d = device(devID);
		if (d == null || cfg == null)
		{
			return -1;
		}
		byte[] sm = read(cfg, Math.min(size, d.pixCfg.length));
		synchronized (d)
		{
			fromSuperMatrix(d, sm, d.pixCfg);
		}
		pixCfgChanged(d);
		return 0;
	}

	/** Chip-after-chip configuration (src) to the super matrix (dst). */
	public static int mpxCtrlConvToSuperMatrix(int devID, byte[] src, Buffer dst, long size, int type)
	{
		Device d = device(devID);
		if (d == null || src == null || dst == null || src.length < d.pixCfg.length)
		{
			return -1;
		}
		write(dst, toSuperMatrix(d, Arrays.copyOf(src, d.pixCfg.length)), size);
		return 0;
	}

	/** Super-matrix configuration (src) to chip after chip (dst). */
	public static int mpxCtrlConvFromSuperMatrix(int devID, byte[] dst, Buffer src, long size, int type)
	{
		Device d = device(devID);
		if (d == null || src == null || dst == null || dst.length < d.pixCfg.length)
		{
			return -1;
		}
		fromSuperMatrix(d, read(src, Math.min(size, d.pixCfg.length)), dst);
		return 0;
	}

	public static int mpxCtrlRefreshPixelsCfg(int devID)
	{
		return noDevice(devID) ? -1 : 0;
	}

	static String defaultFile(Device d, String ext)
	{
		String[] path = new String[1];
		HostCore.getCfgsPath(path);
		String dir = path[0];
		if (dir == null || dir.isEmpty())
		{
			dir = System.getProperty("java.io.tmpdir");
		}
		return new File(dir, d.info.chipboardID + ext).getPath();
	}

	/** Loads the config and pixel configuration saved as default, where there are such files. */
	static void loadDefaults(Device d)
	{
		String cfg = defaultFile(d, ".mcf");
		String pix = defaultFile(d, ".bpc");
		if (new File(cfg).isFile() && DeviceFiles.loadConfig(d, cfg, null) == 0)
		{
			d.cfgFile = cfg;
		}
		if (new File(pix).isFile() && DeviceFiles.loadPixCfg(d, pix, false) >= 0)
		{
			d.pixCfgFile = pix;
		}
	}

	public static int mpxCtrlLoadPixelsCfg(int devID, String fileName, boolean withDacs)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		String file = fileName != null ? fileName : d.pixCfgFile != null ? d.pixCfgFile : defaultFile(d, ".bpc");
		int rc = DeviceFiles.loadPixCfg(d, file, withDacs);
		if (rc < 0)
		{
			message(d, 2, "Cannot load the pixel configuration " + file);
			return -1;
		}
		d.pixCfgFile = file;
		pixCfgChanged(d);
		if (rc == 1)
		{
			fire("DACs set", devID);
		}
		return 0;
	}

	public static int mpxCtrlSavePixelsCfg(int devID, String fileName, boolean withDacs)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		String file = fileName != null ? fileName : d.pixCfgFile != null ? d.pixCfgFile : defaultFile(d, ".bpc");
		if (DeviceFiles.savePixCfg(d, file, withDacs) != 0)
		{
			message(d, 2, "Cannot save the pixel configuration " + file);
			return -1;
		}
		d.pixCfgFile = file;
		return 0;
	}

	/** Loads one field (1 mask, 2 test, 3 THL adj., 4 THH adj., 5 mode, 6 gain) from an ASCII matrix. */
	public static int mpxCtrlLoadPixelsCfgAscii(int devID, String fileName, int plane, boolean withDacs)
	{
		Device d = device(devID);
		if (d == null || fileName == null || DeviceFiles.loadPlane(d, fileName, plane) != 0)
		{
			return -1;
		}
		pixCfgChanged(d);
		return 0;
	}

	public static int mpxCtrlSavePixelsCfgAscii(int devID, String fileName, int plane, boolean withDacs)
	{
		Device d = device(devID);
		if (d == null || fileName == null)
		{
			return -1;
		}
		return DeviceFiles.savePlane(d, fileName, plane);
	}

	// ---- service frames ----

	static void fillServiceFrame(Device d, int code)
	{
		int id = d.serviceFrames[code];
		double[] data = HostFrames.frameData(id);
		if (data != null && data.length != d.smToCfg.length)
		{
			HostFrames.setFrameSize(id, d.smWidth(), d.smHeight());
			data = HostFrames.frameData(id);
		}
		if (data == null)
		{
			return;
		}
		synchronized (d)
		{
			for (int s = 0; s < data.length && s < d.smToCfg.length; s++)
			{
				data[s] = Math.max(0, d.field(d.smToCfg[s], code - 1));
			}
		}
	}

	/** Names of the service frames by code. */
	private static final String[] SERVICE_FRAMES = {"", "Mask bits", "Test bits", "THL adj. bits", "THH adj. bits",
			"Mode bits", "Gain bits"};

	/** A frame (16-bit, super matrix) of one field of the pixel configuration, kept up to date. */
	public static int getServiceFrame(int devID, long code, int[] frameID)
	{
		Device d = device(devID);
		if (d == null || code < 1 || code >= d.serviceFrames.length || frameID == null)
		{
			return -1;
		}
		int c = (int) code;
		if (d.serviceFrames[c] == 0)
		{
			int id = HostFrames.newFrame(d.smWidth(), d.smHeight(), DataTypes.TYPE_U16, "mpxctrl", -1,
					SERVICE_FRAMES[c], d.frameGroup());
			d.serviceFrames[c] = id;
			fillServiceFrame(d, c);
		}
		frameID[0] = d.serviceFrames[c];
		return 0;
	}

	// ---- config ----

	public static int mpxCtrlSaveMpxCfg(int devID, String fileName, String section)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		String file = fileName != null ? fileName : d.cfgFile != null ? d.cfgFile : defaultFile(d, ".mcf");
		if (DeviceFiles.saveConfig(d, file, section) != 0)
		{
			message(d, 2, "Cannot save the config " + file);
			return -1;
		}
		d.cfgFile = file;
		return 0;
	}

	public static int mpxCtrlLoadMpxCfg(int devID, String fileName, String section)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		String file = fileName != null ? fileName : d.cfgFile != null ? d.cfgFile : defaultFile(d, ".mcf");
		if (DeviceFiles.loadConfig(d, file, section) != 0)
		{
			message(d, 2, "Cannot load the config " + file);
			return -1;
		}
		d.cfgFile = file;
		fire("DACs set", devID);
		return 0;
	}

	/** Saves the config and the pixel configuration as the ones loaded at start. */
	public static int mpxCtrlSaveMpxCfgAsDefault(int devID)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		int rc = DeviceFiles.saveConfig(d, defaultFile(d, ".mcf"), null);
		return rc != 0 ? rc : DeviceFiles.savePixCfg(d, defaultFile(d, ".bpc"), false);
	}

	// ---- acquisition settings ----

	public static int mpxCtrlSetDevSpecAcqPars(int devID, Buffer pars, long size)
	{
		Device d = device(devID);
		if (d == null || pars == null)
		{
			return -1;
		}
		d.devSpecPars = read(pars, size);
		return 0;
	}

	public static int mpxCtrlGetDevSpecAcqPars(int devID, Buffer pars, long size)
	{
		Device d = device(devID);
		if (d == null || pars == null)
		{
			return -1;
		}
		write(pars, d.devSpecPars, size);
		return 0;
	}

	public static int mpxCtrlSetPolarity(int devID, boolean positive)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		d.positivePolarity = positive;
		return 0;
	}

	public static int mpxCtrlGetPolarity(int devID, boolean[] positive)
	{
		Device d = device(devID);
		if (d == null || positive == null)
		{
			return -1;
		}
		positive[0] = d.positivePolarity;
		return 0;
	}

	public static int mpxCtrlSetAcqMode(int devID, int mode)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		d.acqMode = mode;
		return 0;
	}

	public static int mpxCtrlGetAcqMode(int devID, int[] mode)
	{
		Device d = device(devID);
		if (d == null || mode == null)
		{
			return -1;
		}
		mode[0] = d.acqMode;
		return 0;
	}

	/** 0 HW timer, 1 PC timer, 2 automatic. */
	public static int mpxCtrlSetHwTimer(int devID, int timer)
	{
		Device d = device(devID);
		if (d == null || timer < 0 || timer > 2)
		{
			return -1;
		}
		d.hwTimer = timer;
		return 0;
	}

	public static int mpxCtrlGetHwTimer(int devID, int[] timer)
	{
		Device d = device(devID);
		if (d == null || timer == null)
		{
			return -1;
		}
		timer[0] = d.hwTimer;
		return 0;
	}

	public static int mpxCtrlSetSuppressMasked(int devID, boolean suppress)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		d.suppressMasked = suppress;
		return 0;
	}

	public static int mpxCtrlGetSuppressMasked(int devID, boolean[] suppress)
	{
		Device d = device(devID);
		if (d == null || suppress == null)
		{
			return -1;
		}
		suppress[0] = d.suppressMasked;
		return 0;
	}

	/** With false, acquired frames hold the chips side by side (attribute ChipByChip). */
	public static int mpxCtrlSetAutoConvToSM(int devID, boolean conv)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		d.autoConvToSM = conv;
		return 0;
	}

	public static int mpxCtrlGetAutoConvToSM(int devID, boolean[] conv)
	{
		Device d = device(devID);
		if (d == null || conv == null)
		{
			return -1;
		}
		conv[0] = d.autoConvToSM;
		return 0;
	}

	public static int setMpx3AcqPars(int devID, Mpx3AcqParameters p)
	{
		Device d = device(devID);
		if (d == null || p == null || d.info.mpxType < 4)
		{
			return -1;
		}
		if (p.opMode < 0 || p.opMode > 11 || p.columnBlock < 0 || p.columnBlock > 14 || p.rowBlock < 0
				|| p.rowBlock > 8 || p.counterDepth < 0 || p.counterDepth > 3 || p.counterSel < 0 || p.counterSel > 2)
		{
			return -1;
		}
		synchronized (d)
		{
			int[] v = {p.opMode, p.columnBlock, p.rowBlock, p.counterDepth, p.counterSel};
			System.arraycopy(v, 0, d.mpx3Pars, 0, v.length);
			d.mpx3Times[0] = p.secondCounterStartDelay;
			d.mpx3Times[1] = p.secondCounterTime;
		}
		return 0;
	}

	public static int getMpx3AcqPars(int devID, Mpx3AcqParameters p)
	{
		Device d = device(devID);
		if (d == null || p == null || d.info.mpxType < 4)
		{
			return -1;
		}
		synchronized (d)
		{
			p.opMode = d.mpx3Pars[0];
			p.columnBlock = d.mpx3Pars[1];
			p.rowBlock = d.mpx3Pars[2];
			p.counterDepth = d.mpx3Pars[3];
			p.counterSel = d.mpx3Pars[4];
			p.secondCounterStartDelay = d.mpx3Times[0];
			p.secondCounterTime = d.mpx3Times[1];
		}
		return 0;
	}

	// ---- matrix layout ----

	public static int mpxCtrlGetMatrixLayout(int devID, int[] width, int[] height, int[] chips, int[] angles,
			boolean[] subFrames)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		synchronized (d)
		{
			if (width != null) width[0] = d.layoutW;
			if (height != null) height[0] = d.layoutH;
			if (chips != null) System.arraycopy(d.layoutChips, 0, chips, 0, Math.min(chips.length, d.layoutChips.length));
			if (angles != null) System.arraycopy(d.layoutAngles, 0, angles, 0, Math.min(angles.length, d.layoutAngles.length));
			if (subFrames != null) subFrames[0] = d.layoutSubFrames;
		}
		return 0;
	}

	/** Chip number and quarter turns per position (row-major, row 0 at the bottom); w * h = chips. */
	public static int mpxCtrlSetMatrixLayout(int devID, int width, int height, int[] chips, int[] angles,
			boolean subFrames)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		boolean ok;
		synchronized (d)
		{
			ok = !d.running && d.setLayout(width, height, chips, angles, subFrames);
		}
		if (!ok)
		{
			return -1;
		}
		for (int code = 1; code < d.serviceFrames.length; code++)
		{
			if (d.serviceFrames[code] != 0)
			{
				fillServiceFrame(d, code);
				HostFrames.dataChanged(d.serviceFrames[code]);
			}
		}
		return 0;
	}

	// ---- chips ----

	public static int mpxCtrlGetChipID(int devID, int chip, String[] chipID)
	{
		Device d = device(devID);
		if (d == null || chip < 0 || chip >= d.chips() || chipID == null)
		{
			return -1;
		}
		chipID[0] = d.chipIDs[chip];
		return 0;
	}

	/** Adds an attribute of count values of a type to a chip (-1 the chipboard). */
	public static int mpxCtrlAddChipAttrib(int devID, int chip, String name, String desc, int type, Buffer data,
			long count)
	{
		Device d = device(devID);
		if (d == null || data == null || DeviceFiles.typeSize(type) == 0)
		{
			return -1;
		}
		byte[] v = Arrays.copyOf(read(data, count * DeviceFiles.typeSize(type)), (int) (count * DeviceFiles.typeSize(type)));
		synchronized (d)
		{
			return d.addChipAttrib(chip, name, desc, type, v) ? 0 : -1;
		}
	}

	static Device.ChipAttrib chipAttrib(int devID, int chip, String name)
	{
		Device d = device(devID);
		Map<String, Device.ChipAttrib> map = d == null ? null : d.attribs(chip);
		return map == null || name == null ? null : map.get(name);
	}

	/** The value into the buffer (size[0] bytes at most); size[0] becomes its size, -4 if too small. */
	public static int mpxCtrlGetChipAttribData(int devID, int chip, String name, Buffer data, long[] size, int[] type)
	{
		Device.ChipAttrib a = chipAttrib(devID, chip, name);
		if (a == null)
		{
			return -1;
		}
		byte[] v = read(a.data, a.data.capacity());
		if (size != null && size[0] < v.length)
		{
			size[0] = v.length;
			return -4;
		}
		if (data != null)
		{
			write(data, v, v.length);
		}
		if (size != null) size[0] = v.length;
		if (type != null) type[0] = a.type;
		return 0;
	}

	public static int mpxCtrlGetLockedChipAttribDataBuff(int devID, int chip, String name, ByteBufferRef ref,
			long[] size, int[] type, long timeout)
	{
		Device.ChipAttrib a = chipAttrib(devID, chip, name);
		if (a == null || ref == null)
		{
			return -1;
		}
		ref.buffer = a.data.duplicate().order(a.data.order());
		if (size != null) size[0] = a.data.capacity();
		if (type != null) type[0] = a.type;
		return 0;
	}

	public static int mpxCtrlUnlockChipAttrib(int devID, int chip, String name)
	{
		return chipAttrib(devID, chip, name) == null ? -1 : 0;
	}

	public static int mpxCtrlSetChipAttribData(int devID, int chip, String name, Buffer data, long size)
	{
		Device.ChipAttrib a = chipAttrib(devID, chip, name);
		if (a == null || data == null)
		{
			return -1;
		}
		byte[] v = read(data, Math.min(size, a.data.capacity()));
		write(a.data, v, v.length);
		return 0;
	}

	public static int mpxCtrlRemoveChipAttrib(int devID, int chip, String name)
	{
		Device d = device(devID);
		Map<String, Device.ChipAttrib> map = d == null ? null : d.attribs(chip);
		synchronized (d == null ? HostDevices.class : d)
		{
			return map != null && name != null && map.remove(name) != null ? 0 : -1;
		}
	}

	/** Walks a chip's attributes; the item ID holds the chip and the attribute's position. */
	public static int mpxCtrlGetFirstChipAttrib(int devID, int chip, long[] itemID, String[] name, String[] desc,
			int[] type, long[] size)
	{
		return chipAttribAt(devID, chip, 0, itemID, name, desc, type, size);
	}

	public static int mpxCtrlGetNextChipAttrib(int devID, long[] itemID, String[] name, String[] desc, int[] type,
			long[] size)
	{
		if (itemID == null)
		{
			return -1;
		}
		return chipAttribAt(devID, (int) (itemID[0] >> 32) - 1, (int) itemID[0] + 1, itemID, name, desc, type, size);
	}

	private static int chipAttribAt(int devID, int chip, int index, long[] itemID, String[] name, String[] desc,
			int[] type, long[] size)
	{
		Device d = device(devID);
		Map<String, Device.ChipAttrib> map = d == null ? null : d.attribs(chip);
		if (map == null)
		{
			return -1;
		}
		Device.ChipAttrib a;
		synchronized (d)
		{
			if (index < 0 || index >= map.size())
			{
				return -1;
			}
			a = new ArrayList<Device.ChipAttrib>(map.values()).get(index);
		}
		if (itemID != null) itemID[0] = ((long) (chip + 1) << 32) | index;
		if (name != null) name[0] = a.name;
		if (desc != null) desc[0] = a.desc;
		if (type != null) type[0] = a.type;
		if (size != null) size[0] = a.data.capacity();
		return 0;
	}

	// ---- acquisition ----

	public static int mpxCtrlPerformFrameAcq(int devID, int frames, double time, long fileFlags, String fileName)
	{
		Device d = device(devID);
		return d == null ? -1 : DeviceAcq.perform(d, DeviceAcq.FRAMES, frames, time, fileFlags, fileName, 0, 0, false);
	}

	public static int mpxCtrlPerformIntegralAcq(int devID, int frames, double time, long fileFlags, String fileName)
	{
		Device d = device(devID);
		return d == null ? -1 : DeviceAcq.perform(d, DeviceAcq.INTEGRAL, frames, time, fileFlags, fileName, 0, 0, false);
	}

	/**
	 * One frame of count test pulses of heights[0] (volts; Medipix3 ke) every period seconds into the
	 * pixels with their test bit on (manualTpBits) or into all pixels (the host steps the spacing).
	 */
	public static int mpxCtrlPerformTestPulseAcq(int devID, int spacing, double[] heights, double period, long count,
			long[] mask, boolean manualTpBits)
	{
		Device d = device(devID);
		if (d == null || spacing <= 0 || count <= 0 || period < 0)
		{
			return -1;
		}
		double amp = heights != null && heights.length > 0 ? heights[0] * d.tpGain : 0;
		return DeviceAcq.perform(d, DeviceAcq.FRAMES, 1, count * period, 0, null, count, amp, manualTpBits);
	}

	/** Writes and reads back test patterns: goodPixels[0] good pixels, frameID[0] a frame with 1 at bad ones. */
	public static int mpxCtrlPerformDigitalTest(int devID, long[] goodPixels, int[] frameID, boolean showInPreview,
			double reserved)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		synchronized (d)
		{
			if (d.running)
			{
				return DeviceAcq.BUSY;
			}
		}
		double[] bad = new double[d.pixels()];
		long count = 0;
		for (int g : d.badPixels)
		{
			if (g >= 0 && g < bad.length && bad[g] == 0)
			{
				bad[g] = 1;
				count++;
			}
		}
		if (goodPixels != null)
		{
			goodPixels[0] = d.pixels() - count;
		}
		if (frameID != null)
		{
			int id = DeviceAcq.newFrame(d);
			double[] data = HostFrames.frameData(id);
			double[] frame = d.toFrame(bad);
			System.arraycopy(frame, 0, data, 0, Math.min(frame.length, data.length));
			HostFrames.dataChanged(id);
			frameID[0] = id;
		}
		return 0;
	}

	/** Makes a running operation of the device end; callable from any thread and from callbacks. */
	public static int mpxCtrlAbortOperation(int devID)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		synchronized (d)
		{
			if (d.running)
			{
				d.aborting = true;
				d.notifyAll();
			}
		}
		return 0;
	}

	/** Software trigger: 1 starts, 2 stops an acquisition waiting for it. */
	public static int mpxCtrlTrigger(int devID, int trigger)
	{
		Device d = device(devID);
		if (d == null || (trigger != 1 && trigger != 2))
		{
			return -1;
		}
		synchronized (d)
		{
			d.triggers |= trigger;
			d.notifyAll();
		}
		return 0;
	}

	public static int mpxCtrlGetAcqInfo(int devID, int[] acqNumber, int[] acqSetCount, int[] acqType,
			long[] framesFilled)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		synchronized (d)
		{
			if (acqNumber != null) acqNumber[0] = (int) d.framesFilled;
			if (acqSetCount != null) acqSetCount[0] = d.acqSetCount;
			if (acqType != null) acqType[0] = d.acqType;
			if (framesFilled != null) framesFilled[0] = d.framesFilled;
		}
		return 0;
	}

	/** Frame ID of a frame of the last series (the integral: index 0); the newest frames are kept. */
	static int frameID(Device d, long index)
	{
		synchronized (d)
		{
			int kept = d.frames.size();
			long first = d.acqType >= DeviceAcq.INTEGRAL ? 0 : d.framesFilled - kept;
			long i = index - first;
			return i >= 0 && i < kept ? d.frames.get((int) i) : 0;
		}
	}

	public static int mpxCtrlGetFrameID(int devID, int index, int[] frameID)
	{
		Device d = device(devID);
		int id = d == null ? 0 : frameID(d, index);
		if (id == 0 || frameID == null)
		{
			return -1;
		}
		frameID[0] = id;
		return 0;
	}

	/** Closes the frames of the last series. */
	public static int mpxCtrlCloseFrames(int devID)
	{
		Device d = device(devID);
		if (d == null)
		{
			return -1;
		}
		List<Integer> ids;
		synchronized (d)
		{
			ids = new ArrayList<Integer>(d.frames);
			d.frames.clear();
			d.secondCounter.clear();
			d.framesFilled = 0;
		}
		for (int id : ids)
		{
			closeFrame(id);
		}
		return 0;
	}

	private static double[] frameValues(int devID, long index)
	{
		Device d = device(devID);
		int id = d == null ? 0 : frameID(d, index);
		return id == 0 ? null : HostFrames.frameData(id);
	}

	/** Data of frame index of the last series, as 16-bit values. */
	public static int mpxCtrlGetFrame16(int devID, short[] buffer, long index, long flags)
	{
		double[] v = frameValues(devID, index);
		if (v == null || buffer == null)
		{
			return -1;
		}
		for (int i = 0; i < buffer.length && i < v.length; i++)
		{
			buffer[i] = (short) Math.min(0xffff, v[i]);
		}
		return 0;
	}

	public static int mpxCtrlGetFrame32(int devID, long[] buffer, long index, long flags)
	{
		double[] v = frameValues(devID, index);
		if (v == null || buffer == null)
		{
			return -1;
		}
		for (int i = 0; i < buffer.length && i < v.length; i++)
		{
			buffer[i] = (long) v[i];
		}
		return 0;
	}

	public static int mpxCtrlGetFrameDouble(int devID, double[] buffer, long index, long flags)
	{
		double[] v = frameValues(devID, index);
		if (v == null || buffer == null)
		{
			return -1;
		}
		System.arraycopy(v, 0, buffer, 0, Math.min(buffer.length, v.length));
		return 0;
	}

	/** Saves frame index of the last series (-1: all, numbered, or appended with FSAVE_APPEND). */
	public static int mpxCtrlSaveFrame(int devID, String fileName, int index, long flags)
	{
		Device d = device(devID);
		if (d == null || fileName == null)
		{
			return -1;
		}
		if (index >= 0)
		{
			int id = frameID(d, index);
			return id == 0 ? -1 : HostFrames.saveFrame(id, fileName, flags);
		}
		List<Integer> ids;
		synchronized (d)
		{
			ids = new ArrayList<Integer>(d.frames);
		}
		if (ids.isEmpty())
		{
			return -1;
		}
		boolean single = (flags & DeviceAcq.FSAVE_APPEND) != 0 || ids.size() == 1;
		int digits = ids.size() - 1 > 0 ? (int) Math.log10(ids.size() - 1) + 1 : 1;
		int rc = 0;
		for (int i = 0; i < ids.size(); i++)
		{
			String file = single ? fileName : DeviceAcq.fileNameIdx(fileName, i, digits);
			long f = single && i == 0 ? flags & ~DeviceAcq.FSAVE_APPEND : flags;
			rc |= HostFrames.saveFrame(ids.get(i), file, f);
		}
		return rc == 0 ? 0 : -1;
	}

	/** An attribute of frame index of the last series. */
	public static int mpxCtrlGetFrameAttrib(int devID, int index, String name, Buffer buffer, long[] size, int[] type)
	{
		Device d = device(devID);
		int id = d == null ? 0 : frameID(d, index);
		if (id == 0)
		{
			return -1;
		}
		return HostFrames.getFrameAttrib(id, name, buffer, size, type);
	}
}
