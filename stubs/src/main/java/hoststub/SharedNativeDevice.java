/*
 * Stand-in for the device part of the shared native library behind SharedFuncsNative: the pixel
 * configuration functions (over a device's super matrix or a frame of its size), shiftTHL and the
 * Medipix3 sub-frames, working on the stand-in devices of HostDevices.
 */
package hoststub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import cz.renvelin.jplugininterface.structs.DataTypes;

public class SharedNativeDevice
{
	/**
	 * Clears a field for all pixels (0 unmask, 1 test pulses off, 2 THL adj., 3 THH adj.) or sets
	 * the Timepix mode of all pixels (4 Medipix, 5 ToT, 6 Timepix 1-hit, 7 Timepix).
	 */
	public static void resetPixCfgBits(int what, int devID)
	{
		Device d = HostDevices.device(devID);
		if (d == null || what < 0 || what > 7)
		{
			return;
		}
		int field = what < 4 ? what : Device.MODE;
		int value = what <= Device.TEST ? 1 : what < 4 ? 0 : what - 4;
		synchronized (d)
		{
			for (int g = 0; g < d.pixels(); g++)
			{
				d.setField(g, field, value);
			}
		}
		HostDevices.pixCfgChanged(d);
	}

	/** Sets a field (0 mask .. 5 gain) of the pixels of [fromX,toX) x [fromY,toY) of a frame of width x height. */
	public static int setPixCfgBits(int fromX, int toX, int fromY, int toY, int field, int value, int devID,
			int width, int height)
	{
		return setBits(fromX, toX, fromY, toY, field, value, devID, width, height, null, 0);
	}

	/** As setPixCfgBits, for the pixels whose value in the frame data (doubles) is above the threshold. */
	public static int setPixCfgBitsCount(int fromX, int toX, int fromY, int toY, int field, int value, int devID,
			int width, int height, ByteBuffer data, double threshold)
	{
		return data == null ? -1 : setBits(fromX, toX, fromY, toY, field, value, devID, width, height, data, threshold);
	}

	private static int setBits(int fromX, int toX, int fromY, int toY, int field, int value, int devID, int width,
			int height, ByteBuffer data, double threshold)
	{
		Device d = HostDevices.device(devID);
		if (d == null || !d.hasField(field))
		{
			return -1;
		}
		DoubleBuffer counts = data == null ? null : doubles(data);
		synchronized (d)
		{
			for (int y = Math.max(0, fromY); y < Math.min(toY, height); y++)
			{
				for (int x = Math.max(0, fromX); x < Math.min(toX, width); x++)
				{
					int g = d.pixelAt(x, y, width, height);
					int i = y * width + x;
					if (g >= 0 && (counts == null || (i < counts.capacity() && counts.get(i) > threshold)))
					{
						d.setField(g, field, Math.max(0, Math.min(d.fieldMax(field), value)));
					}
				}
			}
		}
		HostDevices.pixCfgChanged(d);
		return 0;
	}

	/** A field of the pixel at (x, y) of the device's frame, -1 if there is none. */
	public static int getPixCfgBits(int x, int y, int field, int devID)
	{
		Device d = HostDevices.device(devID);
		if (d == null)
		{
			return -1;
		}
		synchronized (d)
		{
			int g = d.pixelAt(x, y, d.smWidth(), d.smHeight());
			if (g < 0)
			{
				g = d.pixelAt(x, y, Device.CHIP_SIZE * d.chips(), Device.CHIP_SIZE);
			}
			return d.field(g, field);
		}
	}

	/**
	 * Moves the THL adjustment of the pixels counting more than the threshold in the frame data
	 * (doubles, width x height) one step away from noise, or masks them where it is at its end.
	 */
	public static int shiftTHL(int devID, int width, int height, ByteBuffer data, double threshold)
	{
		Device d = HostDevices.device(devID);
		if (d == null || data == null)
		{
			return -1;
		}
		DoubleBuffer counts = doubles(data);
		synchronized (d)
		{
			for (int i = 0; i < width * height && i < counts.capacity(); i++)
			{
				int g = d.pixelAt(i % width, i / width, width, height);
				if (g < 0 || counts.get(i) <= threshold)
				{
					continue;
				}
				int adj = d.field(g, Device.THL) + d.quieterAdj();
				if (adj >= 0 && adj <= d.fieldMax(Device.THL))
				{
					d.setField(g, Device.THL, adj);
				} else
				{
					d.setField(g, Device.MASK, 0);
				}
			}
		}
		HostDevices.pixCfgChanged(d);
		return 0;
	}

	/**
	 * Gives a Medipix3 frame of both counters its two sub-frames, "Counter 0" (the frame's data) and
	 * "Counter 1" (the second counter of that acquisition).
	 */
	public static int createMpx3Subframes(int frameID, boolean constPixCfgBits)
	{
		double[] first = HostFrames.frameData(frameID);
		double[] second = null;
		for (int id = 0; HostDevices.device(id) != null && second == null; id++)
		{
			Device d = HostDevices.device(id);
			synchronized (d)
			{
				second = d.secondCounter.get(frameID);
			}
		}
		if (first == null || second == null)
		{
			return -1;
		}
		long[] w = new long[1];
		long[] h = new long[1];
		HostFrames.getFrameSize(frameID, w, h);
		double[][] data = {first, second};
		for (int k = 0; k < 2; k++)
		{
			int[] index = new int[1];
			if (HostFrames.createSubframe(frameID, index, w[0], h[0], DataTypes.TYPE_DOUBLE | 0x100) != 0)
			{
				return -1;
			}
			ByteBuffer b = ByteBuffer.allocate(data[k].length * 8).order(ByteOrder.LITTLE_ENDIAN);
			b.asDoubleBuffer().put(data[k]);
			HostFrames.setSubframeData(frameID, index[0], b, b.capacity());
			HostFrames.setSubframeName(frameID, index[0], "Counter " + k);
		}
		return 0;
	}

	private static DoubleBuffer doubles(ByteBuffer data)
	{
		ByteBuffer b = data.duplicate().order(ByteOrder.nativeOrder());
		b.clear();
		return b.asDoubleBuffer();
	}
}
