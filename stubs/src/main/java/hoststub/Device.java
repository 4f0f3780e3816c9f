/*
 * Stand-in for a detector device behind the native host core: one device of the stand-in
 * settings file (devices.ini) with its description, DACs, pixel configuration, HW info items,
 * acquisition settings, matrix layout, chip attributes, lock and info messages, and the model
 * from which its frames are counted.
 */
package hoststub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cz.renvelin.jplugininterface.structs.DevInfo;

class Device
{
	static final int CHIP_SIZE = 256;
	static final int CHIP_PIXELS = CHIP_SIZE * CHIP_SIZE;

	/** Pixel configuration fields (SharedFuncsNative MASK_BITS..GAIN_BITS): {byte, shift, width}. */
	private static final int[][] FIELDS_MPX2 = {{0, 0, 1}, {0, 1, 1}, {0, 2, 3}, {0, 5, 3}, {0, 0, 0}, {0, 0, 0}};
	private static final int[][] FIELDS_TPX = {{0, 0, 1}, {0, 1, 1}, {0, 2, 4}, {0, 0, 0}, {0, 6, 2}, {0, 0, 0}};
	private static final int[][] FIELDS_MPX3 = {{0, 0, 1}, {0, 1, 1}, {0, 3, 5}, {1, 0, 5}, {0, 0, 0}, {0, 2, 1}};
	static final int MASK = 0, TEST = 1, THL = 2, THH = 3, MODE = 4, GAIN = 5;

	/** Medipix3 counter depths in bits, by the counterDepth index. */
	private static final int[] MPX3_DEPTHS = {1, 4, 12, 24};

	/** A HW info item: count values of a DataTypes type. */
	static class HwItem
	{
		String name;
		String descr;
		int type;
		int count;
		long flags;
		byte[] data;
	}

	/** A chip (or chipboard) attribute. */
	static class ChipAttrib
	{
		String name;
		String desc;
		int type;
		ByteBuffer data;
	}

	int id;
	/** DevInfo as the settings file gives it; pixCount and rowLen follow the layout. */
	final DevInfo info = new DevInfo();
	String customName = "";

	// counting model
	double noiseEdge = 420;
	double noiseSpread = 10;
	double adjStep = 2;
	boolean noiseAbove = true;
	double noiseRate = 100000;
	double sourceFloor = 100;
	double sourcePeak = 900;
	double sourceEnergy = 150;
	double tpGain = 100;
	int counterMax = 11810;
	int[] badPixels = new int[0];
	double timeScale = 1.0;
	/** Medipix3: edges move by thnGain per unit of ThresholdN, the step scales with DACpixel (0 = off). */
	double thnGain;
	double dacPixelGain;
	private int thnDac = -1;
	private int dacPixelDac = -1;

	// DACs, chip-major
	String[] dacNames;
	int[] dacBits;
	short[] dacDefaults;
	short[] dacs;
	int extDacIndex;
	double extDacValue;

	// pixel configuration, chip-major, itemSize bytes per pixel
	int itemSize;
	byte[] pixCfg;
	private int[][] fields;

	final List<HwItem> hwItems = new ArrayList<HwItem>();

	// acquisition settings
	int acqMode = 1;
	int hwTimer = 0;
	boolean positivePolarity = true;
	boolean suppressMasked;
	boolean autoConvToSM = true;
	byte[] devSpecPars = new byte[0];
	/** opMode, columnBlock, rowBlock, counterDepth, counterSel. */
	final int[] mpx3Pars = {0, 0, 0, 2, 0};
	/** secondCounterStartDelay, secondCounterTime [s]. */
	final double[] mpx3Times = {0, 0};

	// matrix layout
	int layoutW = 1;
	int layoutH = 1;
	int[] layoutChips = {0};
	int[] layoutAngles = {0};
	boolean layoutSubFrames;
	/** Super-matrix pixel to configuration pixel and back; the source rate per configuration pixel. */
	int[] smToCfg;
	int[] cfgToSm;
	double[] sourceRate;

	String[] chipIDs;
	/** Attributes of the chipboard (index 0) and of each chip (index chip + 1). */
	final List<Map<String, ChipAttrib>> chipAttribs = new ArrayList<Map<String, ChipAttrib>>();

