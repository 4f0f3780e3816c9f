/*
 * Stand-in for the native library JEqualizationLib (the Medipix3 equalization behind
 * cz.renvelin.pixelman.jequalization.NativeFunctions): per device an equalization object that runs
 * threshold scans, chooses each pixel's adjustment bits, masks and reports statistics, and the gain
 * scan; all of it against the stand-in device through the host calls (EqualizationDevice), calling
 * the plugin's static progress methods the way the native library would.
 */
package hoststub;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EqualizationLib
{
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	/** The plugin's NativeFunctions class, whose static methods are the callbacks. */
	private static volatile Class<?> callbacks;
	private static final Map<Integer, EqualizationRun> RUNS = new ConcurrentHashMap<Integer, EqualizationRun>();

	/** Keeps the calling class; the host's function table is the host stand-in itself. */
	public static int initialize(long pixelmanFuncsPointer)
	{
		callbacks = WALKER.getCallerClass();
		return 0;
	}

	public static int createEqClass(int deviceID)
	{
		keepCaller(WALKER.getCallerClass());
		if (HostDevices.device(deviceID) == null)
		{
			return -1;
		}
		RUNS.put(deviceID, new EqualizationRun(deviceID));
		return 0;
	}

	public static int freeEqClass(int deviceID)
	{
		return RUNS.remove(deviceID) == null ? -1 : 0;
	}

	/** Copies the fields of the plugin's EqualizationParams for the next pass. */
	public static int setEqParams(int deviceID, Object params)
	{
		EqualizationRun run = RUNS.get(deviceID);
		if (run == null || params == null)
		{
			return -1;
		}
		run.setParams(params);
		return 0;
	}

	/** Runs one pass and returns when it is done: 0 = done, non-zero = failed or aborted. */
	public static int startEqualization(int deviceID)
	{
		keepCaller(WALKER.getCallerClass());
		EqualizationRun run = RUNS.get(deviceID);
		return run == null ? -1 : run.pass();
	}

	/** Makes a running pass end soon; callable from any thread. */
	public static int abortEqualization(int deviceID)
	{
		EqualizationRun run = RUNS.get(deviceID);
		if (run == null)
		{
			return -1;
		}
		run.abort();
		return 0;
	}

	/** Gain scan with test pulses of qIn electrons; results: gain [DAC/ke], noise [e-], sigma of the gain. */
	public static int gainScan(int deviceID, boolean thh, int testpulseCount, int qIn, boolean lowGain, int dacFrom,
			int dacTo, int dacStep, double[] results)
	{
		keepCaller(WALKER.getCallerClass());
		if (HostDevices.device(deviceID) == null || results == null || results.length < 3)
		{
			return -1;
		}
		return new EqualizationGainScan(deviceID, thh, testpulseCount, qIn, lowGain, dacFrom, dacTo, dacStep).run(results);
	}

	private static void keepCaller(Class<?> c)
	{
		if (callbacks == null)
		{
			callbacks = c;
		}
	}

	/** Calls a static callback of the plugin's NativeFunctions; 0 when there is none. */
	static int callback(String name, Object... args)
	{
		Class<?> c = callbacks;
		if (c == null)
		{
			return 0;
		}
		try
		{
			for (Method m : c.getMethods())
			{
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					Object r = m.invoke(null, args);
					return r instanceof Integer ? (Integer) r : 0;
				}
			}
		} catch (ReflectiveOperationException ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}
}
