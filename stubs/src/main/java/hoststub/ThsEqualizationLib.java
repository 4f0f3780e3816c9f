/*
 * Stand-in for the native library ThsEqualizationLib of the threshold equalization plugin
 * (the natives of cz.renvelin.pixelman.jthsequalization.NativeLib): one equalization object per
 * device (ThsEqualizationRun) whose threshold scans run on their own thread against the stand-in
 * device through the host calls and report through NativeLib.sendMessage; the getters serve the
 * distributions and statistics the scans found and may be called from inside sendMessage.
 * Parameters are named as the plugin passes them (its declared names differ in places).
 */
package hoststub;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ThsEqualizationLib
{
	private static final String NATIVE_LIB = "cz.renvelin.pixelman.jthsequalization.NativeLib";
	private static final Map<Integer, ThsEqualizationRun> runs = new HashMap<Integer, ThsEqualizationRun>();
	/** NativeLib.sendMessage of the plugin's class loader, found from the calling class. */
	private static volatile Method sendMessage;

	static ThsEqualizationRun run(int devNum)
	{
		synchronized (runs)
		{
			ThsEqualizationRun r = runs.get(devNum);
			if (r == null)
			{
				r = new ThsEqualizationRun(devNum);
				runs.put(devNum, r);
			}
			return r;
		}
	}

	/** Keeps sendMessage of the NativeLib class that calls in (the plugin's class loader holds it). */
	private static void noteCaller()
	{
		Class<?> c = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
						.filter(k -> k.getName().equals(NATIVE_LIB)).findFirst().orElse(null));
		if (c == null)
		{
			return;
		}
		try
		{
			sendMessage = c.getMethod("sendMessage", int.class, int.class, int.class, int.class);
		} catch (NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}
	}

	/** Calls NativeLib.sendMessage(devNum, msg, wParam, lParam) in the calling thread. */
	static void send(int devNum, int msg, int wParam, int lParam)
	{
		Method m = sendMessage;
		if (m == null)
		{
			return;
		}
		try
		{
			m.invoke(null, devNum, msg, wParam, lParam);
		} catch (Exception ex)
		{
			(ex.getCause() != null ? ex.getCause() : ex).printStackTrace();
		}
	}

	// ---- instances ----

	public static int initialize(long pixelmanFuncsPointer)
	{
		noteCaller();
		return 0;
	}

	public static int createEqClass(int devNum)
	{
		noteCaller();
		run(devNum);
		return 0;
	}

	public static int freeEqClass(int devNum)
	{
		ThsEqualizationRun r;
		synchronized (runs)
		{
			r = runs.remove(devNum);
		}
		if (r != null)
		{
			r.abort();
		}
		return 0;
	}

	// ---- equalization ----

	/** Returns at once; the equalization runs on its own thread and ends with UWM_THSEQ_FINISHED. */
	public static void Start(int devNum)
	{
		noteCaller();
		run(devNum).start();
	}

	public static void Abort(int devNum, boolean toStop)
	{
		if (toStop)
		{
			run(devNum).abort();
		}
	}

	/** The equalization in the calling thread: 0 done, 1 aborted, 2 failed. */
	public static int Equalize(int devNum)
	{
		noteCaller();
		return run(devNum).equalizeNow();
	}

	/** Balances the THL of the chips to the given chip by the equalized noise edges. */
	public static int BalanceChipsThl(int devNum, int chip)
	{
		return run(devNum).balanceChips(chip);
	}

	public static int MaskDistantPixels(int devNum, double inSigma)
	{
		return run(devNum).maskDistantPixels(inSigma);
	}

	/** Sets each chip's threshold value standard deviations of its equalized edges away from noise. */
	public static int SetThRelativeToNoise(int devNum, double value)
	{
		return run(devNum).setThRelativeToNoise(value);
	}

	// ---- parameters ----

	/** As passed: (dev, type, interpolate, from, to, step). */
	public static int SetEqParams(int devNum, int type, boolean interpolate, int from, int to, int step)
	{
		ThsEqualizationRun r = run(devNum);
		synchronized (r)
		{
			r.type = type;
			r.interpolate = interpolate;
			r.from = from;
			r.to = to;
			r.step = step;
		}
		return 0;
	}

	/** As passed: (dev, acqCount, acqSpacing, acqTime, thCount). */
	public static int SetAcqParams(int devNum, int acqCount, int spacing, double time, int thCount)
	{
		ThsEqualizationRun r = run(devNum);
		synchronized (r)
		{
			r.acqCount = acqCount;
			r.spacing = spacing;
			r.acqTime = time;
			r.thCount = thCount;
		}
		return 0;
	}

	/** As passed: (dev, acqSpacing, tpCount, tpHeight, tpPeriod). */
	public static int SetTpParams(int devNum, int spacing, int count, double height, double period)
	{
		ThsEqualizationRun r = run(devNum);
		synchronized (r)
		{
			r.tpCount = count;
			r.tpHeight = height;
			r.tpPeriod = period;
		}
		return 0;
	}

	public static void EnableThsOptim(int devNum, boolean enable)
	{
		run(devNum).thsOptim = enable;
	}

	public static void EnableThAutoRange(int devNum, boolean enable)
	{
		run(devNum).autoRange = enable;
	}

	public static void SetMaskingDigBad(int devNum, boolean mask)
	{
		run(devNum).maskDigBad = mask;
	}

	public static void EnableSetThCoarse(int devNum, boolean enable)
	{
		run(devNum).thCoarse = enable;
	}

	public static void SetBalanceChipsThl(int devNum, boolean balance)
	{
		run(devNum).balance = balance;
	}

	public static void EqChipsSeparately(int devNum, boolean separate)
	{
		run(devNum).separately = separate;
	}

	public static int SaveDistrib(int devNum, String path)
	{
		return run(devNum).saveDistrib(path);
	}

	// ---- getters (re-entrant: called from inside sendMessage) ----

	/** Instant distributions (points during the acquisitions) are off: DISTREADY draws them. */
	public static boolean InstantDistrib(int devNum)
	{
		return false;
	}

	public static int GetOperation(int devNum)
	{
		return run(devNum).operation;
	}

	public static double GetProgress(int devNum)
	{
		return run(devNum).progress();
	}

	/** As passed: (dev, chip, adjustment level, threshold); pixels of the chip with their edge there. */
	public static int GetDistribVal(int devNum, int chip, int adjVal, int th)
	{
		return run(devNum).distribVal(chip, adjVal, th);
	}

	public static double GetDistrDistance(int devNum, int chip)
	{
		return run(devNum).distrDistance(chip);
	}

	public static double GetOptimalDistance(int devNum, int chip)
	{
		return run(devNum).optimalDistance(chip);
	}

	public static double GetEqualMean(int devNum, int chip)
	{
		return run(devNum).stat(chip, ThsEqualizationRun.EQUALIZED, false);
	}

	public static double GetEqualStdDev(int devNum, int chip)
	{
		return run(devNum).stat(chip, ThsEqualizationRun.EQUALIZED, true);
	}

	public static double GetMaskMean(int devNum, int chip)
	{
		return run(devNum).maskStat(chip, false);
	}

	public static double GetMaskStdDev(int devNum, int chip)
	{
		return run(devNum).maskStat(chip, true);
	}

	/** As passed: (dev, chip, adjustment level). */
	public static double GetAdjMean(int devNum, int chip, int adjVal)
	{
		return run(devNum).stat(chip, adjVal, false);
	}

	public static double GetAdjStdDev(int devNum, int chip, int adjVal)
	{
		return run(devNum).stat(chip, adjVal, true);
	}

	/** Mean edge of the chip at the highest adjustment level. */
	public static double GetAdjMeanE(int devNum, int chip)
	{
		return run(devNum).stat(chip, ThsEqualizationRun.HIGHEST, false);
	}

	public static double GetAdjStdDevE(int devNum, int chip)
	{
		return run(devNum).stat(chip, ThsEqualizationRun.HIGHEST, true);
	}

	public static int GetMaskedPixels(int devNum, int chip)
	{
		return run(devNum).maskedPixels(chip);
	}

	public static int GetMaxThVal(int devNum)
	{
		return run(devNum).thMax;
	}

	public static int GetAdjLevelsCount(int devNum)
	{
		return run(devNum).adjLevels;
	}

	public static int GetThFrom(int devNum)
	{
		return run(devNum).lo;
	}

	/** One step past the last threshold scanned, so that From + k * Step reaches it. */
	public static int GetThTo(int devNum)
	{
		ThsEqualizationRun r = run(devNum);
		synchronized (r)
		{
			return r.lo + r.nTh * r.thStep;
		}
	}

	public static int GetThStep(int devNum)
	{
		return run(devNum).thStep;
	}

	public static int GetCurAdjVal(int devNum)
	{
		return run(devNum).curAdj;
	}

	public static int GetCurSubAcq(int devNum)
	{
		return run(devNum).curSubAcq;
	}

	public static int GetCurThVal(int devNum)
	{
		return run(devNum).curTh;
	}

	public static int GetCurThFrom(int devNum)
	{
		return GetThFrom(devNum);
	}

	/** The last threshold scanned. */
	public static int GetCurThTo(int devNum)
	{
		ThsEqualizationRun r = run(devNum);
		synchronized (r)
		{
			return r.lo + (r.nTh - 1) * r.thStep;
		}
	}

	public static int GetSubAcqCount(int devNum)
	{
		return run(devNum).subAcqCount;
	}

	public static boolean EqReady(int devNum)
	{
		return run(devNum).ready();
	}

	/** The types whose range can be found automatically (noise edge/centres, THH test pulses). */
	public static boolean SupportAutoRange(int devNum, int type)
	{
		return ThsEqualizationRun.autoRangeType(type);
	}
}
