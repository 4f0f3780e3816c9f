/*
 * Stand-in for the native host core's frames (frames, sub-frames, attributes, locking, save and
 * load, the frame callbacks) and filters (filter chains, built-in filters, filter instances and
 * their parameters) behind JavaWrapper.
 */
package hoststub;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cz.renvelin.jplugininterface.structs.ByteBufferRef;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.jplugininterface.structs.ExtFrameAttrib;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.ExtParamInfo;
import cz.renvelin.jplugininterface.structs.ItemInfo;

/**
 * Keeps frames and sub-frames in memory under IDs that grow from 1, storing every value as a
 * double whatever the frame's type, and converts to little-endian bytes of that type only when
 * data is handed out or read back. A buffer given out by the getLocked*Buff methods stays linked
 * to its frame: syncIn copies back the items whose bytes changed since the last snapshot before
 * data is read or changed, and syncOut rewrites the buffer after the host changes the values. The
 * built-in filters are registered as host function items on first use. Filter instances and chains
 * live in maps guarded by the filters map's monitor. getFilteredFrame runs a chain by copying the
 * source frame and calling each item's function with the new frame ID and the instance ID, and the
 * chains can be saved to and reloaded from a tab-separated text file.
 */
public class HostFrames
{
	static final int ERR = -1;
	/** The buffer given is too small; the size needed is written back. */
	static final int ERR_SMALL = -4;
	/** No such attribute. */
	static final int ERR_NOATTRIB = -202;
	/** A filter instance of that name exists. */
	static final int ERR_INSTEXISTS = -311;
	static final long APPEND_POSITION = 0xFFFFFFFFL;
	static final long INST_STARTID = 100000000L;
	static final String FILTER_CHAINS_FILE = "filterchains.txt";

	/** A frame attribute: count items of type in data (little-endian bytes). */
	static class Attrib
	{
		String name;
		String desc;
		int type;
		byte[] data;

		Attrib copy()
		{
			Attrib a = new Attrib();
			a.name = name;
			a.desc = desc;
			a.type = type;
			a.data = data.clone();
			return a;
		}
	}

	/** A frame or sub-frame: its values as doubles, row-major. */
	static class Frame
	{
		int id;
		int width;
		int height;
		int type;
		double[] data;
		String name = "";
		String creator = "";
		String logPath = "";
		String fileName = "";
		final Map<String, Attrib> attribs = new LinkedHashMap<String, Attrib>();
		final List<Frame> subframes = new ArrayList<Frame>();
		int refCount = 1;
		int lockCount;
		/** The buffer handed out by getLocked*Buff and its contents when last synchronized. */
		ByteBuffer locked;
		byte[] lockedSnapshot;

		Frame(int width, int height, int type)
		{
			this.width = width;
			this.height = height;
			this.type = type;
			data = new double[width * height];
		}

		Frame copy()
		{
			syncIn(this);
			Frame f = new Frame(width, height, type);
			f.data = data.clone();
			f.name = name;
			f.creator = creator;
			f.logPath = logPath;
			f.fileName = fileName;
			for (Attrib a : attribs.values())
			{
				f.attribs.put(a.name, a.copy());
			}
			for (Frame s : subframes)
			{
				f.subframes.add(s.copy());
			}
			return f;
		}
	}

	static final Map<Integer, Frame> frames = new TreeMap<Integer, Frame>();
	static int nextFrameID = 1;

	static Frame frame(int frameID)
	{
		synchronized (frames)
		{
			return frames.get(frameID);
		}
	}

