/*
 * Stand-in for the detector devices' files of the native host core: reads the stand-in device
 * settings file (devices.ini), and writes and reads a device's config (.mcf, plain key=value text),
 * its binary pixel configuration (.bpc: the configuration bytes chip after chip, then optionally
 * the DACs as little-endian 16-bit values) and ASCII planes of one field (a matrix of numbers in
 * the super-matrix layout).
 */
package hoststub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cz.renvelin.jplugininterface.structs.DataTypes;
import cz.renvelin.jplugininterface.structs.DevInfo;

class DeviceFiles
{
	static final String SETTINGS_PROPERTY = "hoststub.devices";

	// ---- the stand-in settings file ----

	/** The devices of the settings file (the system property's file, else the built-in one). */
	static List<Device> readSettings()
	{
		List<Device> list = new ArrayList<Device>();
		String path = System.getProperty(SETTINGS_PROPERTY);
		try (InputStream in = path != null ? new FileInputStream(path)
				: DeviceFiles.class.getResourceAsStream("devices.ini"))
		{
			if (in == null)
			{
				return list;
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			Device d = null;
			String line;
			while ((line = r.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
				{
					continue;
				}
				if (line.startsWith("["))
				{
					if (d != null)
					{
						finish(d, list);
					}
					d = new Device();
					continue;
				}
				int eq = line.indexOf('=');
				if (d != null && eq > 0)
				{
					set(d, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
			if (d != null)
			{
				finish(d, list);
			}
		} catch (IOException ex)
		{
			System.err.println("hoststub: cannot read the device settings: " + ex);
		}
		return list;
	}

	private static void finish(Device d, List<Device> list)
	{
		if (d.info.numberOfChips <= 0 || d.info.chipboardID == null)
		{
			return;
		}
		if (d.info.ifaceName == null)
		{
			d.info.ifaceName = "";
		}
		int[] chips = d.layoutChips;
		int[] angles = d.layoutAngles;
		d.init();
		if (!d.setLayout(d.layoutW, d.info.numberOfChips / Math.max(1, d.layoutW), chips, angles, false))
		{
			int[] order = new int[d.info.numberOfChips];
			for (int i = 0; i < order.length; i++)
			{
				order[i] = i;
			}
			d.setLayout(order.length, 1, order, new int[order.length], false);
		}
		list.add(d);
	}

	private static void set(Device d, String key, String value)
	{
		try
		{
			switch (key)
			{
				case "customName": d.customName = value; return;
				case "layoutWidth": d.layoutW = Integer.parseInt(value); return;
				case "layoutChips": d.layoutChips = ints(value); return;
				case "layoutAngles": d.layoutAngles = ints(value); return;
				case "noiseEdge": d.noiseEdge = Double.parseDouble(value); return;
				case "noiseSpread": d.noiseSpread = Double.parseDouble(value); return;
				case "adjStep": d.adjStep = Double.parseDouble(value); return;
				case "noiseAbove": d.noiseAbove = !value.equals("0"); return;
				case "noiseRate": d.noiseRate = Double.parseDouble(value); return;
				case "sourceFloor": d.sourceFloor = Double.parseDouble(value); return;
				case "sourcePeak": d.sourcePeak = Double.parseDouble(value); return;
				case "sourceEnergy": d.sourceEnergy = Double.parseDouble(value); return;
				case "tpGain": d.tpGain = Double.parseDouble(value); return;
				case "counterMax": d.counterMax = Integer.parseInt(value); return;
				case "badPixels": d.badPixels = ints(value); return;
				case "timeScale": d.timeScale = Double.parseDouble(value); return;
				case "thnGain": d.thnGain = Double.parseDouble(value); return;
				case "dacPixelGain": d.dacPixelGain = Double.parseDouble(value); return;
				case "hwItem": d.hwItems.add(hwItem(value)); return;
				default: break;
			}
			Field f = DevInfo.class.getField(key);
			Class<?> t = f.getType();
			f.set(d.info, t == int.class ? (Object) Integer.valueOf(value) : t == long.class ? (Object) Long.valueOf(value)
					: t == double.class ? (Object) Double.valueOf(value) : value);
		} catch (ReflectiveOperationException | RuntimeException ex)
		{
			System.err.println("hoststub: device setting " + key + "=" + value + " ignored: " + ex);
		}
	}

	private static Device.HwItem hwItem(String text)
	{
		String[] p = text.split("\\|", -1);
		Device.HwItem item = new Device.HwItem();
		item.name = p[0].trim();
		item.type = Integer.parseInt(p[1].trim());
		item.count = Integer.parseInt(p[2].trim());
		item.flags = Long.parseLong(p[3].trim());
		String value = p.length > 4 ? p[4] : "";
		item.descr = p.length > 5 ? p[5].trim() : "";
		if (item.count <= 0)
		{
			item.count = item.type == 1 ? value.getBytes(StandardCharsets.UTF_8).length + 1 : 1;
		}
		item.data = encode(item.type, item.count, value);
		return item;
	}

	static int[] ints(String s)
	{
		String[] p = s.trim().split("[\\s,]+");
		if (s.trim().isEmpty())
		{
			return new int[0];
		}
		int[] a = new int[p.length];
		for (int i = 0; i < p.length; i++)
		{
			a[i] = Integer.parseInt(p[i]);
		}
		return a;
	}

	/** Size in bytes of one value of a DataTypes type as the host hands it over (BOOL as a 32-bit int). */
	static int typeSize(int type)
	{
		final int[] sizes = {4, 1, 1, 1, 2, 2, 4, 4, 8, 8, 4, 8, 8};
		return type >= 0 && type < sizes.length ? sizes[type] : 0;
	}

	/** Bytes of a text and a closing NUL. */
	static byte[] cString(String s)
	{
		return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), s.getBytes(StandardCharsets.UTF_8).length + 1);
	}

	/** Little-endian bytes of count values of a type given as text (CHAR: the text, NUL-padded). */
	static byte[] encode(int type, int count, String text)
	{
		ByteBuffer b = ByteBuffer.allocate(count * typeSize(type)).order(ByteOrder.LITTLE_ENDIAN);
		if (type == DataTypes.TYPE_CHAR || type == DataTypes.TYPE_STRING)
		{
			byte[] s = text.getBytes(StandardCharsets.UTF_8);
			b.put(s, 0, Math.min(s.length, Math.max(0, b.capacity() - 1)));
			return b.array();
		}
		String[] p = text.trim().split("[\\s,]+");
		for (int i = 0; i < count && i < p.length && !p[i].isEmpty(); i++)
		{
			String v = p[i];
			double d = v.equalsIgnoreCase("TRUE") ? 1 : v.equalsIgnoreCase("FALSE") ? 0 : Double.parseDouble(v);
			int at = i * typeSize(type);
			switch (type)
			{
				case DataTypes.TYPE_BOOL: b.putInt(at, d != 0 ? 1 : 0); break;
				case DataTypes.TYPE_I16: case DataTypes.TYPE_U16: b.putShort(at, (short) (long) d); break;
				case DataTypes.TYPE_I32: case DataTypes.TYPE_U32: b.putInt(at, (int) (long) d); break;
				case DataTypes.TYPE_I64: case DataTypes.TYPE_U64: b.putLong(at, new java.math.BigDecimal(v).longValue()); break;
				case DataTypes.TYPE_FLOAT: b.putFloat(at, (float) d); break;
				case DataTypes.TYPE_DOUBLE: b.putDouble(at, d); break;
				default: b.put(at, (byte) (long) d);
			}
		}
		return b.array();
	}

	// ---- device config (.mcf) ----

	static int saveConfig(Device d, String file, String section)
	{
		try (PrintWriter w = new PrintWriter(file, "UTF-8"))
		{
			w.println("[" + (section == null || section.isEmpty() ? "Device" : section) + "]");
			w.println("ChipboardID=" + d.info.chipboardID);
			w.println("CustomName=" + d.customName);
			w.println("AcqMode=" + d.acqMode);
			w.println("HwTimer=" + d.hwTimer);
			w.println("Polarity=" + (d.positivePolarity ? 1 : 0));
			w.println("SuppressMasked=" + (d.suppressMasked ? 1 : 0));
			w.println("AutoConvToSM=" + (d.autoConvToSM ? 1 : 0));
			w.println("ExtDAC=" + d.extDacIndex + " " + d.extDacValue);
			for (int k = 0; k < d.chips(); k++)
			{
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < d.dacCount(); i++)
				{
					s.append(i > 0 ? " " : "").append(d.dacs[k * d.dacCount() + i] & 0xffff);
				}
				w.println("DACs" + k + "=" + s);
			}
			w.println("Layout=" + d.layoutW + " " + d.layoutH + " " + (d.layoutSubFrames ? 1 : 0));
			w.println("LayoutChips=" + join(d.layoutChips));
			w.println("LayoutAngles=" + join(d.layoutAngles));
			w.println("Mpx3AcqPars=" + join(d.mpx3Pars));
			w.println("Mpx3AcqTimes=" + d.mpx3Times[0] + " " + d.mpx3Times[1]);
			for (Device.HwItem item : d.hwItems)
			{
				if ((item.flags & 1) != 0)
				{
					w.println("HwItem." + item.name + "=" + hex(item.data));
				}
			}
			return w.checkError() ? -1 : 0;
		} catch (IOException ex)
		{
			return -1;
		}
	}

	static int loadConfig(Device d, String file, String section)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		String wanted = "[" + (section == null || section.isEmpty() ? "Device" : section) + "]";
		boolean in = false;
		try
		{
			for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8))
			{
				line = line.trim();
				if (line.startsWith("["))
				{
					in = line.equals(wanted);
				} else if (in && line.indexOf('=') > 0)
				{
					m.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
				}
			}
		} catch (IOException ex)
		{
			return -1;
		}
		if (m.isEmpty())
		{
			return -1;
		}
		try
		{
			synchronized (d)
			{
				if (m.containsKey("CustomName")) d.customName = m.get("CustomName");
				if (m.containsKey("AcqMode")) d.acqMode = Integer.parseInt(m.get("AcqMode"));
				if (m.containsKey("HwTimer")) d.hwTimer = Integer.parseInt(m.get("HwTimer"));
				if (m.containsKey("Polarity")) d.positivePolarity = !m.get("Polarity").equals("0");
				if (m.containsKey("SuppressMasked")) d.suppressMasked = !m.get("SuppressMasked").equals("0");
				if (m.containsKey("AutoConvToSM")) d.autoConvToSM = !m.get("AutoConvToSM").equals("0");
				if (m.containsKey("ExtDAC"))
				{
					String[] p = m.get("ExtDAC").trim().split("\\s+");
					d.extDacIndex = Integer.parseInt(p[0]);
					d.extDacValue = Double.parseDouble(p[1]);
				}
				for (int k = 0; k < d.chips(); k++)
				{
					if (m.containsKey("DACs" + k))
					{
						int[] v = ints(m.get("DACs" + k));
						for (int i = 0; i < d.dacCount() && i < v.length; i++)
						{
							d.dacs[k * d.dacCount() + i] = d.clampDac(i, v[i]);
						}
					}
				}
				if (m.containsKey("Layout") && m.containsKey("LayoutChips") && m.containsKey("LayoutAngles"))
				{
					int[] l = ints(m.get("Layout"));
					d.setLayout(l[0], l[1], ints(m.get("LayoutChips")), ints(m.get("LayoutAngles")), l.length > 2 && l[2] != 0);
				}
				if (m.containsKey("Mpx3AcqPars"))
				{
					int[] p = ints(m.get("Mpx3AcqPars"));
					System.arraycopy(p, 0, d.mpx3Pars, 0, Math.min(p.length, d.mpx3Pars.length));
				}
				if (m.containsKey("Mpx3AcqTimes"))
				{
					String[] t = m.get("Mpx3AcqTimes").trim().split("\\s+");
					d.mpx3Times[0] = Double.parseDouble(t[0]);
					d.mpx3Times[1] = Double.parseDouble(t[1]);
				}
				for (Device.HwItem item : d.hwItems)
				{
					String v = m.get("HwItem." + item.name);
					if (v != null && v.length() == item.data.length * 2)
					{
						for (int i = 0; i < item.data.length; i++)
						{
							item.data[i] = (byte) Integer.parseInt(v.substring(2 * i, 2 * i + 2), 16);
						}
					}
				}
			}
		} catch (RuntimeException ex)
		{
			return -1;
		}
		return 0;
	}

	private static String join(int[] a)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.length; i++)
		{
			s.append(i > 0 ? " " : "").append(a[i]);
		}
		return s.toString();
	}

	private static String hex(byte[] data)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : data)
		{
			s.append(String.format("%02x", b & 0xff));
		}
		return s.toString();
	}

	// ---- pixel configuration files ----

	static int savePixCfg(Device d, String file, boolean withDacs)
	{
		byte[] cfg;
		short[] dacs;
		synchronized (d)
		{
			cfg = d.pixCfg.clone();
			dacs = d.dacs.clone();
		}
		ByteBuffer b = ByteBuffer.allocate(cfg.length + (withDacs ? dacs.length * 2 : 0)).order(ByteOrder.LITTLE_ENDIAN);
		b.put(cfg);
		if (withDacs)
		{
			for (short v : dacs)
			{
				b.putShort(v);
			}
		}
		try
		{
			Files.write(new File(file).toPath(), b.array());
			return 0;
		} catch (IOException ex)
		{
			return -1;
		}
	}

	/** Loads a .bpc file; 1 if DACs were loaded too, 0 if only the configuration, -1 on failure. */
	static int loadPixCfg(Device d, String file, boolean withDacs)
	{
		byte[] bytes;
		try
		{
			bytes = Files.readAllBytes(new File(file).toPath());
		} catch (IOException ex)
		{
			return -1;
		}
		int cfgSize = d.pixCfg.length;
		if (bytes.length != cfgSize && bytes.length != cfgSize + d.dacs.length * 2)
		{
			return -1;
		}
		boolean dacs = withDacs && bytes.length > cfgSize;
		synchronized (d)
		{
			System.arraycopy(bytes, 0, d.pixCfg, 0, cfgSize);
			if (dacs)
			{
				ByteBuffer b = ByteBuffer.wrap(bytes, cfgSize, bytes.length - cfgSize).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < d.dacs.length; i++)
				{
					d.dacs[i] = d.clampDac(i, b.getShort() & 0xffff);
				}
			}
		}
		return dacs ? 1 : 0;
	}

	/** Saves one field (plane 1 mask .. 6 gain, as PIXCFG_*) as rows of numbers over the super matrix. */
	static int savePlane(Device d, String file, int plane)
	{
		int field = plane - 1;
		if (!d.hasField(field))
		{
			return -1;
		}
		int w = d.smWidth();
		int h = d.smHeight();
		try (PrintWriter out = new PrintWriter(file, "UTF-8"))
		{
			StringBuilder s = new StringBuilder();
			synchronized (d)
			{
				for (int y = 0; y < h; y++)
				{
					s.setLength(0);
					for (int x = 0; x < w; x++)
					{
						s.append(x > 0 ? " " : "").append(d.field(d.smToCfg[y * w + x], field));
					}
					out.println(s);
				}
			}
			return out.checkError() ? -1 : 0;
		} catch (IOException ex)
		{
			return -1;
		}
	}

	static int loadPlane(Device d, String file, int plane)
	{
		int field = plane - 1;
		if (!d.hasField(field))
		{
			return -1;
		}
		int[] v;
		try
		{
			v = ints(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException ex)
		{
			return -1;
		}
		int w = d.smWidth();
		if (v.length != w * d.smHeight())
		{
			return -1;
		}
		synchronized (d)
		{
			for (int s = 0; s < v.length; s++)
			{
				d.setField(d.smToCfg[s], field, v[s]);
			}
		}
		return 0;
	}
}
