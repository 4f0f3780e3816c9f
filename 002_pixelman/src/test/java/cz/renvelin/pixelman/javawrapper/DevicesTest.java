/*
 * Runs the shared library's device helpers (HW info items, DACs, Frame, ChipAttribs and PixCfg)
 * against the first device of type 3 found through PixelmanFuncs. The tests that change a HW item,
 * the DACs, a chip attribute or the device bits undo the change at the end.
 */
package cz.renvelin.pixelman.javawrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cz.renvelin.jplugininterface.structs.DataTypes;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.easyapi.ChipAttribs;
import cz.renvelin.pixelman.shared.easyapi.DACs;
import cz.renvelin.pixelman.shared.easyapi.Frame;
import cz.renvelin.pixelman.shared.easyapi.PixCfg;
import cz.renvelin.pixelman.shared.mpxutils.HwInfoItemMgr;

/**
 * The shared library's device jobs (easyapi, HW info items) through PixelmanFuncs over the host
 * stand-in's devices (a Timepix quad, a Medipix3): they need the program's PixelmanFuncs, so they
 * are tested here rather than in the shared library's module.
 */
public class DevicesTest
{
	private final PixelmanFuncs funcs = new PixelmanFuncs();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public DevicesTest()
	{
		// The easyapi classes reach the host through SharedFuncs, so it gets these funcs before
		// each test.
		SharedFuncs.mPixelmanFuncs = funcs;
	}

	/**
	 * Returns the first listed device whose info can be read (result 0) and whose mpxType matches,
	 * leaving that device's info in info. When there is none, fail throws, so the -1 is never
	 * returned.
	 */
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

	@Test
	public void hwInfoItemReadInTwoPassesAndWrittenBack()
	{
		int dev = device(3, new DevInfo());
		HwInfoItemMgr items = new HwInfoItemMgr(funcs, dev);
		// HV is read as text and must parse as a number; it is raised by 25.5, read back, then
		// restored.
		String old = items.getHwInfoItem("HV");
		double value = Double.parseDouble(old) + 25.5;
		assertTrue(items.setHwInfoItem("HV", String.valueOf(value)));
		assertEquals(value, Double.parseDouble(items.getHwInfoItem("HV")), 0);
		items.setHwInfoItem("HV", old);
	}

	@Test
	public void easyapiDacSetOnOneChipReadsBackFromTheDevice()
	{
		int dev = device(3, new DevInfo());
		DACs dacs = DACs.create(dev);
		// Chip 1's THL becomes chip 0's value plus 77. Fresh DACs read from the device must show
		// that on chip 1 and the old value on chip 0.
		int other = dacs.getDAC("THL", 0);
		assertTrue(dacs.setDAC("THL", 1, other + 77));
		DACs again = DACs.create(dev);
		assertEquals(other + 77, again.getDAC("THL", 1));
		assertEquals(other, again.getDAC("THL", 0));
		// Restores the default DACs.
		funcs.mpxCtrlSetDACsDefault(dev);
	}

	@Test
	public void easyapiFrameReadsThePixelsOfTheLastAcquisition()
	{
		DevInfo info = new DevInfo();
		int dev = device(3, info);
		// One frame of 0.02 is acquired, and its counts are also fetched as doubles to compare
		// with what Frame reads.
		assertEquals(0, funcs.mpxCtrlPerformFrameAcq(dev, 1, 0.02, 0, null));
		double[] counts = new double[info.pixCount];
		funcs.mpxCtrlGetFrameDouble(dev, counts, 0, 0);
		Frame frame = Frame.getLastAcqFrame(dev);
		assertEquals(info.pixCount, frame.getWidth() * frame.getHeight());
		frame.lock();
		// A pixel near the middle: with a 256-wide, 65536-pixel matrix this is 32768 + 128 =
		// 32896, which is column 128 of row 128.
		int pixel = info.pixCount / 2 + info.rowLen / 2;
		// Frame keeps its own pixel type, so the value is read with the getter for that type.
		double read = frame.getType() == Frame.TYPE_DOUBLE ? frame.getDouble(pixel)
				: frame.getType() == Frame.TYPE_I16 ? frame.getShort(pixel) : frame.getInt(pixel);
		frame.unlock();
		assertTrue(counts[pixel] > 0);
		assertEquals(counts[pixel], read, 0);
	}