	static Frame subframe(int frameID, int subframeID)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return null;
		}
		synchronized (f)
		{
			return subframeID >= 0 && subframeID < f.subframes.size() ? f.subframes.get(subframeID) : null;
		}
	}

	static boolean validType(int type)
	{
		return type >= Values.BOOL && type <= Values.DOUBLE;
	}

	/** Registers a frame, gives it an ID, applies the templates and fires FrameCreated. */
	static int register(Frame f, int devID)
	{
		synchronized (frames)
		{
			f.id = nextFrameID++;
			frames.put(f.id, f);
		}
		HostCore.applyFrameAttribTemplates(f.id, devID);
		HostCore.fireCallback("FrameCreated", f.id);
		return f.id;
	}

	// ---- the shared API for the device stand-in ----

	/** Empty frame; applies the frame attribute templates; fires "FrameCreated"; returns the frame ID. */
	public static int newFrame(int width, int height, int frameType, String creatorPath)
	{
		return newFrame(width, height, frameType, creatorPath, -1);
	}

	/** As newFrame, with the device ID the frame attribute templates receive. */
	public static int newFrame(int width, int height, int frameType, String creatorPath, int devID)
	{
		return newFrame(width, height, frameType, creatorPath, devID, "", "");
	}

	/** As newFrame, with the name and the '|'-separated log path the frame callbacks already see. */
	public static int newFrame(int width, int height, int frameType, String creatorPath, int devID, String name,
			String logPath)
	{
		Frame f = new Frame(width, height, validType(frameType & 0xff) ? frameType & 0xff : Values.DOUBLE);
		f.creator = creatorPath == null ? "" : creatorPath;
		f.name = name;
		f.logPath = logPath;
		return register(f, devID);
	}

	/** Live row-major data, null if no such frame. */
	public static double[] frameData(int frameID)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return null;
		}
		syncIn(f);
		return f.data;
	}

	/** Sets (adds) an attribute; value: a Number, a String (CHAR), or a primitive array. */
	public static void setFrameAttrib(int frameID, String name, String desc, int type, Object value)
	{
		byte[] bytes;
		if (value instanceof String)
		{
			bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			bytes = Arrays.copyOf(bytes, bytes.length + 1);
		} else if (value instanceof Number)
		{
			bytes = toBytes(type, new double[] {((Number) value).doubleValue()});
		} else
		{
			int n = java.lang.reflect.Array.getLength(value);
			double[] d = new double[n];
			for (int i = 0; i < n; i++)
			{
				Object o = java.lang.reflect.Array.get(value, i);
				d[i] = o instanceof Boolean ? ((Boolean) o ? 1 : 0) : o instanceof Character ? (Character) o : ((Number) o).doubleValue();
			}
			bytes = toBytes(type, d);
		}
		addAttrib(frameID, name, desc, type, bytes, true);
	}

	/** Fires "FrameDataChanged" (and refreshes a buffer handed out while the frame is locked). */
	public static void dataChanged(int frameID)
	{
		Frame f = frame(frameID);
		if (f != null)
		{
			syncOut(f);
		}
		HostCore.fireCallback("FrameDataChanged", frameID);
	}

	/** Saves as the FSAVE flags say; 0 = OK. */
	public static int saveFrame(int frameID, String fileName, long flags)
	{
		Frame f = frame(frameID);
		if (f == null || fileName == null)
		{
			return ERR;
		}
		syncIn(f);
		int rc;
		synchronized (f)
		{
			rc = FrameFiles.save(f, fileName, flags);
		}
		if (rc == 0 && (flags & FrameFiles.FSAVE_NOFILE) == 0)
		{
			f.fileName = fileName;
		}
		return rc;
	}

	static byte[] toBytes(int type, double[] values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * Values.size(type)).order(ByteOrder.LITTLE_ENDIAN);
		for (double d : values)
		{
			Values.put(b, type, d);
		}
		return b.array();
	}

	// ---- locked buffers ----

	/** The frame's values as little-endian bytes of its type. */
	static byte[] bytesOf(Frame f, int type)
	{
		return toBytes(type, f.data);
	}

	/** Takes what was written into the locked buffer (the items changed since the last sync). */
	static void syncIn(Frame f)
	{
		synchronized (f)
		{
			if (f.locked != null)
			{
				int size = Values.size(f.type);
				ByteBuffer b = Values.le(f.locked);
				for (int i = 0; i < f.data.length; i++)
				{
					boolean changed = false;
					for (int k = 0; k < size; k++)
					{
						changed |= b.get(i * size + k) != f.lockedSnapshot[i * size + k];
					}
					if (changed)
					{
						b.position(i * size);
						f.data[i] = Values.get(b, f.type);
					}
				}
				b.clear();
				b.get(f.lockedSnapshot);
			}
			for (Frame s : f.subframes)
			{
				syncIn(s);
			}
		}
	}

	/** Writes the values into the locked buffer after the host changed them. */
	static void syncOut(Frame f)
	{
		synchronized (f)
		{
			if (f.locked != null)
			{
				byte[] bytes = bytesOf(f, f.type);
				if (bytes.length == f.locked.capacity())
				{
					Values.le(f.locked).put(bytes);
					f.lockedSnapshot = bytes;
				}
			}
		}
	}

	static ByteBuffer lockedBuffer(Frame f)
	{
		synchronized (f)
		{
			if (f.locked == null || f.locked.capacity() != f.data.length * Values.size(f.type))
			{
				f.lockedSnapshot = bytesOf(f, f.type);
				f.locked = ByteBuffer.allocateDirect(f.lockedSnapshot.length).order(ByteOrder.nativeOrder());
				Values.le(f.locked).put(f.lockedSnapshot);
			}
			return f.locked;
		}
	}

	static void dropLocked(Frame f)
	{
		synchronized (f)
		{
			f.locked = null;
			f.lockedSnapshot = null;
			for (Frame s : f.subframes)
			{
				dropLocked(s);
			}
		}
	}

	// ---- frames ----

	/** bitDepth: the data type code, with flags above the low byte (0x100: zero-filled). */
	public static int createFrame(int[] frameID, long width, long height, int bitDepth, String label)
	{
		if (width <= 0 || height <= 0 || width * height > Integer.MAX_VALUE || !validType(bitDepth & 0xff))
		{
			return ERR;
		}
		Frame f = new Frame((int) width, (int) height, bitDepth & 0xff);
		f.creator = label == null ? "" : label;
		frameID[0] = register(f, -1);
		return 0;
	}

	/** The number of frames in a frame file. */
	public static int getFrameCount(String fileName, int[] frameID)
	{
		int n = FrameFiles.count(fileName);
		if (n <= 0)
		{
			return ERR;
		}
		frameID[0] = n;
		return 0;
	}

	/** Loads frame number index of a file as a new frame. */
	public static int loadFrame(int[] frameID, String fileName, int flags)
	{
		Frame f = FrameFiles.load(fileName, flags);
		if (f == null)
		{
			return ERR;
		}
		frameID[0] = register(f, -1);
		return 0;
	}

	/** Loads a file's (first) frame into an existing frame. */
	public static int loadFrameData(int frameID, String fileName, long flags)
	{
		Frame f = frame(frameID);
		Frame loaded = FrameFiles.load(fileName, 0);
		if (f == null || loaded == null)
		{
			return ERR;
		}
		synchronized (f)
		{
			f.width = loaded.width;
			f.height = loaded.height;
			f.data = loaded.data;
			f.fileName = fileName;
		}
		dataChanged(frameID);
		return 0;
	}

	public static int duplicateFrame(int frameID, int[] frameIDNew)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		Frame copy;
		synchronized (f)
		{
			copy = f.copy();
		}
		frameIDNew[0] = register(copy, -1);
		return 0;
	}

	/** frameID[0] is the iterator: the next frame has the next larger ID. */
	public static int getFirstFrame(int[] frameID)
	{
		frameID[0] = 0;
		return getNextFrame(frameID);
	}

	public static int getNextFrame(int[] frameID)
	{
		synchronized (frames)
		{
			for (int id : frames.keySet())
			{
				if (id > frameID[0])
				{
					frameID[0] = id;
					return 0;
				}
			}
		}
		return ERR;
	}

	/** Adds a reference; the count is written to frameUPtr[0]. */
	public static int openFrame(int frameID, long[] frameUPtr)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		synchronized (f)
		{
			f.refCount++;
			if (frameUPtr != null && frameUPtr.length > 0)
			{
				frameUPtr[0] = f.refCount;
			}
		}
		return 0;
	}

	/** Drops a reference; at 0 the frame is deleted and FrameDelete fired. */
	public static int closeFrame(int frameID, long[] frameUPtr)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		boolean deleted;
		synchronized (f)
		{
			f.refCount--;
			deleted = f.refCount <= 0;
			if (frameUPtr != null && frameUPtr.length > 0)
			{
				frameUPtr[0] = Math.max(0, f.refCount);
			}
		}
		if (deleted)
		{
			synchronized (frames)
			{
				frames.remove(frameID);
			}
			HostCore.fireCallback("FrameDelete", frameID);
		}
		return 0;
	}

	public static int lockFrame(int frameID, long bufType)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		synchronized (f)
		{
			f.lockCount++;
		}
		return 0;
	}

	/** Takes what was written into the locked buffers; the last unlock drops them. */
	public static int unlockFrame(int frameID)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		syncIn(f);
		boolean last;
		synchronized (f)
		{
			if (f.lockCount == 0)
			{
				return ERR;
			}
			f.lockCount--;
			last = f.lockCount == 0;
		}
		if (last)
		{
			dropLocked(f);
		}
		return 0;
	}

	/** The frame's data in a buffer of its type, with its byte size in width[0]; locks the frame. */
	public static int getLockedFrameBuff(int frameID, ByteBufferRef frameBufBuff, long[] width, long depth)
	{
		Frame f = frame(frameID);
		if (f == null || frameBufBuff == null)
		{
			return ERR;
		}
		return handOut(f, f, frameBufBuff, width);
	}

	public static int getLockedSubframeBuff(int frameID, int subframeID, ByteBufferRef frameBufBuff, long[] width, long depth)
	{
		Frame f = frame(frameID);
		Frame s = subframe(frameID, subframeID);
		if (s == null || frameBufBuff == null)
		{
			return ERR;
		}
		return handOut(f, s, frameBufBuff, width);
	}

	private static int handOut(Frame main, Frame f, ByteBufferRef ref, long[] size)
	{
		synchronized (main)
		{
			ref.buffer = lockedBuffer(f);
			if (size != null && size.length > 0)
			{
				size[0] = ref.buffer.capacity();
			}
			main.lockCount++;
		}
		return 0;
	}

	public static int getFrameType(int frameID, int[] frameType)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		frameType[0] = f.type;
		return 0;
	}

	/** Converts the values to the new type (as C casts them). */
	public static int setFrameType(int frameID, int frameType)
	{
		Frame f = frame(frameID);
		return f == null ? ERR : setType(f, frameID, frameType);
	}

	private static int setType(Frame f, int frameID, int type)
	{
		type &= 0xff;
		if (!validType(type))
		{
			return ERR;
		}
		syncIn(f);
		synchronized (f)
		{
			f.type = type;
			for (int i = 0; i < f.data.length; i++)
			{
				f.data[i] = Values.cast(type, f.data[i]);
			}
		}
		dataChanged(frameID);
		return 0;
	}

	public static int getFrameSize(int frameID, long[] frameWidth, long[] frameHeight)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		frameWidth[0] = f.width;
		frameHeight[0] = f.height;
		return 0;
	}

	/** Resizes; the values of the common top-left part are kept. */
	public static int setFrameSize(int frameID, long frameWidth, long frameHeight)
	{
		Frame f = frame(frameID);
		return f == null ? ERR : setSize(f, frameID, frameWidth, frameHeight);
	}

	private static int setSize(Frame f, int frameID, long w, long h)
	{
		if (w <= 0 || h <= 0 || w * h > Integer.MAX_VALUE)
		{
			return ERR;
		}
		syncIn(f);
		synchronized (f)
		{
			double[] data = new double[(int) (w * h)];
			for (int y = 0; y < Math.min(h, f.height); y++)
			{
				System.arraycopy(f.data, y * f.width, data, (int) (y * w), (int) Math.min(w, f.width));
			}
			f.width = (int) w;
			f.height = (int) h;
			f.data = data;
		}
		dataChanged(frameID);
		return 0;
	}

	/** frameDataSize bytes of values of the frame's type. */
	public static int setFrameData(int frameID, Buffer frameDataBuff, long frameDataSize)
	{
		Frame f = frame(frameID);
		return f == null ? ERR : setData(f, frameID, frameDataBuff, frameDataSize);
	}

	private static int setData(Frame f, int frameID, Buffer buff, long size)
	{
		if (buff == null)
		{
			return ERR;
		}
		ByteBuffer b = ByteBuffer.wrap(Handles.bytesOf(buff)).order(ByteOrder.LITTLE_ENDIAN);
		int itemSize = Values.size(f.type);
		synchronized (f)
		{
			int n = (int) Math.min(f.data.length, Math.min(size, b.capacity()) / itemSize);
			for (int i = 0; i < n; i++)
			{
				f.data[i] = Values.get(b, f.type);
			}
		}
		dataChanged(frameID);
		return 0;
	}

	/**
	 * The values converted to type freeBuffer (a data type code; another value: the frame's
	 * type); frameDataSize[0]: the room given, then the bytes written; -4 if too small.
	 */
	public static int getFrameData(int frameID, Buffer frameDataBuff, long[] frameDataSize, int freeBuffer)
	{
		Frame f = frame(frameID);
		return f == null ? ERR : getData(f, frameDataBuff, frameDataSize, freeBuffer);
	}

	private static int getData(Frame f, Buffer buff, long[] size, int type)
	{
		syncIn(f);
		if (!validType(type))
		{
			type = f.type;
		}
		byte[] bytes;
		synchronized (f)
		{
			bytes = bytesOf(f, type);
		}
		if (buff == null || size[0] < bytes.length || Handles.byteCapacity(buff) < bytes.length)
		{
			size[0] = bytes.length;
			return ERR_SMALL;
		}
		Handles.putBytes(buff, bytes, bytes.length);
		size[0] = bytes.length;
		return 0;
	}

	public static int setFrameName(int frameID, String frameName)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		f.name = frameName == null ? "" : frameName;
		return 0;
	}

	public static int getFrameName(int frameID, String[] frameName)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		frameName[0] = f.name;
		return 0;
	}

	public static int setFrameCreatorName(int frameID, String frameCreatorName)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		f.creator = frameCreatorName == null ? "" : frameCreatorName;
		return 0;
	}

	public static int getFrameCreatorName(int frameID, String[] frameCreatorName)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		frameCreatorName[0] = f.creator;
		return 0;
	}

	public static int setFrameLogPath(int frameID, String frameLogPath)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		f.logPath = frameLogPath == null ? "" : frameLogPath;
		return 0;
	}

	public static int getFrameLogPath(int frameID, String[] frameLogPath)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		frameLogPath[0] = f.logPath;
		return 0;
	}

	public static int getFrameFileName(int frameID, String[] frameFileName)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		frameFileName[0] = f.fileName;
		return 0;
	}

	// ---- attributes ----

	/** Adds (replace: or sets) an attribute and fires FrameAttrChanged; false if there is no such frame. */
	static boolean addAttrib(int frameID, String name, String desc, int type, byte[] bytes, boolean replace)
	{
		Frame f = frame(frameID);
		if (f == null || name == null)
		{
			return false;
		}
		synchronized (f)
		{
			if (!replace && f.attribs.containsKey(name))
			{
				return true;
			}
			Attrib a = new Attrib();
			a.name = name;
			a.desc = desc == null ? "" : desc;
			a.type = type;
			a.data = bytes;
			f.attribs.put(name, a);
		}
		HostCore.fireCallback("FrameAttrChanged", frameID);
		return true;
	}

	/** framMaxAttribSize: the number of items of frameAttribType in frameAttribData. */
	public static int addFrameAttrib(int frameID, String frameAttribID, String frameAttribName, int frameAttribType,
			byte[] frameAttribData, long framMaxAttribSize)
	{
		int size = Values.size(frameAttribType);
		if (size == 0 || frameAttribData == null)
		{
			return ERR;
		}
		int n = (int) Math.min(frameAttribData.length, framMaxAttribSize * size);
		return addAttrib(frameID, frameAttribID, frameAttribName, frameAttribType, Arrays.copyOf(frameAttribData, n), true)
				? 0 : ERR;
	}

	/** New data (frameAttribSize bytes) for an existing attribute; -202 if there is none. */
	public static int setFrameAttrib(int frameID, String frameAttribID, Buffer frameAttribBuff, long frameAttribSize)
	{
		Frame f = frame(frameID);
		if (f == null || frameAttribBuff == null)
		{
			return ERR;
		}
		byte[] all = Handles.bytesOf(frameAttribBuff);
		synchronized (f)
		{
			Attrib a = f.attribs.get(frameAttribID);
			if (a == null)
			{
				return ERR_NOATTRIB;
			}
			a.data = Arrays.copyOf(all, (int) Math.max(0, Math.min(frameAttribSize, all.length)));
		}
		HostCore.fireCallback("FrameAttrChanged", frameID);
		return 0;
	}

	/** frameAttribSize[0]: the room given, then the bytes written; -4 (size needed written) if too small. */
	public static int getFrameAttrib(int frameID, String frameAttribID, Buffer frameAttribBuff, long[] frameAttribSize,
			int[] frameAttribType)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		Attrib a;
		synchronized (f)
		{
			a = f.attribs.get(frameAttribID);
		}
		if (a == null)
		{
			return ERR_NOATTRIB;
		}
		if (frameAttribType != null && frameAttribType.length > 0)
		{
			frameAttribType[0] = a.type;
		}
		if (frameAttribBuff == null || frameAttribSize[0] < a.data.length || Handles.byteCapacity(frameAttribBuff) < a.data.length)
		{
			frameAttribSize[0] = a.data.length;
			return ERR_SMALL;
		}
		Handles.putBytes(frameAttribBuff, a.data, a.data.length);
		frameAttribSize[0] = a.data.length;
		return 0;
	}

	public static int removeAttrib(int frameID, String frameAttribID)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		synchronized (f)
		{
			if (f.attribs.remove(frameAttribID) == null)
			{
				return ERR_NOATTRIB;
			}
		}
		HostCore.fireCallback("FrameAttrChanged", frameID);
		return 0;
	}

	public static int removeAllAttribs(int frameID)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		synchronized (f)
		{
			f.attribs.clear();
		}
		HostCore.fireCallback("FrameAttrChanged", frameID);
		return 0;
	}

	/** frameAttribID[0] is the position of the next attribute. */
	public static int getFrameFirstAttrib(int frameID, long[] frameAttribID, ExtFrameAttrib frameAttribInfo)
	{
		frameAttribID[0] = 0;
		return getFrameNextAttrib(frameID, frameAttribID, frameAttribInfo);
	}

	public static int getFrameNextAttrib(int frameID, long[] frameAttribID, ExtFrameAttrib frameAttribInfo)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		synchronized (f)
		{
			List<Attrib> list = new ArrayList<Attrib>(f.attribs.values());
			if (frameAttribID[0] < 0 || frameAttribID[0] >= list.size())
			{
				return ERR;
			}
			Attrib a = list.get((int) frameAttribID[0]);
			frameAttribInfo.name = a.name;
			frameAttribInfo.desc = a.desc;
			frameAttribInfo.type = a.type;
			frameAttribInfo.size = a.data.length;
			frameAttribID[0]++;
		}
		return 0;
	}

	// ---- sub-frames ----

	/** A new sub-frame (width, height, type) of a frame; its index goes to subframeID[0]. */
	public static int createSubframe(int frameID, int[] subframeID, long srcSubframeID, long frameFlags, int flags)
	{
		Frame f = frame(frameID);
		if (f == null || srcSubframeID <= 0 || frameFlags <= 0 || srcSubframeID * frameFlags > Integer.MAX_VALUE
				|| !validType(flags & 0xff))
		{
			return ERR;
		}
		synchronized (f)
		{
			f.subframes.add(new Frame((int) srcSubframeID, (int) frameFlags, flags & 0xff));
			subframeID[0] = f.subframes.size() - 1;
		}
		return 0;
	}

	public static int getSubframeCount(int frameID, int[] subframeID)
	{
		Frame f = frame(frameID);
		if (f == null)
		{
			return ERR;
		}
		subframeID[0] = f.subframes.size();
		return 0;
	}

	public static int getSubframeType(int frameID, int subframeID, int[] frameType)
	{
		Frame s = subframe(frameID, subframeID);
		if (s == null)
		{
			return ERR;
		}
		frameType[0] = s.type;
		return 0;
	}

	public static int setSubframeType(int frameID, int subframeID, int frameType)
	{
		Frame s = subframe(frameID, subframeID);
		return s == null ? ERR : setType(s, frameID, frameType);
	}

	public static int getSubframeSize(int frameID, int subframeID, long[] frameWidth, long[] frameHeight)
	{
		Frame s = subframe(frameID, subframeID);
		if (s == null)
		{
			return ERR;
		}
		frameWidth[0] = s.width;
		frameHeight[0] = s.height;
		return 0;
	}

	public static int setSubframeSize(int frameID, int subframeID, long frameWidth, long frameHeight)
	{
		Frame s = subframe(frameID, subframeID);
		return s == null ? ERR : setSize(s, frameID, frameWidth, frameHeight);
	}

	public static int setSubframeData(int frameID, int subframeID, Buffer frameDataBuff, long frameDataSize)
	{
		Frame s = subframe(frameID, subframeID);
		return s == null ? ERR : setData(s, frameID, frameDataBuff, frameDataSize);
	}

	public static int getSubframeData(int frameID, int subframeID, Buffer frameDataBuff, long[] frameDataSize, int freeBuffer)
	{
		Frame s = subframe(frameID, subframeID);
		return s == null ? ERR : getData(s, frameDataBuff, frameDataSize, freeBuffer);
	}

	public static int setSubframeName(int frameID, int subframeID, String frameName)
	{
		Frame s = subframe(frameID, subframeID);
		if (s == null)
		{
			return ERR;
		}
		s.name = frameName == null ? "" : frameName;
		return 0;
	}

	public static int getSubframeName(int frameID, int subframeID, String[] frameName)
	{
		Frame s = subframe(frameID, subframeID);
		if (s == null)
		{
			return ERR;
		}
		frameName[0] = s.name;
		return 0;
	}

	// ---- filters ----

	/** What a built-in filter does to a frame's values with its parameter values. */
	interface FilterWork
	{
		void apply(Frame f, double[] pars);
	}

	/** A filter: a function item with FUNCFLAG_FILTER (and FUNCFLAG_ADJFILTER if it has parameters). */
	static class Filter
	{
		long funcID;
		String plugin;
		String name;
		String[] parNames = {};
		String[] parDescs = {};
		double[] pars = {};
		FilterWork work;
	}

	static class Instance
	{
		long id;
		long funcID;
		String name;
		double[] pars;
	}

	static class Chain
	{
		long id;
		String plugin;
		String name;
		final List<Long> items = new ArrayList<Long>();
	}

	static final Map<Long, Filter> filters = new TreeMap<Long, Filter>();
	static final Map<Long, Instance> instances = new TreeMap<Long, Instance>();
	static final Map<Long, Chain> chains = new TreeMap<Long, Chain>();
	static long nextInstID = INST_STARTID;
	static long nextChainID = 1;
	private static volatile boolean builtIns;
	private static final Object BUILT_INS_LOCK = new Object();

	/** Registers the built-in filters (once) as function items of the host. */
	static void ensureFilters()
	{
		if (builtIns)
		{
			return;
		}
		synchronized (BUILT_INS_LOCK)
		{
			if (builtIns)
			{
				return;
			}
			builtIns = true;
		}
		addFilter("Threshold", "Sets the pixels counting less than the threshold to 0",
				new String[] {"Threshold"}, new String[] {"Pixels below this count are set to 0"}, new double[] {1},
				(f, p) -> {
					for (int i = 0; i < f.data.length; i++)
					{
						if (f.data[i] < p[0])
						{
							f.data[i] = 0;
						}
					}
				});
		addFilter("Binary", "Sets every pixel that counted to 1", null, null, null, (f, p) -> {
			for (int i = 0; i < f.data.length; i++)
			{
				f.data[i] = f.data[i] > 0 ? 1 : 0;
			}
		});
		addFilter("Flip horizontally", "Mirrors the frame left to right", null, null, null, (f, p) -> {
			for (int y = 0; y < f.height; y++)
			{
				for (int x = 0; x < f.width / 2; x++)
				{
					int a = y * f.width + x;
					int b = y * f.width + f.width - 1 - x;
					double t = f.data[a];
					f.data[a] = f.data[b];
					f.data[b] = t;
				}
			}
		});
		addFilter("Smooth 3x3", "Replaces each pixel by the mean of its 3x3 neighbourhood", null, null, null, (f, p) -> {
			double[] out = new double[f.data.length];
			for (int y = 0; y < f.height; y++)
			{
				for (int x = 0; x < f.width; x++)
				{
					double sum = 0;
					int n = 0;
					for (int yy = Math.max(0, y - 1); yy <= Math.min(f.height - 1, y + 1); yy++)
					{
						for (int xx = Math.max(0, x - 1); xx <= Math.min(f.width - 1, x + 1); xx++)
						{
							sum += f.data[yy * f.width + xx];
							n++;
						}
					}
					out[y * f.width + x] = Values.cast(f.type, sum / n);
				}
			}
			f.data = out;
		});
	}

	private static void addFilter(String name, String description, String[] parNames, String[] parDescs, double[] pars,
			FilterWork work)
	{
		final Filter flt = new Filter();
		flt.plugin = HostCore.MPXMGR;
		flt.name = name;
		if (parNames != null)
		{
			flt.parNames = parNames;
			flt.parDescs = parDescs;
			flt.pars = pars;
		}
		flt.work = work;
		ExtFunctionInfo info = new ExtFunctionInfo(null, 2, 0,
				new ExtParamInfo[] {new ExtParamInfo(Values.I32, 1, "Frame ID"),
						new ExtParamInfo(Values.U32, 1, "Filter instance ID (0: the filter's own parameters)")},
				null, flt.plugin, name, description, parNames == null ? 1 : 3, 0, 0);
		// in: [I32 frame ID][U32 instance ID]; filters the frame in place
		flt.funcID = HostCore.addFunc(info, (in, out) -> {
			ByteBuffer b = Handles.resolve(in);
			if (b == null || b.remaining() < 8)
			{
				return ERR;
			}
			int frameID = b.getInt();
			long inst = b.getInt() & 0xffffffffL;
			Frame f = frame(frameID);
			double[] p = inst == 0 ? flt.pars : instance(inst) != null ? instance(inst).pars : null;
			if (f == null || p == null)
			{
				return ERR;
			}
			syncIn(f);
			synchronized (f)
			{
				flt.work.apply(f, p);
			}
			dataChanged(frameID);
			return 0;
		});
		synchronized (filters)
		{
			filters.put(flt.funcID, flt);
		}
	}

	static Instance instance(long id)
	{
		synchronized (filters)
		{
			return instances.get(id);
		}
	}

	/** A filter function item (built-in or a plugin's), or null. */
	static HostCore.Func filterFunc(long funcID)
	{
		ensureFilters();
		HostCore.Func fn = HostCore.func(funcID);
		return fn != null && (fn.info.flags & 1) != 0 ? fn : null;
	}

	/** The parameter values of an instance or of a built-in filter itself; null if none. */
	static double[] parsOf(long id)
	{
		ensureFilters();
		synchronized (filters)
		{
			Instance inst = instances.get(id);
			if (inst != null)
			{
				return inst.pars;
			}
			Filter flt = filters.get(id);
			return flt == null ? null : flt.pars;
		}
	}

	static Filter filterOfPars(long id)
	{
		synchronized (filters)
		{
			Instance inst = instances.get(id);
			return filters.get(inst != null ? inst.funcID : id);
		}
	}

	public static int createFilterInst(long filterChainID, String filterName, long[] filterID)
	{
		HostCore.Func fn = filterFunc(filterChainID);
		if (fn == null || (fn.info.flags & 2) == 0 || filterName == null)
		{
			return ERR;
		}
		synchronized (filters)
		{
			for (Instance i : instances.values())
			{
				if (i.funcID == filterChainID && i.name.equals(filterName))
				{
					return ERR_INSTEXISTS;
				}
			}
			Instance inst = new Instance();
			inst.id = nextInstID++;
			inst.funcID = filterChainID;
			inst.name = filterName;
			Filter flt = filters.get(filterChainID);
			inst.pars = flt == null ? new double[0] : flt.pars.clone();
			instances.put(inst.id, inst);
			filterID[0] = inst.id;
		}
		return 0;
	}

	/** Deletes an instance and takes it out of every chain. */
	public static int deleteFilterInst(long filterID)
	{
		synchronized (filters)
		{
			if (instances.remove(filterID) == null)
			{
				return ERR;
			}
			for (Chain c : chains.values())
			{
				c.items.removeIf(id -> id == filterID);
			}
		}
		return 0;
	}

	/** filterID[0] is the iterator over the instances of a filter. */
	public static int getFirstFilterInst(long filterChainID, long[] filterID, String[] filterName)
	{
		filterID[0] = 0;
		return getNextFilterInst(filterChainID, filterID, filterName);
	}

	public static int getNextFilterInst(long filterChainID, long[] filterID, String[] filterName)
	{
		synchronized (filters)
		{
			for (Instance i : instances.values())
			{
				if (i.funcID == filterChainID && i.id > filterID[0])
				{
					filterID[0] = i.id;
					filterName[0] = i.name;
					return 0;
				}
			}
		}
		return ERR;
	}

	/**
	 * A parameter of an instance (or of a filter itself): parType -1 gives the count in parSize[0];
	 * else the item's name, type, count and flags, parSize[0] the size of one item, and the value
	 * when parValInfo.data has room.
	 */
	public static int getFilterPar(long pID, int parType, ItemInfo parValInfo, int[] parSize)
	{
		double[] pars = parsOf(pID);
		if (pars == null)
		{
			if (filterFunc(pID) == null && instance(pID) == null)
			{
				return ERR;
			}
			pars = new double[0];
		}
		if (parType < 0)
		{
			parSize[0] = pars.length;
			return 0;
		}
		if (parType >= pars.length || parValInfo == null)
		{
			return ERR;
		}
		Filter flt = filterOfPars(pID);
		parValInfo.name = flt.parNames[parType];
		parValInfo.descr = flt.parDescs[parType];
		parValInfo.type = Values.DOUBLE;
		parValInfo.count = 1;
		parValInfo.flags = 2;
		parSize[0] = Values.size(Values.DOUBLE);
		if (parValInfo.data == null)
		{
			return 0;
		}
		if (parValInfo.data.capacity() < parSize[0])
		{
			return ERR_SMALL;
		}
		Values.le(parValInfo.data).putDouble(pars[parType]);
		return 0;
	}

	public static int setFilterPar(long filterID, int parID, Buffer parValBuff, int parValSize)
	{
		double[] pars = parsOf(filterID);
		if (pars == null || parID < 0 || parID >= pars.length || parValBuff == null || parValSize < 8)
		{
			return ERR;
		}
		byte[] bytes = Handles.bytesOf(parValBuff);
		if (bytes.length < 8)
		{
			return ERR;
		}
		pars[parID] = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
		return 0;
	}

	public static int createFilterChain(String plugin, String name, long[] filterChainID)
	{
		if (name == null)
		{
			return ERR;
		}
		Chain c = new Chain();
		c.plugin = plugin == null ? "" : plugin;
		c.name = name;
		synchronized (filters)
		{
			c.id = nextChainID++;
			chains.put(c.id, c);
		}
		filterChainID[0] = c.id;
		return 0;
	}

	public static int removeFilterChain(long filterChainID)
	{
		synchronized (filters)
		{
			return chains.remove(filterChainID) == null ? ERR : 0;
		}
	}

	/** Adds a filter or instance at a position (0xFFFFFFFF or past the end: at the end). */
	public static int addToFilterChain(long filterChainID, long inputID, long counter)
	{
		synchronized (filters)
		{
			Chain c = chains.get(filterChainID);
			if (c == null || (instances.get(inputID) == null && filterFunc(inputID) == null))
			{
				return ERR;
			}
			c.items.add(counter < 0 || counter >= c.items.size() ? c.items.size() : (int) counter, inputID);
		}
		return 0;
	}

	/** Removes the entry at a position. */
	public static int removeFromFilterChain(long filterChainID, long inputID)
	{
		synchronized (filters)
		{
			Chain c = chains.get(filterChainID);
			if (c == null || inputID < 0 || inputID >= c.items.size())
			{
				return ERR;
			}
			c.items.remove((int) inputID);
		}
		return 0;
	}

	static String itemName(long id)
	{
		Instance inst = instance(id);
		HostCore.Func fn = filterFunc(inst != null ? inst.funcID : id);
		String name = fn == null ? "?" : fn.info.functionName;
		return inst != null ? name + ":" + inst.name : name;
	}

	/** Fills the chain's name, plugin, filter count and names, and the filter IDs filterIDs has room for. */
	public static int getFilterChainInfo(long filterChainID, ExtFilterChainInfo filterChainInfo)
	{
		Chain c;
		List<Long> items;
		synchronized (filters)
		{
			c = chains.get(filterChainID);
			if (c == null)
			{
				return ERR;
			}
			items = new ArrayList<Long>(c.items);
		}
		StringBuilder names = new StringBuilder();
		for (long id : items)
		{
			names.append(names.length() > 0 ? "|" : "").append(itemName(id));
		}
		filterChainInfo.filterChainID = c.id;
		filterChainInfo.filterChainName = c.name;
		filterChainInfo.pluginName = c.plugin;
		filterChainInfo.filterIDsSize = items.size();
		filterChainInfo.filterNames = names.toString();
		filterChainInfo.filterNamesSize = names.length();
		if (filterChainInfo.filterIDs != null)
		{
			for (int i = 0; i < Math.min(items.size(), filterChainInfo.filterIDs.length); i++)
			{
				filterChainInfo.filterIDs[i] = items.get(i);
			}
		}
		return 0;
	}

	/** filterChainID[0] is the iterator: the next chain has the next larger ID. */
	public static int getFirstFilterChain(long[] filterChainID, ExtFilterChainInfo filterChainInfo)
	{
		filterChainID[0] = 0;
		return getNextFilterChain(filterChainID, filterChainInfo);
	}

	public static int getNextFilterChain(long[] filterChainID, ExtFilterChainInfo filterChainInfo)
	{
		long next = -1;
		synchronized (filters)
		{
			for (long id : chains.keySet())
			{
				if (id > filterChainID[0])
				{
					next = id;
					break;
				}
			}
		}
		if (next < 0)
		{
			return ERR;
		}
		filterChainID[0] = next;
		return getFilterChainInfo(next, filterChainInfo);
	}

	static List<Long> chainsOf(String plugin)
	{
		List<Long> list = new ArrayList<Long>();
		synchronized (filters)
		{
			for (Chain c : chains.values())
			{
				if (c.plugin.equals(plugin))
				{
					list.add(c.id);
				}
			}
		}
		return list;
	}

	/** A new frame: the input frame passed through the chain's filters in order. */
	public static int getFilteredFrame(long filterID, int subfrID, int[] filterFrmID)
	{
		Frame src = frame(subfrID);
		List<Long> items;
		synchronized (filters)
		{
			Chain c = chains.get(filterID);
			if (c == null || src == null)
			{
				return ERR;
			}
			items = new ArrayList<Long>(c.items);
		}
		Frame out;
		synchronized (src)
		{
			out = src.copy();
		}
		out.refCount = 1;
		int id = register(out, -1);
		StringBuilder applied = new StringBuilder();
		for (long item : items)
		{
			Instance inst = instance(item);
			HostCore.Func fn = filterFunc(inst != null ? inst.funcID : item);
			if (fn == null)
			{
				continue;
			}
			ByteBuffer in = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN);
			in.putInt(id).putInt((int) (inst != null ? inst.id : 0));
			HostCore.callFuncItem(fn.info.pluginName, fn.info.functionName, in, null);
			applied.append(applied.length() > 0 ? "|" : "").append(itemName(item));
		}
		setFrameAttrib(id, "Applied filters", "Filters applied to the frame", Values.CHAR, applied.toString());
		filterFrmID[0] = id;
		return 0;
	}

	// ---- filter chains file ----

	/** Writes the filter instances and chains (null: the host's file in the config folder). */
	public static int saveFilterChainsToFile(String filename)
	{
		File file = new File(filename != null ? filename : new File(HostCore.cfgsPath, FILTER_CHAINS_FILE).getPath());
		ensureFilters();
		if (file.getAbsoluteFile().getParentFile() != null)
		{
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (PrintWriter w = new PrintWriter(file, "UTF-8"))
		{
			w.println("# Filter instances: instance<TAB>plugin<TAB>filter<TAB>name<TAB>parameter values");
			w.println("# Filter chains: chain<TAB>plugin<TAB>name<TAB>plugin:filter[:instance]...");
			synchronized (filters)
			{
				for (Instance i : instances.values())
				{
					HostCore.Func fn = HostCore.func(i.funcID);
					StringBuilder pars = new StringBuilder();
					for (double p : i.pars)
					{
						pars.append(pars.length() > 0 ? " " : "").append(p);
					}
					w.println("instance\t" + fn.info.pluginName + "\t" + fn.info.functionName + "\t" + i.name + "\t" + pars);
				}
				for (Chain c : chains.values())
				{
					StringBuilder line = new StringBuilder("chain\t" + c.plugin + "\t" + c.name);
					for (long item : c.items)
					{
						Instance inst = instances.get(item);
						HostCore.Func fn = HostCore.func(inst != null ? inst.funcID : item);
						if (fn != null)
						{
							line.append("\t").append(fn.info.pluginName).append(":").append(fn.info.functionName)
									.append(inst != null ? ":" + inst.name : "");
						}
					}
					w.println(line);
				}
			}
			return 0;
		} catch (IOException ex)
		{
			return ERR;
		}
	}

	/** Reads a file written by saveFilterChainsToFile; entries naming unknown filters are skipped. */
	static void loadFilterChains(String fileName)
	{
		ensureFilters();
		List<String> lines;
		try
		{
			lines = Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8);
		} catch (IOException ex)
		{
			return;
		}
		for (String line : lines)
		{
			String[] p = line.split("\t", -1);
			if (p[0].equals("instance") && p.length >= 5)
			{
				HostCore.Func fn = HostCore.findFunc(p[1], p[2]);
				long[] id = new long[1];
				if (fn != null && createFilterInst(fn.id, p[3], id) == 0)
				{
					String[] vals = p[4].trim().isEmpty() ? new String[0] : p[4].trim().split(" ");
					Instance inst = instance(id[0]);
					for (int k = 0; k < Math.min(vals.length, inst.pars.length); k++)
					{
						inst.pars[k] = Double.parseDouble(vals[k]);
					}
				}
			} else if (p[0].equals("chain") && p.length >= 3)
			{
				long[] id = new long[1];
				createFilterChain(p[1], p[2], id);
				for (int k = 3; k < p.length; k++)
				{
					String[] ref = p[k].split(":", 3);
					HostCore.Func fn = ref.length >= 2 ? HostCore.findFunc(ref[0], ref[1]) : null;
					if (fn == null)
					{
						continue;
					}
					long item = fn.id;
					if (ref.length == 3)
					{
						item = 0;
						synchronized (filters)
						{
							for (Instance i : instances.values())
							{
								if (i.funcID == fn.id && i.name.equals(ref[2]))
								{
									item = i.id;
								}
							}
						}
					}
					addToFilterChain(id[0], item, APPEND_POSITION);
				}
			}
		}
	}
}
