/*
 * Stand-in for the acquisitions of the native host core on a detector device: blocking series of
 * frames (or an integral of them) counted from the device model, abortable from any thread and
 * from inside a callback, firing AcqPreStart, then per frame AcqStarted, AcqPreReadData and
 * AcqCompleted, and AcqSerCompleted when the series ends without an abort; files are written when
 * a name is given (the name itself for one frame, else indexed names). A device whose "Data file
 * name" item names frame files replays their frames instead.
 */
package hoststub;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.renvelin.jplugininterface.structs.DataTypes;

class DeviceAcq
{
	/** Acquisition types of GetAcqInfo (MPXCTRL_ACQTYPE_*). */
	static final int FRAMES = 0, INTEGRAL = 2;
	/** Returned when the series was aborted. */
	static final int ABORTED = -2;
	/** Returned when the device stays locked by another thread or runs an operation already. */
	static final int BUSY = -3;
	/** How many frames of a series stay addressable (the newest ones). */
	static final int KEEP_FRAMES = 64;
	static final int U32 = 7;
	static final long FSAVE_APPEND = 4, FSAVE_NOFILE = 0x8000;
	/** HW items of a device that replays frame files. */
	static final String FILE_ITEM = "Data file name", FILE_COUNTER = "File counter", FRAME_COUNTER = "Frame in file counter",
			STOP_ON_LAST = "Stop on last";

	/**
	 * Runs a series: n frames of time seconds (an integral of them), test pulses of the given
	 * count and amplitude (threshold DAC units) where pulses > 0.
	 */
	static int perform(Device d, int type, int n, double time, long flags, String fileName, long pulses,
			double pulseAmp, boolean manualTp)
	{
		if (n <= 0 || time < 0 || Double.isNaN(time))
		{
			return -1;
		}
		if (d.released)
		{
			HostDevices.message(d, 2, "Device is released from the USB Hw Library.");
			return -1;
		}
		if (!begin(d))
		{
			HostDevices.message(d, 2, "Device is busy.");
			return BUSY;
		}
		List<Integer> old;
		synchronized (d)
		{
			old = new ArrayList<Integer>(d.frames);
			d.frames.clear();
			d.secondCounter.clear();
			d.acqType = type + (fileName != null ? 1 : 0);
			d.acqSetCount = n;
			d.framesFilled = 0;
		}
		for (int id : old)
		{
			HostDevices.closeFrame(id);
		}
		boolean named = fileName != null && !fileName.isEmpty() && (flags & FSAVE_NOFILE) == 0;
		int digits = n - 1 > 0 ? (int) Math.log10(n - 1) + 1 : 1;
		int integral = 0;
		double total = 0;
		try
		{
			HostDevices.fire("AcqPreStart", d.id);
			for (int i = 0; i < n && !aborted(d); i++)
			{
				if ((d.acqMode & (0x10 | 0x20 | 0x40 | 0x80)) != 0 && !waitTrigger(d, 1))
				{
					break;
				}
				HostDevices.fire("AcqStarted", d.id);
				double exposure = time;
				if ((d.acqMode & (2 | 4 | 0x20 | 0x80)) != 0)
				{
					long t0 = System.nanoTime();
					if (!waitTrigger(d, 2))
					{
						break;
					}
					exposure = (System.nanoTime() - t0) / 1e9 / (d.timeScale > 0 ? d.timeScale : 1);
				} else if (!waitTime(d, time))
				{
					break;
				}
				HostDevices.fire("AcqPreReadData", d.id);
				int sel = d.info.mpxType >= 4 ? d.mpx3Pars[4] : 0;
				double[] replayed = replay(d);
				double[] counts = replayed != null ? replayed
						: d.toFrame(d.count(exposure, sel == 1 ? 1 : 0, pulses, pulseAmp, manualTp));
				double[] second = sel == 2 ? d.toFrame(d.count(exposure, 1, pulses, pulseAmp, manualTp)) : null;
				total += exposure;
				int id;
				if (type == INTEGRAL)
				{
					if (integral == 0)
					{
						integral = newFrame(d);
						synchronized (d)
						{
							d.frames.add(integral);
						}
					}
					id = integral;
					add(HostFrames.frameData(id), counts);
					synchronized (d)
					{
						d.framesFilled++;
					}
					if (second != null)
					{
						synchronized (d)
						{
							double[] s = d.secondCounter.get(id);
							if (s == null)
							{
								d.secondCounter.put(id, second);
							} else
							{
								add(s, second);
							}
						}
					}
					attribs(d, id, total);
				} else
				{
					id = newFrame(d);
					add(HostFrames.frameData(id), counts);
					attribs(d, id, exposure);
					List<Integer> drop = new ArrayList<Integer>();
					synchronized (d)
					{
						d.frames.add(id);
						d.framesFilled++;
						if (second != null)
						{
							d.secondCounter.put(id, second);
						}
						while (d.frames.size() > KEEP_FRAMES)
						{
							drop.add(d.frames.remove(0));
						}
						for (int dropped : drop)
						{
							d.secondCounter.remove(dropped);
						}
					}
					for (int dropped : drop)
					{
						HostDevices.closeFrame(dropped);
					}
					if (named)
					{
						boolean single = (flags & FSAVE_APPEND) != 0;
						HostFrames.saveFrame(id, single || n == 1 ? fileName : fileNameIdx(fileName, i, digits),
								single && i == 0 ? flags & ~FSAVE_APPEND : flags);
					}
				}
				HostFrames.dataChanged(id);
				HostDevices.fire("AcqCompleted", d.id);
			}
			if (type == INTEGRAL && named && integral != 0)
			{
				HostFrames.saveFrame(integral, fileName, flags & ~FSAVE_APPEND);
			}
		} finally
		{
			end(d);
		}
		if (aborted(d))
		{
			HostDevices.message(d, 1, "Acquisition aborted.");
			return ABORTED;
		}
		HostDevices.fire("AcqSerCompleted", d.id);
		return 0;
	}

