package cz.renvelin.pixelman.javawrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.StringArrayRef;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.mpxutils.HwInfoItemMgr;

/** Device jobs through PixelmanFuncs over the host stand-in's devices (a Timepix quad, a Medipix3). */
public class DevicesTest
{
	private final PixelmanFuncs funcs = new PixelmanFuncs();

	private int device(int mpxType, DevInfo info)
	{
		for (int id : funcs.mpxCtrlGetMpxsList())
		{
			if (funcs.mpxCtrlGetDevInfo(id, info) == 0 && info.mpxType == mpxType)
			{
				return id;
			}
		}
		fail("no device of type " + mpxType);
		return -1;
	}

	private double[] acquire(int dev, double time, int pixels)
	{
		assertEquals(0, funcs.mpxCtrlPerformFrameAcq(dev, 1, time, 0, null));
		double[] data = new double[pixels];
		assertEquals(0, funcs.mpxCtrlGetFrameDouble(dev, data, 0, 0));
		return data;
	}

	/** Sets one DAC of every chip. */
	private void setDac(int dev, int chips, String name, int value)
	{
		StringArrayRef names = new StringArrayRef();
		int[] n = new int[1];
		funcs.mpxCtrlGetDACsNames(dev, names, new IntArrayRef(), n);
		short[] dacs = new short[chips * n[0]];
		funcs.mpxCtrlGetDACs(dev, dacs, dacs.length, -1);
		for (int k = 0; k < chips; k++)
		{
			dacs[k * n[0] + Arrays.asList(names.array).indexOf(name)] = (short) value;
		}
		assertEquals(0, funcs.mpxCtrlSetDACs(dev, dacs, dacs.length, -1));
	}

	@Test
	public void frameCountsFollowExposureThresholdAndMask()
	{
		DevInfo info = new DevInfo();
		int dev = device(3, info);
		int w = info.rowLen;
		funcs.mpxCtrlSetDACsDefault(dev);
		funcs.mpxCtrlResetPixelsCfg(dev, -1);
		SharedFuncsNative.setPixCfgBits(5, 6, 7, 8, SharedFuncsNative.MASK_BITS, 0, dev, w, info.pixCount / w);
		int masked = 7 * w + 5;

		double[] a = acquire(dev, 0.02, info.pixCount);
		double[] b = acquire(dev, 0.04, info.pixCount);
		assertEquals(0, a[masked], 0);
		assertEquals(0, b[masked], 0);
		int counting = 0;
		for (int i = 0; i < a.length; i++)
		{
			assertEquals(2 * a[i], b[i], 1.0);
			counting += a[i] > 0 ? 1 : 0;
		}
		assertEquals(info.pixCount - 1, counting);

		// past every pixel's noise edge all unmasked pixels count the same noise, far above the source
		setDac(dev, info.numberOfChips, "THL", 1023);
		double[] noisy = acquire(dev, 0.02, info.pixCount);
		assertEquals(0, noisy[masked], 0);
		double noise = noisy[0];
		assertTrue(noise > Arrays.stream(a).max().getAsDouble());
		for (int i = 0; i < noisy.length; i++)
		{
			assertEquals(i == masked ? 0 : noise, noisy[i], 0);
		}
		// a threshold out of the source's reach counts nothing
		setDac(dev, info.numberOfChips, "THL", 0);
		assertEquals(0, Arrays.stream(acquire(dev, 0.02, info.pixCount)).max().getAsDouble(), 0);
		funcs.mpxCtrlSetDACsDefault(dev);
		funcs.mpxCtrlResetPixelsCfg(dev, -1);
	}

	@Test
	public void seriesFiresCallbacksInOrderAndAbortFromAcqCompletedEndsIt()
	{
		int dev = device(4, new DevInfo());
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		AtomicInteger abortAfter = new AtomicInteger(0);
		String[] names = {"AcqStarted", "AcqPreReadData", "AcqCompleted", "AcqSerCompleted"};
		List<CallbackFuncInterface> callbacks = new ArrayList<CallbackFuncInterface>();
		for (String name : names)
		{
			CallbackFuncInterface cb = (param, userData) -> {
				if (param != dev)
				{
					return;
				}
				events.add(name);
				if (name.equals("AcqCompleted") && Collections.frequency(events, name) == abortAfter.get())
				{
					funcs.mpxCtrlAbortOperation(dev);
				}
			};
			callbacks.add(cb);
			funcs.registerCallback("mpxctrl", name, cb, 0);
		}
		try
		{
			assertEquals(0, funcs.mpxCtrlPerformFrameAcq(dev, 2, 0.001, 0, null));
			assertEquals(Arrays.asList("AcqStarted", "AcqPreReadData", "AcqCompleted", "AcqStarted", "AcqPreReadData",
					"AcqCompleted", "AcqSerCompleted"), events);

			events.clear();
			abortAfter.set(2);
			assertNotEquals(0, funcs.mpxCtrlPerformFrameAcq(dev, 10, 0.001, 0, null));
			assertEquals(2, Collections.frequency(events, "AcqCompleted"));
			assertEquals(0, Collections.frequency(events, "AcqSerCompleted"));
			long[] filled = new long[1];
			funcs.mpxCtrlGetAcqInfo(dev, null, null, new int[1], filled);
			assertEquals(2, filled[0]);
			assertEquals(0, funcs.mpxCtrlGetFrameID(dev, 1, new int[1]));
			assertNotEquals(0, funcs.mpxCtrlGetFrameID(dev, 2, new int[1]));
		} finally
		{
			for (int i = 0; i < names.length; i++)
			{
				funcs.unregisterCallback("mpxctrl", names[i], callbacks.get(i), 0);
			}
		}
	}

