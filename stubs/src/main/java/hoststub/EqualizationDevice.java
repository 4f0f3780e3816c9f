/*
 * Stand-in part of the native libraries JEqualizationLib (EqualizationLib): a Medipix3 device as
 * the library reaches it through the host calls: its DACs by name, its pixel configuration (two
 * bytes per pixel), single acquisitions and test-pulse acquisitions read back per pixel.
 */
package hoststub;

import java.nio.ByteBuffer;

import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.Mpx3AcqParameters;
import cz.renvelin.jplugininterface.structs.StringArrayRef;

class EqualizationDevice
{
	static final int CHIP_SIZE = 256;
	static final int CHIP_PIXELS = CHIP_SIZE * CHIP_SIZE;
	/** Medipix3 pixel configuration: byte 0 bit 0 counting (1) or masked (0), bit 1 test pulse off, bit 2 gain, bits 3-7 THL adj.; byte 1 bits 0-4 THH adj. */
	static final int ITEM_SIZE = 2;
	static final int ADJ_MAX = 31;

	final int devID;
	final int chips;
	final int pixels;
	final String[] dacNames;
	final int[] dacBits;
	/** Frame data index to configuration pixel (chip * 65536 + row * 256 + column). */
	private final int[] frameToPixel;
	private final boolean superMatrix;
	private final int rowLen;

	EqualizationDevice(int devID)
	{
		this.devID = devID;
		DevInfo info = new DevInfo();
		HostDevices.mpxCtrlGetDevInfo(devID, info);
		chips = Math.max(1, info.numberOfChips);
		pixels = chips * CHIP_PIXELS;
		StringArrayRef names = new StringArrayRef();
		IntArrayRef bits = new IntArrayRef();
		HostDevices.mpxCtrlGetDACsNames(devID, names, bits, new int[1]);
		dacNames = names.array;
		dacBits = bits.array;
		boolean[] conv = new boolean[1];
		HostDevices.mpxCtrlGetAutoConvToSM(devID, conv);
		superMatrix = conv[0];
		rowLen = superMatrix && info.rowLen > 0 ? info.rowLen : CHIP_SIZE * chips;
		frameToPixel = new int[pixels];
		for (int i = 0; i < pixels; i++)
		{
			// super matrix: the configuration is read in its order too; else chips side by side
			frameToPixel[i] = superMatrix ? i
					: (i % rowLen) / CHIP_SIZE * CHIP_PIXELS + (i / rowLen) * CHIP_SIZE + i % CHIP_SIZE;
		}
	}

	int dac(String... names)
	{
		for (String name : names)
		{
			for (int i = 0; i < dacNames.length; i++)
			{
				if (dacNames[i].equals(name))
				{
					return i;
				}
			}
		}
		return -1;
	}

	int dacMax(int dac)
	{
		return (1 << dacBits[dac]) - 1;
	}

	/** Threshold DAC of a counter: THL / Threshold0, THH / Threshold1. */
	int thresholdDac(int counter)
	{
		return counter == 0 ? dac("THL", "Threshold0") : dac("THH", "Threshold1");
	}

	short[] getDacs()
	{
		short[] v = new short[dacNames.length * chips];
		HostDevices.mpxCtrlGetDACs(devID, v, v.length, -1);
		return v;
	}

	void setDacs(short[] v)
	{
		HostDevices.mpxCtrlSetDACs(devID, v, v.length, -1);
	}

	/** Sets one DAC on every chip. */
	void setDac(int dac, int value)
	{
		short[] v = getDacs();
		for (int k = 0; k < chips; k++)
		{
			v[k * dacNames.length + dac] = (short) value;
		}
		setDacs(v);
	}

	int getDac(int dac)
	{
		return getDacs()[dac];
	}