	/** Takes the device for an operation: its lock (waiting up to 2 s) and the running state. */
	static boolean begin(Device d)
	{
		Thread me = Thread.currentThread();
		long deadline = System.currentTimeMillis() + 2000;
		synchronized (d)
		{
			while (d.lockOwner != null && d.lockOwner != me)
			{
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
				{
					return false;
				}
				try
				{
					d.wait(left);
				} catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					return false;
				}
			}
			if (d.running)
			{
				return false;
			}
			d.lockOwner = me;
			d.lockCount++;
			d.running = true;
			d.aborting = false;
			d.triggers = 0;
			return true;
		}
	}

	static void end(Device d)
	{
		synchronized (d)
		{
			d.running = false;
			if (--d.lockCount <= 0)
			{
				d.lockCount = 0;
				d.lockOwner = null;
			}
			d.notifyAll();
		}
	}

	static boolean aborted(Device d)
	{
		synchronized (d)
		{
			return d.aborting;
		}
	}

	/** Waits for the exposure (scaled by timeScale); false if aborted meanwhile. */
	static boolean waitTime(Device d, double seconds)
	{
		long deadline = System.nanoTime() + (long) (seconds * d.timeScale * 1e9);
		synchronized (d)
		{
			while (!d.aborting)
			{
				long left = deadline - System.nanoTime();
				if (left <= 0)
				{
					return true;
				}
				try
				{
					d.wait(left / 1000000, (int) (left % 1000000));
				} catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					d.aborting = true;
				}
			}
			return false;
		}
	}

	/** Waits for a trigger (1 start, 2 stop) of mpxCtrlTrigger; false if aborted meanwhile. */
	static boolean waitTrigger(Device d, int bit)
	{
		synchronized (d)
		{
			while ((d.triggers & bit) == 0 && !d.aborting)
			{
				try
				{
					d.wait();
				} catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					d.aborting = true;
				}
			}
			d.triggers &= ~bit;
			return !d.aborting;
		}
	}

	/** A frame of the device, named by a running number, grouped under the device's name. */
	static int newFrame(Device d)
	{
		int number;
		synchronized (d)
		{
			number = ++d.framesMade;
		}
		return HostFrames.newFrame(d.frameWidth(), d.frameHeight(), U32, "mpxctrl", d.id, "Frame " + number, d.frameGroup());
	}

	private static void add(double[] dst, double[] src)
	{
		if (dst == null)
		{
			return;
		}
		for (int i = 0; i < dst.length && i < src.length; i++)
		{
			dst[i] += src[i];
		}
	}

	/** The attributes of a device frame (FAN_* names of the plugin API). */
	static void attribs(Device d, int id, double acqTime)
	{
		short[] dacs;
		synchronized (d)
		{
			dacs = d.dacs.clone();
		}
		long now = System.currentTimeMillis();
		HostFrames.setFrameAttrib(id, "Acq time", "Acquisition time [s]", DataTypes.TYPE_DOUBLE, acqTime);
		HostFrames.setFrameAttrib(id, "Start time", "Acquisition start time [s]", DataTypes.TYPE_DOUBLE, now / 1000.0);
		HostFrames.setFrameAttrib(id, "Start time (string)", "Acquisition start time", DataTypes.TYPE_CHAR,
				new java.util.Date(now).toString());
		HostFrames.setFrameAttrib(id, "Custom name", "Custom name of the device", DataTypes.TYPE_CHAR, d.customName);
		HostFrames.setFrameAttrib(id, "Mpx type", "Medipix type", DataTypes.TYPE_I32, d.info.mpxType);
		HostFrames.setFrameAttrib(id, "ChipboardID", "Chipboard ID", DataTypes.TYPE_CHAR, d.info.chipboardID);
		HostFrames.setFrameAttrib(id, "Interface", "Readout interface", DataTypes.TYPE_CHAR, d.info.ifaceName);
		HostFrames.setFrameAttrib(id, "Mpx clock", "Chip clock [MHz]", DataTypes.TYPE_DOUBLE, d.info.clockTimepix);
		HostFrames.setFrameAttrib(id, "Polarity", "Positive polarity", DataTypes.TYPE_BOOL, d.positivePolarity ? 1 : 0);
		HostFrames.setFrameAttrib(id, "Acq mode", "Acquisition mode", DataTypes.TYPE_I32, d.acqMode);
		HostFrames.setFrameAttrib(id, "Hw timer", "HW timer mode", DataTypes.TYPE_I32, d.hwTimer);
		HostFrames.setFrameAttrib(id, "DACs", "DAC values chip after chip", DataTypes.TYPE_I16, dacs);
		HostFrames.setFrameAttrib(id, "ChipByChip", "Data chip after chip", DataTypes.TYPE_BOOL, d.autoConvToSM ? 0 : 1);
		if (d.info.mpxType >= 4)
		{
			HostFrames.setFrameAttrib(id, "Mpx3AcqParsCounterSel", "Medipix3 counter selection", DataTypes.TYPE_UCHAR,
					d.mpx3Pars[4]);
			HostFrames.setFrameAttrib(id, "Mpx3AcqParsCounterDepth", "Medipix3 counter depth index", DataTypes.TYPE_UCHAR,
					d.mpx3Pars[3]);
		}
	}

	/**
	 * The next frame of the frame file the device's "Data file name" item names (or of the frame
	 * files of that folder, by name), from the top left of the device's frame; null if it names
	 * none. "File counter" and "Frame in file counter" (the device's own where it has no such item)
	 * point at it and move on, starting over after the last frame, or with "Stop on last" staying there.
	 */
	static double[] replay(Device d)
	{
		String name = itemText(d, FILE_ITEM);
		if (name == null || name.isEmpty())
		{
			return null;
		}
		File named = new File(name);
		File[] files = named.isDirectory() ? named.listFiles(f -> !f.getName().endsWith(FrameFiles.DESC_EXT)
				&& FrameFiles.count(f.getPath()) > 0) : new File[] {named};
		if (files == null || files.length == 0)
		{
			return null;
		}
		Arrays.sort(files);
		int file, frame, count;
		synchronized (d)
		{
			if (!name.equals(d.replayName))
			{
				d.replayName = name;
				d.replayFile = d.replayFrame = 0;
			}
			file = counter(d, FILE_COUNTER, d.replayFile);
			frame = counter(d, FRAME_COUNTER, d.replayFrame);
		}
		file = file >= 0 && file < files.length ? file : 0;
		count = FrameFiles.count(files[file].getPath());
		frame = frame >= 0 && frame < count ? frame : 0;
		HostFrames.Frame src = FrameFiles.load(files[file].getPath(), frame);
		if (src == null)
		{
			return null;
		}
		boolean last = file == files.length - 1 && frame == count - 1;
		if (!last || !"TRUE".equals(itemText(d, STOP_ON_LAST)))
		{
			file = frame + 1 < count ? file : (file + 1) % files.length;
			frame = frame + 1 < count ? frame + 1 : 0;
		}
		synchronized (d)
		{
			d.replayFile = setCounter(d, FILE_COUNTER, file);
			d.replayFrame = setCounter(d, FRAME_COUNTER, frame);
		}
		int w = d.frameWidth();
		double[] out = new double[w * d.frameHeight()];
		for (int y = 0; y < src.height && y < d.frameHeight(); y++)
		{
			System.arraycopy(src.data, y * src.width, out, y * w, Math.min(w, src.width));
		}
		return out;
	}

	/** The text of a HW item of the device; null if it has none of that name. */
	private static String itemText(Device d, String name)
	{
		synchronized (d)
		{
			Device.HwItem it = d.hwItem(name);
			return it == null ? null : Values.toText(it.type, ByteBuffer.wrap(it.data), it.count, true).trim();
		}
	}

	private static int counter(Device d, String name, int own)
	{
		try
		{
			String t = itemText(d, name);
			return t == null ? own : Integer.parseInt(t);
		} catch (NumberFormatException ex)
		{
			return own;
		}
	}

	private static int setCounter(Device d, String name, int value)
	{
		Device.HwItem it = d.hwItem(name);
		if (it != null)
		{
			it.data = DeviceFiles.encode(it.type, it.count, String.valueOf(value));
		}
		return value;
	}

	/** The frame file of index i: the index, zero-padded to digits, before the extension. */
	static String fileNameIdx(String base, int index, int digits)
	{
		int ext = base.lastIndexOf('.');
		int dir = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
		String suffix = "";
		if (ext > 0 && ext > dir)
		{
			suffix = base.substring(ext);
			base = base.substring(0, ext);
		}
		return String.format("%s%0" + digits + "d%s", base, index, suffix);
	}
}
