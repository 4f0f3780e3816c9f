package cz.renvelin.pixelman.javawrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DataTypes;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Frames saved in each format and loaded back, through PixelmanFuncs over the stand-in. */
public class FrameFilesTest
{
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private final PixelmanFuncs mFuncs = new PixelmanFuncs();

	private int frame(double[] values)
	{
		int[] id = new int[1];
		mFuncs.createFrame(id, 3, 2, DataTypes.TYPE_DOUBLE | PixelmanFuncsInterface.FCREATE_ZERO, "filetest");
		ByteBuffer b = ByteBuffer.allocateDirect(values.length * 8).order(ByteOrder.nativeOrder());
		b.asDoubleBuffer().put(values);
		mFuncs.setFrameData(id[0], b, b.capacity());
		return id[0];
	}

	private double[] load(String file, int index)
	{
		int[] id = new int[1];
		assertEquals(0, mFuncs.loadFrame(id, file, index));
		ByteBuffer b = ByteBuffer.allocateDirect(6 * 8).order(ByteOrder.nativeOrder());
		assertEquals(0, mFuncs.getFrameData(id[0], b, new long[] {b.capacity()}, DataTypes.TYPE_DOUBLE));
		double[] d = new double[6];
		b.asDoubleBuffer().get(d);
		String[] name = new String[1];
		mFuncs.getFrameName(id[0], name);
		ByteBuffer time = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
		assertEquals(0, mFuncs.getFrameAttrib(id[0], "Acq time", time, new long[] {8}, new int[1]));
		assertEquals("calib", name[0]);
		assertEquals(0.25, time.getDouble(0), 0);
		return d;
	}

	@Test
	public void eachFormatRoundTrips()
	{
		double[] values = {0, 1.5, 0, 7, -2, 0};
		int id = frame(values);
		mFuncs.setFrameName(id, "calib");
		mFuncs.addFrameAttrib(id, "Acq time", "Acquisition time", DataTypes.TYPE_DOUBLE,
				ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble(0.25).array(), 1);

		long[] formats = {2, 0x2002, 0x1002, 1 | 64, 0x2001 | 64, 0x1001 | 64};
		for (long flags : formats)
		{
			String file = new File(mFolder.getRoot(), "frame" + flags + ".txt").getPath();
			assertEquals(0, mFuncs.saveFrame(id, file, flags));
			int[] count = new int[1];
			assertEquals(0, mFuncs.getFrameCount(file, count));
			assertEquals(1, count[0]);
			assertArrayEquals("flags " + flags, values, load(file, 0), 0);
		}
		// binary I16 keeps the values as 16-bit integers
		String file16 = new File(mFolder.getRoot(), "frame16.bin").getPath();
		mFuncs.saveFrame(id, file16, 1 | 16);
		assertArrayEquals(new double[] {0, 1, 0, 7, -2, 0}, load(file16, 0), 0);
	}

	@Test
	public void appendedFramesLoadByIndex()
	{
		double[] first = {1, 2, 3, 4, 5, 6};
		double[] second = {6, 0, 4, 0, 2, 0};
		int a = frame(first);
		int b = frame(second);
		for (int id : new int[] {a, b})
		{
			mFuncs.setFrameName(id, "calib");
			mFuncs.addFrameAttrib(id, "Acq time", "", DataTypes.TYPE_DOUBLE,
					ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble(0.25).array(), 1);
		}
		for (long flags : new long[] {2, 0x1001})
		{
			String file = new File(mFolder.getRoot(), "series" + flags).getPath();
			mFuncs.saveFrame(a, file, flags | PixelmanFuncsInterface.FSAVE_APPEND);
			mFuncs.saveFrame(b, file, flags | PixelmanFuncsInterface.FSAVE_APPEND);
			int[] count = new int[1];
			mFuncs.getFrameCount(file, count);
			assertEquals(2, count[0]);
			assertArrayEquals(second, load(file, 1), 0);
			assertArrayEquals(first, load(file, 0), 0);
		}
	}
}