	@Test
	public void easyapiChipAttributeAddedAndSetIsSeenByANewInstance()
	{
		int dev = device(3, new DevInfo());
		ChipAttribs attribs = ChipAttribs.create(dev);
		assertTrue(attribs.addAttrib(2, "Bias", "bias voltages", DataTypes.TYPE_DOUBLE, 2, "1.5 -3"));
		// Values come back in double form, so "-3" reads as "-3.0".
		assertEquals("1.5 -3.0", ChipAttribs.create(dev).getAttribStrValue(2, "Bias"));
		assertTrue(attribs.setAttribStrValue(2, "Bias", "7 8.25"));
		ChipAttribs again = ChipAttribs.create(dev);
		assertEquals("7.0 8.25", again.getAttribStrValue(2, "Bias"));
		assertEquals(2, again.getChipNumberFromID(again.getChipID(2)));
		int count = attribs.getCount(2);
		assertTrue(attribs.removeAttrib(2, "Bias"));
		assertEquals(count - 1, attribs.getCount(2));
	}

	@Test
	public void easyapiFrameAttributesAndConvertedDataKeepTheirValues()
	{
		Frame frame = Frame.createFrame("attribs", 2, 2, Frame.TYPE_DOUBLE, "test");
		assertTrue(frame.addAttrib("Gains", "per chip", new int[] { 1, 300 }));
		assertTrue(frame.addAttrib("Offsets", "per chip", new double[] { 0.5, -2 }));
		// Int attributes read back without decimals, and double ones with them.
		assertEquals("1 300", frame.getAttrib("Gains"));
		assertEquals("0.5 -2.0", frame.getAttrib("Offsets"));
		assertTrue(frame.setAttrib("Gains", new int[] { 7, 65536 }));
		assertEquals("7 65536", frame.getAttrib("Gains"));
		frame.lock();
		frame.putDouble(3, 1234);
		frame.unlock();
		// 1234 fits in 16 bits, so conversion to TYPE_I16 keeps it.
		assertTrue(frame.convertToType(Frame.TYPE_I16));
		frame.lock();
		assertEquals(1234, frame.getShort(3));
		frame.close();
	}

	@Test
	public void easyapiPixelConfigurationSavedTwiceLoadsBack() throws Exception
	{
		PixCfg cfg = PixCfg.create(device(3, new DevInfo()), true);
		File first = tmp.newFile(), second = tmp.newFile();
		cfg.maskBit(5, true);
		assertEquals(0, cfg.saveToFile(first.getPath()));
		assertEquals(0, cfg.saveToFile(second.getPath()));
		// The second save must write exactly getByteSize bytes.
		assertEquals(cfg.getByteSize(), second.length());
		cfg.maskBit(5, false);
		// Loading the first file, which was saved while bit 5 was masked, undoes the unmasking.
		assertEquals(0, cfg.loadFromFile(first.getPath()));
		assertTrue(cfg.masked(5));
	}

	@Test
	public void easyapiSetsTheTimepixModeBitsOnly()
	{
		int dev = device(3, new DevInfo());
		PixCfg cfg = PixCfg.create(dev, true);
		cfg.resetDeviceBits();
		// Mode 2 is set on the device and read back; no pixel may be masked or carry a test bit.
		assertEquals(0, cfg.setDeviceTpxMode(dev, 2));
		assertTrue(cfg.getFromDevice());
		assertEquals(2, cfg.getMatrixMode());
		assertEquals(0, cfg.getMaskedCount());
		assertEquals(0, cfg.getTestBitCount());
		cfg.resetDeviceBits();
	}
}
