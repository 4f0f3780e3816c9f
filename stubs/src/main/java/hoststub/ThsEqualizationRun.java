/*
 * Stand-in for the equalization object of the native library ThsEqualizationLib (one per device):
 * threshold scans per adjustment level through the host calls (DACs, pixel configuration,
 * acquisitions), each pixel's edge (noise, source or test pulses) per level, the distributions of
 * those edges, each pixel's adjustment chosen to bring the edges to a common target and written to
 * the pixel configuration, and the statistics, masking and chip balancing computed from them.
 */
package hoststub;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.StringArrayRef;

class ThsEqualizationRun
{
	/** Messages (uMsg of sendMessage). */
	static final int ACQCOMPL = 0, ADJSTEPCOMPL = 1, ADJSTEPSTART = 2, FINISHED = 3, DISTREADY = 4, OPERATION = 5,
			RANGE = 6;
	/** Operations. */
	static final int OP_RANGE = 0, OP_THS = 1, OP_EQ = 2;
	/** Level codes of the statistics: the highest adjustment level, the equalized pass. */
	static final int HIGHEST = -10, EQUALIZED = -11;
	/** FINISHED status. */
	static final int DONE = 0, ABORTED = 1, FAILED = 2;
	static final int CHIP_SIZE = 256, CHIP_PIXELS = CHIP_SIZE * CHIP_SIZE;
	/** Fractions of pixels that mark the start and the end of the edges (automatic range). */
	static final double RANGE_START = 0.001, RANGE_END = 0.999;
	private static final String LOG = "thsequalization";

	final int dev;

	// parameters
	int type = 2;
	boolean interpolate = true;
	int from = 160, to = 200, step = 1;
	int acqCount = 1, spacing = 4, thCount = 1, tpCount;
	double acqTime = 0.1, tpHeight = 0.5, tpPeriod;
	volatile boolean thsOptim, autoRange, maskDigBad = true, thCoarse, balance, separately;

	// state served to the getters
	volatile int operation = -1;
	volatile int curSubAcq, subAcqCount = 1, curTh, curAdj, adjLevels = 16, thMax = 1023;
	volatile int lo = 160, nTh = 41, thStep = 1;
	private volatile int done, total = 1;
	private volatile boolean aborting;
	private Thread worker;

	// the device, read at the start of a run
	private int chips, pixels, mpxType, dacCount, thDac, thsDac, adjShift, adjBits;
	private boolean noisyHigh = true;
	private byte[] cfg;
	private int[] adj;
	/** Edges per pixel (NaN: none) and their distributions [chip][threshold index], by level. */
	private final Map<Integer, float[]> edges = new LinkedHashMap<Integer, float[]>();
	private final Map<Integer, int[][]> hists = new LinkedHashMap<Integer, int[][]>();
	private double[][] maskStats;
	/** Counts at the noisy end per pixel: noise edges are where a pixel reaches half of them. */
	private double[] reference;

	ThsEqualizationRun(int dev)
	{
		this.dev = dev;
	}

