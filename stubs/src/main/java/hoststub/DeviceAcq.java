/*
 * Stand-in for the acquisitions of the native host core on a detector device: blocking series of
 * frames (or an integral of them) counted from the device model, abortable from any thread and
 * from inside a callback, firing AcqPreStart, then per frame AcqStarted, AcqPreReadData and
 * AcqCompleted, and AcqSerCompleted when the series ends without an abort; files are written when
 * a name is given.
 */
package hoststub;

import java.util.ArrayList;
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
				double[] counts = d.toFrame(d.count(exposure, sel == 1 ? 1 : 0, pulses, pulseAmp, manualTp));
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
						HostFrames.saveFrame(id, single ? fileName : fileNameIdx(fileName, i, digits),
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

	static int newFrame(Device d)
	{
		return HostFrames.newFrame(d.frameWidth(), d.frameHeight(), U32, "mpxctrl", d.id);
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