	/** The configuration, pixel after pixel in the order of frameToPixel's values. */
	byte[] getConfig()
	{
		byte[] cfg = new byte[pixels * ITEM_SIZE];
		ByteBuffer b = ByteBuffer.wrap(cfg);
		if (superMatrix)
		{
			HostDevices.mpxCtrlGetSuperMatrixPixCfg(devID, b, cfg.length);
		} else
		{
			HostDevices.mpxCtrlGetPixelsCfg(devID, b, cfg.length, -1);
		}
		return cfg;
	}

	void setConfig(byte[] cfg)
	{
		ByteBuffer b = ByteBuffer.wrap(cfg);
		if (superMatrix)
		{
			HostDevices.mpxCtrlSetSuperMatrixPixCfg(devID, b, cfg.length);
		} else
		{
			HostDevices.mpxCtrlSetPixelsCfg(devID, b, cfg.length, -1);
		}
	}

	/** Column and row of a pixel within its chip. */
	int column(int p)
	{
		return superMatrix ? p % rowLen % CHIP_SIZE : p % CHIP_SIZE;
	}

	int row(int p)
	{
		return superMatrix ? p / rowLen % CHIP_SIZE : p / CHIP_SIZE % CHIP_SIZE;
	}

	static boolean counting(byte[] cfg, int p)
	{
		return (cfg[p * ITEM_SIZE] & 1) != 0;
	}

	static void setCounting(byte[] cfg, int p, boolean on)
	{
		cfg[p * ITEM_SIZE] = (byte) (on ? cfg[p * ITEM_SIZE] | 1 : cfg[p * ITEM_SIZE] & ~1);
	}

	static void setGain(byte[] cfg, int p, boolean high)
	{
		cfg[p * ITEM_SIZE] = (byte) (high ? cfg[p * ITEM_SIZE] | 4 : cfg[p * ITEM_SIZE] & ~4);
	}

	static int adj(byte[] cfg, int p, int counter)
	{
		return counter == 0 ? (cfg[p * ITEM_SIZE] >> 3) & 0x1f : cfg[p * ITEM_SIZE + 1] & 0x1f;
	}

	static void setAdj(byte[] cfg, int p, int counter, int value)
	{
		int i = p * ITEM_SIZE + counter;
		cfg[i] = counter == 0 ? (byte) ((cfg[i] & 0x07) | (value << 3)) : (byte) ((cfg[i] & ~0x1f) | value);
	}

	/** The counter the acquisitions read (Medipix3 counter selection); returns the one before. */
	int selectCounter(int counter)
	{
		Mpx3AcqParameters p = new Mpx3AcqParameters();
		if (HostDevices.getMpx3AcqPars(devID, p) != 0)
		{
			return 0;
		}
		int old = p.counterSel;
		p.counterSel = counter;
		HostDevices.setMpx3AcqPars(devID, p);
		return old;
	}

	/** Counts of one frame of time seconds, per configuration pixel; null if it failed or was aborted. */
	double[] acquire(double time)
	{
		return HostDevices.mpxCtrlPerformFrameAcq(devID, 1, time, 0, null) == 0 ? read() : null;
	}

	/** Counts of one frame of count test pulses into every pixel; null if it failed or was aborted. */
	double[] acquireTestPulses(double height1, double height2, double period, long count)
	{
		int rc = HostDevices.mpxCtrlPerformTestPulseAcq(devID, 1, new double[] {height1, height2}, period, count, null,
				false);
		return rc == 0 ? read() : null;
	}

	private double[] read()
	{
		double[] frame = new double[pixels];
		if (HostDevices.mpxCtrlGetFrameDouble(devID, frame, 0, 0) != 0)
		{
			return null;
		}
		double[] counts = new double[pixels];
		for (int i = 0; i < pixels; i++)
		{
			counts[frameToPixel[i]] = frame[i];
		}
		return counts;
	}

	boolean lock()
	{
		boolean[] locked = new boolean[1];
		return HostDevices.mpxCtrlTryLockDevice(devID, locked, 2000000) == 0 && locked[0];
	}

	void unlock()
	{
		HostDevices.mpxCtrlReleaseDevice(devID);
	}
}