	private static class Aborted extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}

	static boolean autoRangeType(int type)
	{
		return type == 2 || type == 3 || type == 4 || type == 10;
	}

	private boolean pulses()
	{
		return type == 5 || type == 6 || type == 7 || type == 10 || type == 12;
	}

	private boolean noise()
	{
		return type == 2 || type == 3 || type == 4 || type == 11;
	}

	// ---- run control ----

	synchronized void start()
	{
		if (worker != null && worker.isAlive())
		{
			return;
		}
		aborting = false;
		worker = new Thread(() -> {
			int status = equalize();
			ThsEqualizationLib.send(dev, FINISHED, status, 0);
		}, "ThsEqualization-" + dev);
		worker.setDaemon(true);
		worker.start();
	}

	void abort()
	{
		aborting = true;
		if (operation >= 0)
		{
			HostDevices.mpxCtrlAbortOperation(dev);
		}
	}

	private void checkAbort()
	{
		if (aborting)
		{
			throw new Aborted();
		}
	}

	private void send(int msg, int w, int l)
	{
		ThsEqualizationLib.send(dev, msg, w, l);
	}

	private void log(String text)
	{
		HostCore.logMsg(LOG, text, 0);
	}

	/** The equalization in the calling thread (Equalize). */
	int equalizeNow()
	{
		aborting = false;
		return equalize();
	}

	/** The whole equalization; the device is left as it was on abort or failure. */
	private int equalize()
	{
		DevInfo info = new DevInfo();
		if (HostDevices.mpxCtrlGetDevInfo(dev, info) != 0 || !readDevice(info))
		{
			return FAILED;
		}
		short[] origDacs = new short[dacCount * chips];
		byte[] origCfg = new byte[pixels];
		ByteBuffer buf = ByteBuffer.wrap(origCfg);
		boolean[] conv = {true};
		if (HostDevices.mpxCtrlGetDACs(dev, origDacs, origDacs.length, -1) != 0
				|| HostDevices.mpxCtrlGetPixelsCfg(dev, buf, pixels, -1) != 0)
		{
			log("Cannot read the DACs and the pixel configuration of the device.");
			return FAILED;
		}
		HostDevices.mpxCtrlGetAutoConvToSM(dev, conv);
		HostDevices.mpxCtrlSetAutoConvToSM(dev, false);
		int status = DONE;
		try
		{
			short[] dacs = origDacs.clone();
			synchronized (this)
			{
				cfg = origCfg.clone();
				adj = new int[pixels];
				edges.clear();
				hists.clear();
				maskStats = null;
				done = 0;
				total = 1;
			}
			initialRange(dacs);
			if (thsOptim && type < 8 && thsDac >= 0)
			{
				operation = OP_THS;
				send(OPERATION, OP_THS, 0);
				scanLevels(dacs, false);
				optimizeThs(dacs);
			}
			operation = OP_EQ;
			synchronized (this)
			{
				edges.clear();
				hists.clear();
				done = 0;
				total = (interpolate ? 3 : adjLevels + 1) * Math.max(1, spacing) * nTh;
			}
			send(OPERATION, OP_EQ, 0);
			scanLevels(dacs, true);
			HostDevices.mpxCtrlSetPixelsCfg(dev, ByteBuffer.wrap(cfg.clone()), pixels, -1);
			short[] after = origDacs.clone();
			if (thsDac >= 0)
			{
				for (int k = 0; k < chips; k++)
				{
					after[k * dacCount + thsDac] = dacs[k * dacCount + thsDac];
				}
			}
			HostDevices.mpxCtrlSetDACs(dev, after, after.length, -1);
			if (balance && chips > 1)
			{
				balanceChips(0);
			}
		} catch (Aborted ex)
		{
			status = ABORTED;
		} catch (RuntimeException ex)
		{
			log("Equalization failed: " + ex.getMessage());
			status = FAILED;
		} finally
		{
			if (status != DONE)
			{
				HostDevices.mpxCtrlSetPixelsCfg(dev, ByteBuffer.wrap(origCfg), pixels, -1);
				HostDevices.mpxCtrlSetDACs(dev, origDacs, origDacs.length, -1);
				synchronized (this)
				{
					cfg = null;
				}
			}
			HostDevices.mpxCtrlSetAutoConvToSM(dev, conv[0]);
			operation = -1;
		}
		return status;
	}

	/** Chip type, threshold DAC and adjustment bits of the pixel configuration. */
	private boolean readDevice(DevInfo info)
	{
		boolean thh = type >= 9;
		if (info.mpxType == 3 && !thh)
		{
			adjShift = 2;
			adjBits = 4;
		} else if (info.mpxType == 1 || info.mpxType == 2)
		{
			adjShift = thh ? 5 : 2;
			adjBits = 3;
		} else
		{
			log("Threshold equalization of type " + type + " is not supported for this device.");
			return false;
		}
		StringArrayRef names = new StringArrayRef();
		IntArrayRef bits = new IntArrayRef();
		if (HostDevices.mpxCtrlGetDACsNames(dev, names, bits, new int[1]) != 0)
		{
			return false;
		}
		int th = Arrays.asList(names.array).indexOf(thh ? "THH" : "THL");
		if (th < 0)
		{
			log("The device has no " + (thh ? "THH" : "THL") + " DAC.");
			return false;
		}
		synchronized (this)
		{
			chips = info.numberOfChips;
			pixels = chips * CHIP_PIXELS;
			mpxType = info.mpxType;
			dacCount = names.array.length;
			thDac = th;
			thsDac = Arrays.asList(names.array).indexOf("THS");
			thMax = (1 << bits.array[th]) - 1;
			adjLevels = 1 << adjBits;
		}
		return true;
	}

	// ---- acquisitions ----

	/** Counts of every pixel (chip after chip) at threshold th with the configuration given. */
	private double[] acquire(short[] dacs, int th)
	{
		checkAbort();
		for (int k = 0; k < chips; k++)
		{
			dacs[k * dacCount + thDac] = (short) th;
		}
		HostDevices.mpxCtrlSetDACs(dev, dacs, dacs.length, -1);
		int rc;
		if (pulses())
		{
			double h = tpHeight;
			rc = HostDevices.mpxCtrlPerformTestPulseAcq(dev, Math.max(1, spacing), new double[] {h, h},
					Math.max(0, tpPeriod), pulseCount(), null, false);
		} else
		{
			rc = HostDevices.mpxCtrlPerformIntegralAcq(dev, Math.max(1, acqCount), acqTime, 0, null);
		}
		checkAbort();
		if (rc != 0)
		{
			throw new IllegalStateException("the acquisition failed (" + rc + ")");
		}
		double[] frame = new double[pixels];
		if (HostDevices.mpxCtrlGetFrameDouble(dev, frame, 0, 0) != 0)
		{
			throw new IllegalStateException("no frame");
		}
		// frame: the chips side by side
		double[] counts = new double[pixels];
		int rowLen = CHIP_SIZE * chips;
		for (int g = 0; g < pixels; g++)
		{
			int k = g / CHIP_PIXELS;
			int p = g % CHIP_PIXELS;
			counts[g] = frame[(p / CHIP_SIZE) * rowLen + k * CHIP_SIZE + p % CHIP_SIZE];
		}
		curTh = th;
		return counts;
	}

	private long pulseCount()
	{
		return tpCount > 0 ? tpCount : 100;
	}

	/** Counts from which a pixel is past its edge. */
	private double level(int g)
	{
		if (pulses())
		{
			return Math.max(type == 6 ? thCount : 1, pulseCount() / 2.0);
		}
		if (noise())
		{
			double ref = reference != null ? reference[g] : 0;
			return ref > 0 ? Math.max(type == 3 || type == 11 ? 1 : thCount, ref / 2) : Double.POSITIVE_INFINITY;
		}
		return Math.max(1, thCount);
	}

	private boolean active(int g)
	{
		return (cfg[g] & 1) != 0;
	}

	/** The scan configuration: adjustment level (adjLevels: the chosen ones), one column group active. */
	private void setScanCfg(int level, int group, int groups)
	{
		byte[] c = cfg.clone();
		int mask = ((1 << adjBits) - 1) << adjShift;
		for (int g = 0; g < pixels; g++)
		{
			int a = level < adjLevels ? level : adj[g];
			int b = (c[g] & ~mask) | ((a << adjShift) & mask);
			if (type == 6 && mpxType == 3)
			{
				b = (b & 0x3f) | 0x40; // time over threshold
			}
			if (groups > 1 && (g % CHIP_SIZE) % groups != group)
			{
				b &= ~1;
			}
			c[g] = (byte) b;
		}
		HostDevices.mpxCtrlSetPixelsCfg(dev, ByteBuffer.wrap(c), pixels, -1);
	}

	// ---- range ----

	/** Finds the noisy end of the threshold, the reference counts and (automatic) the scan range. */
	private void initialRange(short[] dacs)
	{
		operation = OP_RANGE;
		send(OPERATION, OP_RANGE, 0);
		curAdj = 0;
		setScanCfg(0, 0, 1);
		double[] atMin = acquire(dacs, 0);
		send(ACQCOMPL, 0, 0);
		double[] atMax = acquire(dacs, thMax);
		send(ACQCOMPL, 0, 0);
		double sumMin = 0, sumMax = 0;
		for (int g = 0; g < pixels; g++)
		{
			sumMin += atMin[g];
			sumMax += atMax[g];
		}
		noisyHigh = sumMax >= sumMin;
		reference = noisyHigh ? atMax : atMin;
		int a, b;
		if (autoRange && autoRangeType(type))
		{
			a = Integer.MAX_VALUE;
			b = Integer.MIN_VALUE;
			for (int level : new int[] {0, adjLevels - 1})
			{
				curAdj = level;
				setScanCfg(level, 0, 1);
				int start = boundary(dacs, RANGE_START);
				int end = boundary(dacs, RANGE_END);
				a = Math.min(a, Math.min(start, end));
				b = Math.max(b, Math.max(start, end));
			}
			int s = Math.max(1, step);
			a = Math.max(0, a - 2 * s);
			b = Math.min(thMax, b + 2 * s);
			synchronized (this)
			{
				thStep = s;
				lo = a;
				nTh = (b - a) / s + 1;
			}
		} else
		{
			int s = Math.max(1, step);
			a = Math.max(0, Math.min(thMax, Math.min(from, to)));
			b = Math.max(0, Math.min(thMax, Math.max(from, to)));
			synchronized (this)
			{
				thStep = s;
				lo = a;
				nTh = (b - a) / s + 1;
			}
		}
		send(RANGE, lo, lo + (nTh - 1) * thStep);
	}

	/** The threshold where the fraction of pixels past their edge crosses frac (binary search). */
	private int boundary(short[] dacs, double frac)
	{
		int quiet = noisyHigh ? 0 : thMax;
		int noisy = noisyHigh ? thMax : 0;
		// invariant: fraction(quiet) < frac <= fraction(noisy)
		while (Math.abs(noisy - quiet) > 1)
		{
			int mid = (quiet + noisy) / 2;
			double[] c = acquire(dacs, mid);
			send(ACQCOMPL, 0, 0);
			int n = 0, past = 0;
			for (int g = 0; g < pixels; g++)
			{
				if (active(g))
				{
					n++;
					past += c[g] >= level(g) ? 1 : 0;
				}
			}
			if (n > 0 && past >= frac * n)
			{
				noisy = mid;
			} else
			{
				quiet = mid;
			}
		}
		return noisy;
	}

	// ---- scans ----

	/** Scans the adjustment levels (and with choose, picks each pixel's adjustment and checks it). */
	private void scanLevels(short[] dacs, boolean choose)
	{
		int top = adjLevels - 1;
		int[] levels;
		if (interpolate || !choose)
		{
			levels = new int[] {0, top};
		} else
		{
			levels = new int[adjLevels];
			for (int i = 0; i < adjLevels; i++)
			{
				levels[i] = i;
			}
		}
		for (int level : levels)
		{
			scanLevel(dacs, level);
		}
		if (choose)
		{
			chooseAdjustments(levels);
			scanLevel(dacs, adjLevels);
		}
	}

	private void scanLevel(short[] dacs, int level)
	{
		int groups = Math.max(1, spacing);
		float[] e = new float[pixels];
		Arrays.fill(e, Float.NaN);
		synchronized (this)
		{
			subAcqCount = groups;
			curSubAcq = 0;
			curAdj = level;
			edges.put(level, e);
			hists.put(level, new int[chips][nTh]);
		}
		send(ADJSTEPSTART, level, 0);
		int[][] h = hists.get(level);
		for (int group = 0; group < groups; group++)
		{
			curSubAcq = group;
			setScanCfg(level, group, groups);
			for (int i = 0; i < nTh; i++)
			{
				int idx = noisyHigh ? i : nTh - 1 - i;
				int th = lo + idx * thStep;
				double[] c = acquire(dacs, th);
				synchronized (this)
				{
					for (int g = 0; g < pixels; g++)
					{
						if ((g % CHIP_SIZE) % groups == group && Float.isNaN(e[g]) && active(g) && c[g] >= level(g))
						{
							e[g] = th;
							h[g / CHIP_PIXELS][idx]++;
						}
					}
					if (operation == OP_EQ)
					{
						done++;
					}
				}
				send(ACQCOMPL, 0, 0);
			}
			send(DISTREADY, 0, 0);
		}
		send(ADJSTEPCOMPL, level, 0);
	}

	/** Each pixel's adjustment toward the target edge; pixels out of reach are bad (masked if asked). */
	private void chooseAdjustments(int[] levels)
	{
		int top = adjLevels - 1;
		float[] e0 = edges.get(0);
		float[] eTop = edges.get(top);
		double[] target = new double[chips];
		double sum = 0;
		int n = 0;
		for (int k = 0; k < chips; k++)
		{
			double s = 0;
			int m = 0;
			for (int g = k * CHIP_PIXELS; g < (k + 1) * CHIP_PIXELS; g++)
			{
				if (!Float.isNaN(e0[g]) && !Float.isNaN(eTop[g]))
				{
					s += (e0[g] + eTop[g]) / 2.0;
					m++;
				}
			}
			target[k] = m > 0 ? s / m : Double.NaN;
			sum += s;
			n += m;
		}
		if (n == 0)
		{
			throw new IllegalStateException("no pixel edge found from " + lo + " to " + (lo + (nTh - 1) * thStep));
		}
		if (!separately || chips == 1)
		{
			Arrays.fill(target, n > 0 ? sum / n : Double.NaN);
		}
		synchronized (this)
		{
			for (int g = 0; g < pixels; g++)
			{
				if (!active(g))
				{
					continue;
				}
				double t = target[g / CHIP_PIXELS];
				boolean bad = Double.isNaN(t) || Float.isNaN(e0[g]) || Float.isNaN(eTop[g]) || e0[g] == eTop[g];
				int a = adjLevels / 2;
				if (!bad)
				{
					double slope = (eTop[g] - e0[g]) / (double) top;
					double x = (t - e0[g]) / slope;
					bad = x < -0.5 || x > top + 0.5;
					a = (int) Math.max(0, Math.min(top, Math.round(x)));
					if (!interpolate)
					{
						// the measured level nearest to the target
						double best = Double.MAX_VALUE;
						for (int level : levels)
						{
							float v = edges.get(level)[g];
							if (!Float.isNaN(v) && Math.abs(v - t) < best)
							{
								best = Math.abs(v - t);
								a = level;
							}
						}
					}
				}
				adj[g] = a;
				int mask = ((1 << adjBits) - 1) << adjShift;
				int b = (cfg[g] & ~mask) | ((a << adjShift) & mask);
				if (bad && maskDigBad)
				{
					b &= ~1;
				}
				cfg[g] = (byte) b;
			}
		}
	}

	/** Sets the THS DAC so that the adjustment range covers the spread of the edges. */
	private void optimizeThs(short[] dacs)
	{
		double distance = 0, optimal = 0;
		int n = 0;
		for (int k = 0; k < chips; k++)
		{
			double d = distrDistance(k);
			double o = optimalDistance(k);
			if (d > 0 && o > 0)
			{
				distance += d;
				optimal += o;
				n++;
			}
		}
		if (n == 0)
		{
			return;
		}
		for (int k = 0; k < chips; k++)
		{
			int i = k * dacCount + thsDac;
			int v = (int) Math.round((dacs[i] & 0xffff) * optimal / distance);
			dacs[i] = (short) Math.max(1, Math.min(255, v));
		}
		HostDevices.mpxCtrlSetDACs(dev, dacs, dacs.length, -1);
	}

	// ---- results ----

	double progress()
	{
		return operation == OP_EQ ? Math.min(100.0, 100.0 * done / Math.max(1, total)) : 0;
	}

	synchronized boolean ready()
	{
		return cfg != null && edges.containsKey(adjLevels);
	}

	private int levelOf(int level)
	{
		return level == HIGHEST ? adjLevels - 1 : level == EQUALIZED ? adjLevels : level;
	}

	synchronized int distribVal(int chip, int level, int th)
	{
		int[][] h = hists.get(level);
		int i = (th - lo) / Math.max(1, thStep);
		if (h == null || chip < 0 || chip >= h.length || th < lo || i >= nTh || (th - lo) % thStep != 0)
		{
			return 0;
		}
		return h[chip][i];
	}

	/** Mean or standard deviation of the chip's edges at a level (of unmasked pixels); -1 if none. */
	synchronized double stat(int chip, int level, boolean stdDev)
	{
		float[] e = edges.get(levelOf(level));
		if (e == null || chip < 0 || chip >= chips)
		{
			return -1;
		}
		boolean eq = levelOf(level) == adjLevels;
		double s = 0, s2 = 0;
		int n = 0;
		for (int g = chip * CHIP_PIXELS; g < (chip + 1) * CHIP_PIXELS; g++)
		{
			if (!Float.isNaN(e[g]) && (!eq || cfg == null || (cfg[g] & 1) != 0))
			{
				s += e[g];
				s2 += (double) e[g] * e[g];
				n++;
			}
		}
		if (n == 0)
		{
			return -1;
		}
		double mean = s / n;
		return stdDev ? Math.sqrt(Math.max(0, s2 / n - mean * mean)) : mean;
	}

	double distrDistance(int chip)
	{
		double a = stat(chip, 0, false);
		double b = stat(chip, HIGHEST, false);
		return a == -1 || b == -1 ? -1 : Math.abs(b - a);
	}

	/** The distance of the two distributions at which their 3-sigma tails meet. */
	double optimalDistance(int chip)
	{
		double a = stat(chip, 0, true);
		double b = stat(chip, HIGHEST, true);
		return a == -1 || b == -1 ? -1 : 3 * (a + b);
	}

	/** Masked pixels of the chip: of the run while it runs, of the device otherwise. */
	int maskedPixels(int chip)
	{
		byte[] c;
		synchronized (this)
		{
			c = operation >= 0 && cfg != null ? cfg : null;
		}
		if (c == null)
		{
			c = deviceCfg();
			if (c == null)
			{
				return -1;
			}
		}
		if (chip < 0 || (chip + 1) * CHIP_PIXELS > c.length)
		{
			return -1;
		}
		int n = 0;
		for (int g = chip * CHIP_PIXELS; g < (chip + 1) * CHIP_PIXELS; g++)
		{
			n += (c[g] & 1) == 0 ? 1 : 0;
		}
		return n;
	}

	private byte[] deviceCfg()
	{
		DevInfo info = new DevInfo();
		if (HostDevices.mpxCtrlGetDevInfo(dev, info) != 0 || info.mpxType >= 4)
		{
			return null;
		}
		byte[] c = new byte[info.numberOfChips * CHIP_PIXELS];
		return HostDevices.mpxCtrlGetPixelsCfg(dev, ByteBuffer.wrap(c), c.length, -1) == 0 ? c : null;
	}

	/** Masks the pixels whose equalized edge is further than sigma standard deviations from their chip's mean. */
	int maskDistantPixels(double sigma)
	{
		float[] e;
		synchronized (this)
		{
			e = edges.get(adjLevels);
			if (e == null || cfg == null || e.length != pixels)
			{
				return -1;
			}
		}
		byte[] c = deviceCfg();
		if (c == null || c.length != pixels)
		{
			return -1;
		}
		int masked = 0;
		double[][] st = new double[chips][];
		for (int k = 0; k < chips; k++)
		{
			double mean = stat(k, EQUALIZED, false);
			double sd = stat(k, EQUALIZED, true);
			double s = 0, s2 = 0;
			int n = 0;
			for (int g = k * CHIP_PIXELS; g < (k + 1) * CHIP_PIXELS; g++)
			{
				if ((c[g] & 1) == 0 || Float.isNaN(e[g]))
				{
					continue;
				}
				if (mean != -1 && Math.abs(e[g] - mean) > sigma * sd)
				{
					c[g] &= ~1;
					masked++;
					continue;
				}
				s += e[g];
				s2 += (double) e[g] * e[g];
				n++;
			}
			double m = n > 0 ? s / n : -1;
			st[k] = n > 0 ? new double[] {m, Math.sqrt(Math.max(0, s2 / n - m * m))} : new double[] {-1, -1};
		}
		HostDevices.mpxCtrlSetPixelsCfg(dev, ByteBuffer.wrap(c.clone()), pixels, -1);
		synchronized (this)
		{
			maskStats = st;
		}
		return masked;
	}

	synchronized double maskStat(int chip, boolean stdDev)
	{
		return maskStats == null || chip < 0 || chip >= maskStats.length ? -1 : maskStats[chip][stdDev ? 1 : 0];
	}

	/** Sets each chip's threshold DAC so that all chips sit alike to their equalized edges as chip ref does. */
	int balanceChips(int ref)
	{
		if (!ready() || ref < 0 || ref >= chips)
		{
			return -1;
		}
		short[] dacs = new short[dacCount * chips];
		if (HostDevices.mpxCtrlGetDACs(dev, dacs, dacs.length, -1) != 0)
		{
			return -1;
		}
		double refMean = stat(ref, EQUALIZED, false);
		int refTh = dacs[ref * dacCount + thDac] & 0xffff;
		for (int k = 0; k < chips; k++)
		{
			double m = stat(k, EQUALIZED, false);
			if (m != -1 && refMean != -1)
			{
				int v = refTh + (int) Math.round(m - refMean);
				dacs[k * dacCount + thDac] = (short) Math.max(0, Math.min(thMax, v));
			}
		}
		return HostDevices.mpxCtrlSetDACs(dev, dacs, dacs.length, -1);
	}

	/** Each chip's threshold DAC value standard deviations of the equalized edges away from noise. */
	int setThRelativeToNoise(double value)
	{
		if (!ready())
		{
			return -1;
		}
		short[] dacs = new short[dacCount * chips];
		if (HostDevices.mpxCtrlGetDACs(dev, dacs, dacs.length, -1) != 0)
		{
			return -1;
		}
		for (int k = 0; k < chips; k++)
		{
			double m = stat(k, EQUALIZED, false);
			double sd = stat(k, EQUALIZED, true);
			if (m != -1)
			{
				int v = (int) Math.round(noisyHigh ? m - value * sd : m + value * sd);
				dacs[k * dacCount + thDac] = (short) Math.max(0, Math.min(thMax, v));
			}
		}
		return HostDevices.mpxCtrlSetDACs(dev, dacs, dacs.length, -1);
	}

	/** Writes the distributions: per chip, a row per threshold with the pixels per level. */
	synchronized int saveDistrib(String path)
	{
		if (hists.isEmpty() || path == null)
		{
			return -1;
		}
		try (PrintWriter w = new PrintWriter(new FileWriter(path)))
		{
			w.println("# Threshold equalization: pixels per threshold value and adjustment level");
			for (int k = 0; k < chips; k++)
			{
				w.println("Chip " + k);
				StringBuilder head = new StringBuilder("TH");
				for (int level : hists.keySet())
				{
					head.append('\t').append(level == adjLevels ? "Equalized" : "Adj " + level);
				}
				w.println(head);
				for (int i = 0; i < nTh; i++)
				{
					StringBuilder row = new StringBuilder(String.valueOf(lo + i * thStep));
					for (int[][] h : hists.values())
					{
						row.append('\t').append(h[k][i]);
					}
					w.println(row);
				}
				w.println();
			}
			return 0;
		} catch (IOException ex)
		{
			log("Cannot write " + path);
			return -1;
		}
	}
}