	// lock
	Thread lockOwner;
	int lockCount;
	/** Released from the host's USB library (taken by the firmware flasher): acquisitions fail. */
	volatile boolean released;

	final Deque<Object[]> infoMsgs = new ArrayDeque<Object[]>();
	String cfgFile;
	String pixCfgFile;
	/** Service frames by SRVFRAME code (1 mask .. 6 gain), 0 = none yet. */
	final int[] serviceFrames = new int[7];

	// acquisition state
	boolean running;
	boolean aborting;
	int triggers;
	int acqType;
	int acqSetCount;
	long framesFilled;
	/** Frames made by the device so far (their running number). */
	int framesMade;
	/** The frame file (or folder) replayed, and its file and frame counters where no HW items hold them. */
	String replayName;
	int replayFile;
	int replayFrame;
	final List<Integer> frames = new ArrayList<Integer>();
	final Map<Integer, double[]> secondCounter = new LinkedHashMap<Integer, double[]>();

	/** Sets up DACs, pixel configuration and chip attributes once the description is read. */
	void init()
	{
		int type = info.mpxType;
		int chips = info.numberOfChips;
		String[] names;
		int[] bits;
		int[] defaults;
		if (type == 3)
		{
			names = new String[] {"IKrum", "Disc", "Preamp", "BuffAnalogA", "BuffAnalogB", "Hist", "THL", "THLCoarse",
					"Vcas", "FBK", "GND", "THS", "BiasLVDS", "RefLVDS"};
			bits = new int[] {8, 8, 8, 8, 8, 8, 10, 4, 8, 8, 8, 8, 8, 8};
			defaults = new int[] {1, 127, 255, 127, 127, 0, 380, 7, 130, 128, 80, 100, 128, 128};
			fields = FIELDS_TPX;
			itemSize = 1;
		} else if (type >= 4)
		{
			names = new String[] {"Threshold0", "Threshold1", "Threshold2", "Threshold3", "Threshold4", "Threshold5",
					"Threshold6", "Threshold7", "Preamp", "Ikrum", "Shaper", "Disc", "DiscLS", "ThresholdN", "DACpixel",
					"Delay", "TPBufferIn", "TPBufferOut", "RPZ", "GND", "TPref", "FBK", "Cas", "TPrefA", "TPrefB"};
			bits = new int[] {9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9};
			defaults = new int[] {80, 120, 80, 80, 80, 80, 80, 80, 150, 10, 150, 125, 100, 100, 128, 30, 128, 128,
					255, 128, 50, 128, 174, 255, 255};
			fields = FIELDS_MPX3;
			itemSize = 2;
		} else
		{
			names = new String[] {"IKrum", "Disc", "Preamp", "BuffAnalogA", "BuffAnalogB", "DelayN", "THL", "THH",
					"FBK", "GND", "THS", "BiasLVDS", "RefLVDS"};
			bits = new int[] {8, 8, 8, 8, 8, 8, 10, 10, 8, 8, 8, 8, 8};
			defaults = new int[] {80, 127, 255, 127, 127, 128, 380, 500, 128, 80, 100, 128, 128};
			fields = FIELDS_MPX2;
			itemSize = 1;
		}
		dacNames = names;
		dacBits = bits;
		dacDefaults = new short[names.length * chips];
		for (int i = 0; i < dacDefaults.length; i++)
		{
			dacDefaults[i] = (short) defaults[i % names.length];
		}
		dacs = dacDefaults.clone();
		thnDac = dacIndex("ThresholdN");
		dacPixelDac = dacIndex("DACpixel");
		pixCfg = new byte[chips * CHIP_PIXELS * itemSize];
		resetPixCfg(-1);
		chipIDs = new String[chips];
		chipAttribs.add(new LinkedHashMap<String, ChipAttrib>());
		addChipAttrib(-1, "Chipboard ID", "Chipboard identification", 1, DeviceFiles.cString(info.chipboardID));
		for (int k = 0; k < chips; k++)
		{
			chipIDs[k] = info.chipboardID + "-C" + k;
			chipAttribs.add(new LinkedHashMap<String, ChipAttrib>());
			addChipAttrib(k, "Chip ID", "Chip identification", 1, DeviceFiles.cString(chipIDs[k]));
		}
	}

	int chips()
	{
		return info.numberOfChips;
	}

