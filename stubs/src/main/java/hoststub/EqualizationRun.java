/*
 * Stand-in part of the native library JEqualizationLib (EqualizationLib): the equalization object
 * of one device. A pass scans the threshold to find each pixel's edge (the first threshold at
 * which it stops counting noise, or the test pulses), with the adjustment bits at their ends,
 * optimizes ThresholdN and DACpixel where asked (kept when they do not move the edges), chooses
 * each pixel's adjustment so its edge meets the target, fine-tunes in loops, masks the worst
 * unequalized pixels and reports progress, means and sigmas through the plugin's callbacks.
 * Progress: one "100" per threshold-finder step, 6 + loops + 1 steps for a pass with initial scans
 * and both optimizations, 2 + loops + 1 with initial scans only, loops + 1 without.
 */
package hoststub;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EqualizationRun
{
	/** Ends a pass: aborted, or a host call failed. */
	static class Stop extends Exception
	{
		Stop(String message)
		{
			super(message);
		}
	}

	private final int devID;
	private volatile boolean aborted;
	private final Map<String, Object> params = new HashMap<String, Object>();

	/** Per counter: edges with adjustment 0 and ADJ_MAX (initial scans), the latest edges, mean and sigma. */
	private final double[][] edges0 = new double[2][];
	private final double[][] edgesMax = new double[2][];
	private final double[][] stats = {{Double.NaN, Double.NaN}, {Double.NaN, Double.NaN}};

	// state of the running pass
	private EqualizationDevice dev;
	private byte[] cfg;
	private int counter;
	private boolean[] tested;
	private boolean[] equalized;
	private double[] current;
	private int lastThreshold;

	EqualizationRun(int devID)
	{
		this.devID = devID;
	}

	void setParams(Object p)
	{
		for (Field f : p.getClass().getFields())
		{
			if (!Modifier.isStatic(f.getModifiers()))
			{
				try
				{
					params.put(f.getName(), f.get(p));
				} catch (IllegalAccessException ex)
				{
					// not readable: keeps the earlier value
				}
			}
		}
	}

	private int i(String name)
	{
		Object v = params.get(name);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	private double d(String name)
	{
		Object v = params.get(name);
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	private boolean b(String name)
	{
		return Boolean.TRUE.equals(params.get(name));
	}

	void abort()
	{
		aborted = true;
		HostDevices.mpxCtrlAbortOperation(devID);
	}

	/** One pass; 0 = done, -1 = aborted or failed (the device is left as the pass found it). */
	int pass()
	{
		if (aborted)
		{
			return -1;
		}
		dev = new EqualizationDevice(devID);
		if (!dev.lock())
		{
			report("Device is busy.");
			return -1;
		}
		counter = i("thresholdSelect") == 1 ? 1 : 0;
		short[] dacsBefore = dev.getDacs();
		byte[] cfgBefore = dev.getConfig();
		int selBefore = dev.selectCounter(Math.max(counter, i("counter")) > 0 ? 1 : 0);
		try
		{
			run();
			// the scanned threshold goes back to where the pass found it
			short[] dacs = dev.getDacs();
			int thrDac = dev.thresholdDac(counter);
			for (int k = 0; k < dev.chips; k++)
			{
				dacs[k * dev.dacNames.length + thrDac] = dacsBefore[k * dev.dacNames.length + thrDac];
			}
			dev.setDacs(dacs);
			return 0;
		} catch (Stop stop)
		{
			dev.setConfig(cfgBefore);
			dev.setDacs(dacsBefore);
			report(stop.getMessage());
			return -1;
		} finally
		{
			dev.selectCounter(selBefore);
			HostDevices.mpxCtrlCloseFrames(devID);
			dev.unlock();
		}
	}

	private void run() throws Stop
	{
		int n = dev.pixels;
		cfg = dev.getConfig();
		tested = new boolean[n];
		equalized = new boolean[n];
		current = new double[n];
		Arrays.fill(current, Double.NaN);
		for (int p = 0; p < n; p++)
		{
			tested[p] = EqualizationDevice.counting(cfg, p) || b("optimizeLoadedMask");
			EqualizationDevice.setCounting(cfg, p, tested[p]);
			EqualizationDevice.setGain(cfg, p, b("highGainMode"));
		}
		double target = b("fixEqTarget") ? i("fixEqTargetVal") : Double.NaN;
		String name = counter == 0 ? "THL" : "THH";
		if (b("initialScans"))
		{
			edges0[counter] = scanAtAdj(0, "Scanning " + name + ", adjustment bits 0");
			edgesMax[counter] = scanAtAdj(EqualizationDevice.ADJ_MAX, "Scanning " + name + ", adjustment bits "
					+ EqualizationDevice.ADJ_MAX);
			if (Double.isNaN(target))
			{
				target = (mean(edges0[counter]) + mean(edgesMax[counter])) / 2;
			}
			if (b("optimizeTHRN"))
			{
				optimizeThresholdN(target);
			}
			if (b("optimizeDacPixel"))
			{
				optimizeDacPixel();
			}
			for (int p = 0; p < n; p++)
			{
				double e0 = edges0[counter][p];
				double range = edgesMax[counter][p] - e0;
				if (tested[p] && !Double.isNaN(e0) && range != 0 && !Double.isNaN(range))
				{
					setAdj(p, (int) Math.round((target - e0) / range * EqualizationDevice.ADJ_MAX));
				}
			}
		}
		int loops = i("loopCount");
		int[] prevAdj = new int[n];
		double[] prevEdge = new double[n];
		double[] slope = new double[n];
		Arrays.fill(prevEdge, Double.NaN);
		for (int p = 0; p < n; p++)
		{
			slope[p] = knownSlope(p);
		}
		for (int loop = 1; loop <= loops; loop++)
		{
			boolean[] test = new boolean[n];
			for (int p = 0; p < n; p++)
			{
				test[p] = tested[p] && !(b("fineTunning") && equalized[p]);
			}
			double[] e = findEdges(test, "Fine tuning " + name + ", loop " + loop + " of " + loops);
			int stuck = 0;
			for (int p = 0; p < n; p++)
			{
				if (!test[p])
				{
					continue;
				}
				current[p] = e[p];
				if (Double.isNaN(target))
				{
					target = mean(e);
				}
				int adj = EqualizationDevice.adj(cfg, p, counter);
				if (adj != prevAdj[p] && !Double.isNaN(prevEdge[p]) && !Double.isNaN(e[p]))
				{
					double s = (e[p] - prevEdge[p]) / (adj - prevAdj[p]);
					slope[p] = Math.abs(s) > 0.05 ? s : slope[p];
				}
				prevAdj[p] = adj;
				prevEdge[p] = e[p];
				equalized[p] = Math.abs(e[p] - target) <= tolerance(slope[p]);
				if (!equalized[p] && !Double.isNaN(e[p]))
				{
					int next = clampAdj(adj + (int) Math.round((target - e[p]) / slope[p]));
					stuck += next == adj ? 1 : 0;
					setAdj(p, next);
				}
			}
			if (b("optDacPixelEnabled") && stuck > i("maxMaskedPixels"))
			{
				raiseDacPixel();
			}
			report("Fine tuning " + name + ", loop " + loop + " of " + loops);
		}
		double[] e = findEdges(tested, "Checking " + name + " equalization");
		List<Integer> bad = new ArrayList<Integer>();
		for (int p = 0; p < n; p++)
		{
			if (tested[p])
			{
				current[p] = e[p];
				equalized[p] = Math.abs(e[p] - target) <= tolerance(slope[p]);
				if (!equalized[p])
				{
					bad.add(p);
				}
			}
		}
		final double t = target;
		bad.sort((x, y) -> Double.compare(dist(current[y], t), dist(current[x], t)));
		for (int k = 0; k < Math.min(bad.size(), Math.max(0, i("maxMaskedPixels"))); k++)
		{
			EqualizationDevice.setCounting(cfg, bad.get(k), false);
		}
		dev.setConfig(cfg);
		report(name + " equalized to " + Math.round(target) + ": " + count(equalized) + " pixels equalized, "
				+ Math.max(0, bad.size() - i("maxMaskedPixels")) + " not equalized");
	}

	private static double dist(double edge, double target)
	{
		return Double.isNaN(edge) ? Double.MAX_VALUE : Math.abs(edge - target);
	}

	/** Edges of the tested pixels with every adjustment at one value. */
	private double[] scanAtAdj(int value, String status) throws Stop
	{
		for (int p = 0; p < dev.pixels; p++)
		{
			if (tested[p])
			{
				setAdj(p, value);
			}
		}
		double[] e = findEdges(tested, status);
		report(status);
		return e;
	}

	/** DAC units per adjustment step, from the initial scans (1 if unknown). */
	private double knownSlope(int p)
	{
		if (edges0[counter] == null || edgesMax[counter] == null)
		{
			return 1;
		}
		double s = (edgesMax[counter][p] - edges0[counter][p]) / EqualizationDevice.ADJ_MAX;
		return Double.isNaN(s) || Math.abs(s) < 0.05 ? 1 : s;
	}

	private static double tolerance(double slope)
	{
		return Math.max(1, Math.abs(slope) / 2);
	}

	private void setAdj(int p, int value)
	{
		EqualizationDevice.setAdj(cfg, p, counter, clampAdj(value));
	}

	private static int clampAdj(int value)
	{
		return Math.max(0, Math.min(EqualizationDevice.ADJ_MAX, value));
	}

	/** ThresholdN so that the target lies midway between the edges at the adjustment ends (two steps). */
	private void optimizeThresholdN(double target) throws Stop
	{
		int dac = dev.dac("ThresholdN");
		String status = "Finding optimal ThresholdN";
		if (dac < 0)
		{
			stepDone(status);
			stepDone(status);
			return;
		}
		int orig = dev.getDac(dac);
		int delta = orig + 16 <= dev.dacMax(dac) ? 16 : -16;
		double[] e0 = edges0[counter];
		dev.setDac(dac, orig + delta);
		double[] probe = scanAtAdj(0, status);
		double k = (mean(probe) - mean(e0)) / delta;
		if (Double.isNaN(k) || Math.abs(k) < 0.05)
		{
			dev.setDac(dac, orig);
			stepDone("ThresholdN does not move the edges: kept at " + orig);
			return;
		}
		double mid = (mean(e0) + mean(edgesMax[counter])) / 2;
		dev.setDac(dac, (int) Math.max(0, Math.min(dev.dacMax(dac), Math.round(orig + (target - mid) / k))));
		double[] moved = scanAtAdj(0, status);
		for (int p = 0; p < dev.pixels; p++)
		{
			edgesMax[counter][p] += moved[p] - e0[p];
		}
		edges0[counter] = moved;
	}

	/** DACpixel so that the adjustment range covers the spread of the edges (two steps). */
	private void optimizeDacPixel() throws Stop
	{
		int dac = dev.dac("DACpixel", "DacPixel");
		String status = "Finding optimal DACpixel";
		if (dac < 0)
		{
			stepDone(status);
			stepDone(status);
			return;
		}
		double[] e0 = edges0[counter];
		double need = 1.1 * (percentile(e0, 0.99) - percentile(e0, 0.01));
		double have = mean(edgesMax[counter]) - mean(e0);
		int orig = dev.getDac(dac);
		int delta = i("optDacPixel") > 0 ? i("optDacPixel") : 10;
		delta = orig + delta <= dev.dacMax(dac) ? delta : -delta;
		dev.setDac(dac, orig + delta);
		double[] probe = scanAtAdj(EqualizationDevice.ADJ_MAX, status);
		double k = (mean(probe) - mean(e0) - have) / delta;
		if (Double.isNaN(k) || Math.abs(k) < 0.01)
		{
			dev.setDac(dac, orig);
			stepDone("DACpixel does not change the adjustment range: kept at " + orig);
			return;
		}
		dev.setDac(dac, (int) Math.max(0, Math.min(dev.dacMax(dac), Math.round(orig + (need - have) / k))));
		edgesMax[counter] = scanAtAdj(EqualizationDevice.ADJ_MAX, status);
	}

	/** Widens the adjustment range during fine tuning when too many pixels are stuck at its ends. */
	private void raiseDacPixel()
	{
		int dac = dev.dac("DACpixel", "DacPixel");
		if (dac >= 0)
		{
			int v = dev.getDac(dac);
			dev.setDac(dac, Math.min(dev.dacMax(dac), v + Math.max(1, i("optDacPixel"))));
		}
	}

	/**
	 * One threshold-finder step: scans the threshold of the counter upward from 0, spacing x spacing
	 * times with only one pixel of each spacing square counting, until every tested pixel has stopped
	 * responding (counting noise, or the test pulses) after it responded; the edge is the first
	 * threshold at which it stopped (NaN: none).
	 */
	private double[] findEdges(boolean[] test, String status) throws Stop
	{
		int n = dev.pixels;
		double[] e = new double[n];
		Arrays.fill(e, Double.NaN);
		int total = count(test);
		int found = 0;
		int spacing = Math.max(1, i("spacing"));
		int thrDac = dev.thresholdDac(counter);
		int max = dev.dacMax(thrDac);
		for (int sq = 0; sq < spacing * spacing && found < total; sq++)
		{
			boolean[] sub = new boolean[n];
			byte[] scanCfg = cfg.clone();
			int left = 0;
			for (int p = 0; p < n; p++)
			{
				sub[p] = test[p] && dev.column(p) % spacing == sq % spacing && dev.row(p) % spacing == sq / spacing;
				left += sub[p] ? 1 : 0;
				if (spacing > 1 || sub[p])
				{
					EqualizationDevice.setCounting(scanCfg, p, sub[p] || (spacing == 1 && tested[p]));
				}
			}
			if (left == 0)
			{
				continue;
			}
			dev.setConfig(scanCfg);
			boolean[] responded = new boolean[n];
			double level = -1;
			for (int t = 0; t <= max && left > 0; t++)
			{
				double[] counts = acquireAt(thrDac, t);
				lastThreshold = t;
				if (level < 0)
				{
					// noise: half the counts at the noisy end; test pulses: half the pulses
					double top = 0;
					for (int p = 0; p < n; p++)
					{
						top = sub[p] ? Math.max(top, counts[p]) : top;
					}
					level = b("useTP") ? Math.max(1, i("tpCount") / 2.0) : Math.max(1, top / 2);
				}
				for (int p = 0; p < n; p++)
				{
					if (!sub[p] || !Double.isNaN(e[p]))
					{
						continue;
					}
					if (counts[p] >= level)
					{
						responded[p] = true;
					} else if (responded[p])
					{
						e[p] = t;
						left--;
						found++;
					}
				}
				progress(spacing, t, total - found, Math.min(99, (int) (100L * found / total)));
			}
		}
		dev.setConfig(cfg);
		progress(spacing, lastThreshold, total - found, 100);
		return e;
	}

	private double[] acquireAt(int thrDac, int threshold) throws Stop
	{
		if (aborted)
		{
			throw new Stop("Equalization aborted.");
		}
		dev.setDac(thrDac, threshold);
		double[] counts = b("useTP")
				? dev.acquireTestPulses(d("tpHeight1"), d("tpHeight2"), d("tpPeriod"), Math.max(1, i("tpCount")))
				: dev.acquire(d("acqTime"));
		if (aborted)
		{
			throw new Stop("Equalization aborted.");
		}
		if (counts == null)
		{
			throw new Stop("Acquisition failed.");
		}
		return counts;
	}

	/** A step that needs no scan. */
	private void stepDone(String status) throws Stop
	{
		if (aborted)
		{
			throw new Stop("Equalization aborted.");
		}
		progress(Math.max(1, i("spacing")), lastThreshold, 0, 100);
		report(status);
	}

	private void progress(int spacing, int threshold, int toTest, int percent)
	{
		EqualizationLib.callback("thresholdFinderProgress", devID, spacing, threshold, toTest, percent);
	}

	/** Reports means and sigmas (the current counter from the latest edges), equalized and masked pixels. */
	private void report(String status)
	{
		int equalizedCount = 0;
		int masked = 0;
		if (cfg != null && tested != null)
		{
			double[] latest = latestEdges();
			stats[counter][0] = mean(latest);
			stats[counter][1] = sigma(latest, stats[counter][0]);
			equalizedCount = count(equalized);
			for (int p = 0; p < dev.pixels; p++)
			{
				masked += EqualizationDevice.counting(cfg, p) ? 0 : 1;
			}
		}
		EqualizationLib.callback("equalizationProgress", devID, stats[0][0], stats[1][0], stats[0][1], stats[1][1],
				equalizedCount, masked, status);
	}

	/** The current edges where measured, else the edges of the last initial scan. */
	private double[] latestEdges()
	{
		double[] out = current.clone();
		double[] fallback = edgesMax[counter] != null ? edgesMax[counter] : edges0[counter];
		for (int p = 0; p < out.length && fallback != null; p++)
		{
			out[p] = Double.isNaN(out[p]) ? fallback[p] : out[p];
		}
		return out;
	}

	/** Mean over the tested, counting pixels with an edge. */
	private double mean(double[] e)
	{
		double sum = 0;
		int k = 0;
		for (int p = 0; e != null && p < e.length; p++)
		{
			if (tested[p] && EqualizationDevice.counting(cfg, p) && !Double.isNaN(e[p]))
			{
				sum += e[p];
				k++;
			}
		}
		return k == 0 ? Double.NaN : sum / k;
	}

	private double sigma(double[] e, double mean)
	{
		double sum = 0;
		int k = 0;
		for (int p = 0; e != null && p < e.length; p++)
		{
			if (tested[p] && EqualizationDevice.counting(cfg, p) && !Double.isNaN(e[p]))
			{
				sum += (e[p] - mean) * (e[p] - mean);
				k++;
			}
		}
		return k < 2 ? Double.NaN : Math.sqrt(sum / (k - 1));
	}

	private double percentile(double[] e, double q)
	{
		double[] v = new double[e.length];
		int k = 0;
		for (int p = 0; p < e.length; p++)
		{
			if (tested[p] && !Double.isNaN(e[p]))
			{
				v[k++] = e[p];
			}
		}
		if (k == 0)
		{
			return Double.NaN;
		}
		Arrays.sort(v, 0, k);
		return v[(int) Math.min(k - 1, Math.round(q * (k - 1)))];
	}

	private static int count(boolean[] a)
	{
		int k = 0;
		for (boolean x : a)
		{
			k += x ? 1 : 0;
		}
		return k;
	}
}
