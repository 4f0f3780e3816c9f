/*
 * Stand-in part of the native library JEqualizationLib (EqualizationLib): the gain scan. It steps
 * the threshold of a counter from dacFrom to dacTo, taking at each step a frame of test pulses of
 * qIn electrons and a frame without pulses of the same length; per pixel the noise edge is where
 * the pulse-free frame changes between noisy and quiet, the pulse edge the end of the band counting
 * the pulses farther from it. Gain = (pulse edge - noise edge) / charge [DAC/ke], averaged; noise =
 * the spread of the noise edges in electrons; sigma = the spread of the gains. The plugin's progress
 * callback is called at each state and stops the scan when it returns non-zero.
 */
package hoststub;

import java.util.Arrays;

class EqualizationGainScan
{
	/** Test pulse period [s]. */
	private static final double PERIOD = 1e-5;

	private final int devID;
	private final boolean thh;
	private final int pulses;
	private final int qIn;
	private final boolean lowGain;
	private final int dacFrom;
	private final int dacTo;
	private final int dacStep;

	EqualizationGainScan(int devID, boolean thh, int pulses, int qIn, boolean lowGain, int dacFrom, int dacTo,
			int dacStep)
	{
		this.devID = devID;
		this.thh = thh;
		this.pulses = Math.max(1, pulses);
		this.qIn = qIn;
		this.lowGain = lowGain;
		this.dacFrom = dacFrom;
		this.dacTo = dacTo;
		this.dacStep = dacStep;
	}

	/** 0 = done, 1 = stopped by the progress callback, -1 = failed; results are filled from what was scanned. */
	int run(double[] results)
	{
		Arrays.fill(results, 0, 3, Double.NaN);
		EqualizationDevice dev = new EqualizationDevice(devID);
		if (!dev.lock())
		{
			return -1;
		}
		short[] dacsBefore = dev.getDacs();
		byte[] cfgBefore = dev.getConfig();
		int selBefore = dev.selectCounter(thh ? 1 : 0);
		try
		{
			return scan(dev, cfgBefore.clone(), results);
		} finally
		{
			dev.setDacs(dacsBefore);
			dev.setConfig(cfgBefore);
			dev.selectCounter(selBefore);
			HostDevices.mpxCtrlCloseFrames(devID);
			dev.unlock();
		}
	}

	private int scan(EqualizationDevice dev, byte[] cfg, double[] results)
	{
		int thrDac = dev.thresholdDac(thh ? 1 : 0);
		int max = dev.dacMax(thrDac);
		int from = Math.max(0, Math.min(max, dacFrom));
		int to = Math.max(0, Math.min(max, dacTo));
		int step = (to >= from ? 1 : -1) * Math.max(1, Math.abs(dacStep));
		if (progress(0, from, 0))
		{
			return 1;
		}
		long[] good = new long[1];
		HostDevices.mpxCtrlPerformDigitalTest(devID, good, null, false, 0);
		if (progress(1, from, (int) good[0]))
		{
			return 1;
		}
		for (int p = 0; p < dev.pixels; p++)
		{
			EqualizationDevice.setGain(cfg, p, !lowGain);
		}
		dev.setConfig(cfg);
		if (progress(2, from, 0) || progress(3, from, 0))
		{
			return 1;
		}
		int n = dev.pixels;
		double charge = qIn / 1000.0;
		double exposure = pulses * PERIOD;
		// the noise level of each pixel: the larger count at the two ends of the scan
		dev.setDac(thrDac, from);
		double[] a = dev.acquire(exposure);
		dev.setDac(thrDac, to);
		double[] b = dev.acquire(exposure);
		if (a == null || b == null)
		{
			return -1;
		}
		double[] noiseEdge = nan(n);
		double[] firstPulse = nan(n);
		double[] lastPulse = nan(n);
		boolean[] noisyAtStart = new boolean[n];
		int done = 0;
		int rc = 0;
		int t = from;
		for (boolean first = true; step > 0 ? t <= to : t >= to; t += step, first = false)
		{
			dev.setDac(thrDac, t);
			if (progress(4, t, done))
			{
				rc = 1;
				break;
			}
			double[] tp = dev.acquireTestPulses(charge, charge, PERIOD, pulses);
			double[] plain = dev.acquire(exposure);
			if (tp == null || plain == null)
			{
				rc = -1;
				break;
			}
			if (progress(5, t, done))
			{
				rc = 1;
				break;
			}
			for (int p = 0; p < n; p++)
			{
				if (!EqualizationDevice.counting(cfg, p))
				{
					continue;
				}
				double ref = Math.max(a[p], b[p]);
				boolean noisy = ref >= 4 && plain[p] >= ref / 2;
				if (first)
				{
					noisyAtStart[p] = noisy;
				} else if (Double.isNaN(noiseEdge[p]) && noisy != noisyAtStart[p])
				{
					noiseEdge[p] = t;
				}
				if (tp[p] - plain[p] >= pulses / 2.0)
				{
					done += Double.isNaN(firstPulse[p]) ? 1 : 0;
					firstPulse[p] = Double.isNaN(firstPulse[p]) ? t : firstPulse[p];
					lastPulse[p] = t;
				}
			}
			if (progress(6, t, done))
			{
				rc = 1;
				break;
			}
		}
		results(noiseEdge, firstPulse, lastPulse, charge, results);
		if (rc == 0)
		{
			progress(7, t - step, done);
		}
		return rc;
	}

	private static void results(double[] noiseEdge, double[] firstPulse, double[] lastPulse, double charge,
			double[] results)
	{
		double sum = 0;
		double sum2 = 0;
		double nsum = 0;
		double nsum2 = 0;
		int k = 0;
		for (int p = 0; p < noiseEdge.length; p++)
		{
			double ne = noiseEdge[p];
			if (Double.isNaN(ne) || Double.isNaN(firstPulse[p]))
			{
				continue;
			}
			double pe = Math.abs(firstPulse[p] - ne) > Math.abs(lastPulse[p] - ne) ? firstPulse[p] : lastPulse[p];
			double g = Math.abs(pe - ne) / charge;
			sum += g;
			sum2 += g * g;
			nsum += ne;
			nsum2 += ne * ne;
			k++;
		}
		if (k == 0 || charge <= 0)
		{
			return;
		}
		double gain = sum / k;
		results[0] = gain;
		results[1] = gain > 0 ? Math.sqrt(Math.max(0, nsum2 / k - (nsum / k) * (nsum / k))) / gain * 1000 : Double.NaN;
		results[2] = Math.sqrt(Math.max(0, sum2 / k - gain * gain));
	}

	private static double[] nan(int n)
	{
		double[] a = new double[n];
		Arrays.fill(a, Double.NaN);
		return a;
	}

	/** True when the plugin asks to stop. */
	private boolean progress(int state, int threshold, int pixelsDone)
	{
		return EqualizationLib.callback("gainProgressFunction", devID, state, threshold, pixelsDone) != 0;
	}
}