	int pixels()
	{
		return info.numberOfChips * CHIP_PIXELS;
	}

	int dacCount()
	{
		return dacNames.length;
	}

	int dacIndex(String name)
	{
		for (int i = 0; i < dacNames.length; i++)
		{
			if (dacNames[i].equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	/** Index of the threshold DAC of a counter: THL/Threshold0, THH/Threshold1. */
	int thresholdDac(int counter)
	{
		int i = counter == 0 ? dacIndex("THL") : dacIndex("THH");
		if (i < 0)
		{
			i = dacIndex(counter == 0 ? "Threshold0" : "Threshold1");
		}
		return i < 0 ? dacIndex("THL") : i;
	}

	/** The value a DAC of some bits reads back, in volts. */
	double analog(int chip, int dac)
	{
		int max = (1 << dacBits[dac]) - 1;
		return 2.0 * (dacs[chip * dacCount() + dac] & 0xffff) / max + 0.005 * chip;
	}

	short clampDac(int dac, int value)
	{
		int max = (1 << dacBits[dac % dacCount()]) - 1;
		return (short) Math.max(0, Math.min(max, value));
	}

	// ---- pixel configuration ----

	boolean hasField(int field)
	{
		return field >= 0 && field < fields.length && fields[field][2] > 0;
	}

	/** Value of a field of configuration pixel g (chip * 65536 + row * 256 + column), -1 if none. */
	int field(int g, int field)
	{
		if (!hasField(field) || g < 0 || g >= pixels())
		{
			return -1;
		}
		int[] f = fields[field];
		int b = pixCfg[g * itemSize + f[0]] & 0xff;
		return (b >> f[1]) & ((1 << f[2]) - 1);
	}

	void setField(int g, int field, int value)
	{
		if (!hasField(field) || g < 0 || g >= pixels())
		{
			return;
		}
		int[] f = fields[field];
		int i = g * itemSize + f[0];
		int mask = ((1 << f[2]) - 1) << f[1];
		pixCfg[i] = (byte) ((pixCfg[i] & ~mask) | ((value << f[1]) & mask));
	}

	int fieldMax(int field)
	{
		return hasField(field) ? (1 << fields[field][2]) - 1 : 0;
	}

	/** Reset state of a chip (-1 all): unmasked, test pulses off, adjustments and mode 0. */
	void resetPixCfg(int chip)
	{
		int from = chip < 0 ? 0 : chip * CHIP_PIXELS;
		int to = chip < 0 ? pixels() : Math.min(pixels(), from + CHIP_PIXELS);
		for (int g = from; g < to; g++)
		{
			for (int b = 0; b < itemSize; b++)
			{
				pixCfg[g * itemSize + b] = (byte) (b == 0 ? 0x03 : 0);
			}
		}
	}

	// ---- matrix layout ----

	int smWidth()
	{
		return layoutW * CHIP_SIZE;
	}

	int smHeight()
	{
		return layoutH * CHIP_SIZE;
	}

	/** Frame size of the acquired data: the super matrix, or the chips side by side. */
	int frameWidth()
	{
		return autoConvToSM ? smWidth() : CHIP_SIZE * chips();
	}

	int frameHeight()
	{
		return autoConvToSM ? smHeight() : CHIP_SIZE;
	}

	boolean setLayout(int w, int h, int[] chipNums, int[] angles, boolean subFrames)
	{
		int n = chips();
		if (w <= 0 || h <= 0 || w * h != n || chipNums == null || chipNums.length < n || angles == null
				|| angles.length < n)
		{
			return false;
		}
		boolean[] seen = new boolean[n];
		for (int p = 0; p < n; p++)
		{
			if (chipNums[p] < 0 || chipNums[p] >= n || seen[chipNums[p]])
			{
				return false;
			}
			seen[chipNums[p]] = true;
		}
		layoutW = w;
		layoutH = h;
		layoutChips = java.util.Arrays.copyOf(chipNums, n);
		layoutAngles = new int[n];
		for (int p = 0; p < n; p++)
		{
			layoutAngles[p] = angles[p] & 3;
		}
		layoutSubFrames = subFrames;
		buildLayout();
		return true;
	}

	/** Places the chips: position p (row-major, row 0 at the bottom) turned by quarter turns. */
	void buildLayout()
	{
		int w = smWidth();
		int h = smHeight();
		smToCfg = new int[w * h];
		cfgToSm = new int[pixels()];
		for (int p = 0; p < layoutW * layoutH; p++)
		{
			int bx = (p % layoutW) * CHIP_SIZE;
			int by = (layoutH - 1 - p / layoutW) * CHIP_SIZE;
			int chip = layoutChips[p];
			int a = layoutAngles[p];
			for (int v = 0; v < CHIP_SIZE; v++)
			{
				for (int u = 0; u < CHIP_SIZE; u++)
				{
					int x = a == 0 ? u : a == 1 ? CHIP_SIZE - 1 - v : a == 2 ? CHIP_SIZE - 1 - u : v;
					int y = a == 0 ? v : a == 1 ? u : a == 2 ? CHIP_SIZE - 1 - v : CHIP_SIZE - 1 - u;
					int g = chip * CHIP_PIXELS + y * CHIP_SIZE + x;
					int s = (by + v) * w + bx + u;
					smToCfg[s] = g;
					cfgToSm[g] = s;
				}
			}
		}
		sourceRate = new double[pixels()];
		double cx = (w - 1) / 2.0;
		double cy = (h - 1) / 2.0;
		double sigma = Math.min(w, h) / 4.0;
		for (int g = 0; g < pixels(); g++)
		{
			double dx = cfgToSm[g] % w - cx;
			double dy = cfgToSm[g] / w - cy;
			sourceRate[g] = sourceFloor + sourcePeak * Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
		}
		info.rowLen = w;
		info.pixCount = pixels();
	}

	/** Configuration pixel at (x, y) of a frame of that size: super matrix, chips side by side, or flat. */
	int pixelAt(int x, int y, int width, int height)
	{
		if (x < 0 || y < 0 || x >= width || y >= height)
		{
			return -1;
		}
		if (width == smWidth() && height == smHeight())
		{
			return smToCfg[y * width + x];
		}
		if (width == CHIP_SIZE * chips() && height == CHIP_SIZE)
		{
			return (x / CHIP_SIZE) * CHIP_PIXELS + y * CHIP_SIZE + x % CHIP_SIZE;
		}
		int i = y * width + x;
		return i < pixels() ? i : -1;
	}

	/** Configuration-ordered values laid out as an acquired frame. */
	double[] toFrame(double[] cfgOrdered)
	{
		double[] out = new double[frameWidth() * frameHeight()];
		int rowLen = CHIP_SIZE * chips();
		for (int g = 0; g < cfgOrdered.length; g++)
		{
			int i = autoConvToSM ? cfgToSm[g]
					: (g % CHIP_PIXELS) / CHIP_SIZE * rowLen + (g / CHIP_PIXELS) * CHIP_SIZE + g % CHIP_SIZE;
			out[i] = cfgOrdered[g];
		}
		return out;
	}

	// ---- counting model ----

	/** A fixed deviation of a pixel's noise edge, in -1..1 (triangular). */
	double deviation(int g, int counter)
	{
		long h = (g + 1L) * 0x9E3779B97F4A7C15L + counter * 0xC2B2AE3D27D4EB4FL + info.chipboardID.hashCode();
		h ^= h >>> 33;
		h *= 0xFF51AFD7ED558CCDL;
		h ^= h >>> 33;
		h *= 0xC4CEB9FE1A85EC53L;
		h ^= h >>> 33;
		double u1 = (h & 0xFFFFFF) / 16777216.0;
		double u2 = ((h >>> 24) & 0xFFFFFF) / 16777216.0;
		return u1 + u2 - 1;
	}

	/** The noise edge of a pixel in threshold DAC units, shifted by ThresholdN and its adjustment bits. */
	double edge(int g, int counter)
	{
		int adj = Math.max(0, field(g, counter == 0 ? THL : THH));
		double step = adjStep * (1 + dacPixelGain * dacOffset(g, dacPixelDac) / Math.max(1, defaultDac(g, dacPixelDac)));
		return noiseEdge + thnGain * dacOffset(g, thnDac) + noiseSpread * deviation(g, counter) + step * adj;
	}

	/** A DAC of the pixel's chip minus its default; 0 if the device has no such DAC. */
	private int dacOffset(int g, int dac)
	{
		return dac < 0 ? 0 : (dacs[(g / CHIP_PIXELS) * dacCount() + dac] & 0xffff) - defaultDac(g, dac);
	}

	private int defaultDac(int g, int dac)
	{
		return dac < 0 ? 0 : dacDefaults[(g / CHIP_PIXELS) * dacCount() + dac] & 0xffff;
	}

	/** Distance of the threshold from the noise edge: > 0 quiet, <= 0 the pixel counts noise. */
	double distance(int g, int counter, int threshold)
	{
		double e = edge(g, counter);
		return noiseAbove ? e - threshold : threshold - e;
	}

	/** The adjustment step that moves a pixel's edge away from noise. */
	int quieterAdj()
	{
		return noiseAbove ? 1 : -1;
	}

	int saturation()
	{
		return info.mpxType >= 4 ? (1 << MPX3_DEPTHS[Math.max(0, Math.min(3, mpx3Pars[3]))]) - 1 : counterMax;
	}

	/**
	 * Counts of every pixel (configuration order) for an exposure of time seconds: noise past the
	 * edge, the source pattern and, for pulsed pixels, the test pulses within reach of the threshold;
	 * on Medipix2 only what stays below THH (noise while THH is clear of its edge, the source and
	 * the pulses while THH is further from its edge than their height).
	 */
	double[] count(double time, int counter, long pulses, double pulseAmp, boolean manualTp)
	{
		int n = dacCount();
		int dac = thresholdDac(counter);
		// Medipix2: counted between THL and THH, each against its own edge and adjustment bits
		int thh = info.mpxType < 3 && hasField(THH) ? dacIndex("THH") : -1;
		int max = saturation();
		double[] out = new double[pixels()];
		for (int g = 0; g < out.length; g++)
		{
			if (field(g, MASK) == 0)
			{
				continue;
			}
			int threshold = dacs[(g / CHIP_PIXELS) * n + dac] & 0xffff;
			double d = distance(g, counter, threshold);
			double upper = thh < 0 ? Double.POSITIVE_INFINITY : distance(g, 1, dacs[(g / CHIP_PIXELS) * n + thh] & 0xffff);
			double hits;
			if (d <= 0)
			{
				hits = upper > 0 ? Math.floor(noiseRate * time + 0.5) : 0;
			} else
			{
				hits = d < sourceEnergy && sourceEnergy < upper ? Math.floor(sourceRate[g] * time + 0.5) : 0;
				if (pulses > 0 && d < pulseAmp && pulseAmp < upper && (!manualTp || field(g, TEST) == 0))
				{
					hits += pulses;
				}
			}
			switch (Math.max(0, field(g, MODE)))
			{
				case 1: hits = hits * 10; break;
				case 2: hits = hits > 0 ? 1 : 0; break;
				case 3: hits = hits > 0 ? Math.floor(info.clockTimepix * 1e6 * time / 2) : 0; break;
				default: break;
			}
			out[g] = Math.min(max, hits);
		}
		return out;
	}

	// ---- HW items, chip attributes, messages ----

	HwItem hwItem(int index)
	{
		return index >= 0 && index < hwItems.size() ? hwItems.get(index) : null;
	}

	HwItem hwItem(String name)
	{
		for (HwItem item : hwItems)
		{
			if (item.name.equals(name))
			{
				return item;
			}
		}
		return null;
	}

	Map<String, ChipAttrib> attribs(int chip)
	{
		return chip >= -1 && chip < chips() ? chipAttribs.get(chip + 1) : null;
	}

	boolean addChipAttrib(int chip, String name, String desc, int type, byte[] data)
	{
		Map<String, ChipAttrib> map = attribs(chip);
		if (map == null || name == null || map.containsKey(name))
		{
			return false;
		}
		ChipAttrib a = new ChipAttrib();
		a.name = name;
		a.desc = desc == null ? "" : desc;
		a.type = type;
		a.data = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
		a.data.put(data).clear();
		map.put(name, a);
		return true;
	}

	void infoMsg(int type, String text)
	{
		synchronized (infoMsgs)
		{
			infoMsgs.add(new Object[] {type, text});
		}
	}

	String displayName()
	{
		return info.ifaceName + " " + info.chipboardID;
	}

	/** The log path of the device's frames: its custom name, else its display name. */
	String frameGroup()
	{
		return customName.isEmpty() ? displayName() : customName;
	}
}