	@Test
	public void dacsSetAndReadBackPerChipAndForAllChips()
	{
		DevInfo info = new DevInfo();
		int dev = device(3, info);
		IntArrayRef bits = new IntArrayRef();
		int[] n = new int[1];
		assertEquals(0, funcs.mpxCtrlGetDACsNames(dev, new StringArrayRef(), bits, n));
		int chips = info.numberOfChips;
		short[] all = new short[chips * n[0]];
		for (int i = 0; i < all.length; i++)
		{
			all[i] = (short) ((i * 7 + 3) % (1 << bits.array[i % n[0]]));
		}
		assertEquals(0, funcs.mpxCtrlSetDACs(dev, all, all.length, -1));
		short[] back = new short[all.length];
		assertEquals(0, funcs.mpxCtrlGetDACs(dev, back, back.length, -1));
		assertArrayEquals(all, back);
		short[] chip2 = new short[n[0]];
		assertEquals(0, funcs.mpxCtrlGetDACs(dev, chip2, n[0], 2));
		assertArrayEquals(Arrays.copyOfRange(all, 2 * n[0], 3 * n[0]), chip2);

		short[] chip1 = new short[n[0]];
		Arrays.fill(chip1, (short) 1);
		assertEquals(0, funcs.mpxCtrlSetDACs(dev, chip1, n[0], 1));
		funcs.mpxCtrlGetDACs(dev, back, back.length, -1);
		System.arraycopy(chip1, 0, all, n[0], n[0]);
		assertArrayEquals(all, back);
		funcs.mpxCtrlSetDACsDefault(dev);
	}

	@Test
	public void pixelConfigurationSavedAndLoadedInEachFormat() throws Exception
	{
		DevInfo info = new DevInfo();
		int dev = device(3, info);
		int size = info.pixCount;
		byte[] cfg = new byte[size];
		for (int g = 0; g < size; g++)
		{
			// mask bit, test bit off, THL adj. bits 2-5, mode bits 6-7 (one byte per Timepix pixel)
			cfg[g] = (byte) ((g % 3 == 0 ? 0 : 1) | 2 | (g % 16) << 2 | (g / 65536) << 6);
		}
		ByteBuffer buf = ByteBuffer.allocateDirect(size);
		buf.put(cfg);
		assertEquals(0, funcs.mpxCtrlSetPixelsCfg(dev, buf, size, -1));
		File dir = Files.createTempDirectory("devtest").toFile();
		try
		{
			String bpc = new File(dir, "cfg.bpc").getPath();
			assertEquals(0, funcs.mpxCtrlSavePixelsCfg(dev, bpc, false));
			funcs.mpxCtrlResetPixelsCfg(dev, -1);
			assertEquals(0, funcs.mpxCtrlLoadPixelsCfg(dev, bpc, false));
			ByteBuffer back = ByteBuffer.allocateDirect(size);
			assertEquals(0, funcs.mpxCtrlGetPixelsCfg(dev, back, size, -1));
			byte[] loaded = new byte[size];
			back.get(loaded);
			assertArrayEquals(cfg, loaded);

			// the super matrix agrees with the pixel bits the preview reads and with the conversion
			ByteBuffer sm = ByteBuffer.allocateDirect(size);
			assertEquals(0, funcs.mpxCtrlGetSuperMatrixPixCfg(dev, sm, size));
			ByteBuffer conv = ByteBuffer.allocateDirect(size);
			assertEquals(0, funcs.mpxCtrlConvToSuperMatrix(dev, cfg, conv, size, 3));
			assertEquals(sm, conv);
			for (int s = 0; s < size; s += 4099)
			{
				int x = s % info.rowLen;
				int y = s / info.rowLen;
				assertEquals((sm.get(s) >> 2) & 15, SharedFuncsNative.getPixCfgBits(x, y, SharedFuncsNative.THL_BITS, dev));
				assertEquals(sm.get(s) & 1, SharedFuncsNative.getPixCfgBits(x, y, SharedFuncsNative.MASK_BITS, dev));
			}

			String txt = new File(dir, "thl.txt").getPath();
			assertEquals(0, funcs.mpxCtrlSavePixelsCfgAscii(dev, txt, 3, false));
			assertEquals(size / info.rowLen, Files.readAllLines(new File(txt).toPath()).size());
			funcs.mpxCtrlResetPixelsCfg(dev, -1);
			assertEquals(0, funcs.mpxCtrlLoadPixelsCfgAscii(dev, txt, 3, false));
			back.clear();
			funcs.mpxCtrlGetPixelsCfg(dev, back, size, -1);
			for (int g = 0; g < size; g++)
			{
				// only the THL adj. plane came back; the rest is in its reset state (unmasked, test off)
				assertEquals(3 | (g % 16) << 2, back.get(g) & 0xff);
			}
		} finally
		{
			for (File f : dir.listFiles())
			{
				f.delete();
			}
			dir.delete();
			funcs.mpxCtrlResetPixelsCfg(dev, -1);
		}
	}

	@Test
	public void hwInfoItemReadInTwoPassesAndWrittenBack()
	{
		int dev = device(3, new DevInfo());
		HwInfoItemMgr items = new HwInfoItemMgr(funcs, dev);
		String old = items.getHwInfoItem("HV");
		double value = Double.parseDouble(old) + 25.5;
		assertTrue(items.setHwInfoItem("HV", String.valueOf(value)));
		assertEquals(value, Double.parseDouble(items.getHwInfoItem("HV")), 0);
		items.setHwInfoItem("HV", old);
	}
}
