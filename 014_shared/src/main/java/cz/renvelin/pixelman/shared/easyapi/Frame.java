/*
 * Wraps one native frame, identified by an integer frame ID, using the Pixelman function table
 * from SharedFuncs. Static factories create, load or look up frames and return null when a native
 * call gives a nonzero code; the private loadFrameFromID then caches width, height and type. Pixel
 * access goes through lock, which wraps the native buffer in a typed view that the get, put and
 * buffer getters use until unlock or close drops it. Attribute, copy, save and subframe methods
 * pass mFrameID to native calls that return 0 on success. A factory-built Frame stays unlocked
 * unless lockData is true.
 */
package cz.renvelin.pixelman.shared.easyapi;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.ByteBufferRef;
import cz.renvelin.jplugininterface.structs.DataTypes;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.mpxutils.LockedFrameBuffInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class Frame
{
  /**
   * These three codes are the only element types lock turns into a typed view; the SIZE_OF
   * constants below give their byte widths.
   */
  public static final int TYPE_DOUBLE = 11;
  public static final int TYPE_I16 = 4;
  public static final int TYPE_U32 = 7;

  private final static int SIZE_OF_DOUBLE = 8;
  private final static int SIZE_OF_I16 = 2;
  private final static int SIZE_OF_U32 = 4;

  private PixelmanFuncsInterface mFuncs;

  private boolean mLocked = false;
  private int mFrameID;
  private int mWidth;
  private int mHeight;
  private int mType;
  /**
   * Element count computed by lock; it stays 0 until the first lock and close resets it to 0.
   */
  private int mSize;
  /**
   * Typed view set by lock and cleared by unlock and close, so the get and put accessors work only
   * between lock and unlock.
   */
  private Buffer mFrameBuffer;
  private ByteBuffer mRawBuffer;

  /**
   * Creates a native frame, names it and caches its geometry; the returned Frame is not locked,
   * and a nonzero code from any of the three steps yields null.
   */
  public static Frame createFrame(String frameName, int width, int height, int frameType, String creator)
  {
    PixelmanFuncsInterface fp = SharedFuncs.getPixelmanFuncs();

    // One-element array that receives the new frame ID from the native call.
    final int frameID[] = new int[1];
    if( fp.createFrame(frameID, width, height, frameType | 0x100, creator) != 0 )
      return null;

    if( fp.setFrameName(frameID[0], frameName) != 0 )
      return null;

    Frame frame = new Frame();
    if( !frame.loadFrameFromID(frameID[0], false) )
      return null;

    return frame;
  }

  public static Frame createFrame(String frameName, int devID, int frameType, String creator)
  {
    PixelmanFuncsInterface fp = SharedFuncs.getPixelmanFuncs();

    final DevInfo di = new DevInfo();
    if( fp.mpxCtrlGetDevInfo(devID, di) != 0 )
      return null;

    // Height is pixel count divided by row length, e.g. rowLen 256 and pixCount 65536 give a 256
    // by 256 frame; a rowLen of 0 makes this integer division throw ArithmeticException.
    return createFrame(frameName, di.rowLen, di.pixCount / di.rowLen, frameType, creator);
  }

  public static Frame loadFromID(int frameID, boolean lockData)
  {
    Frame frame = new Frame();
    if( !frame.loadFrameFromID(frameID, lockData) )
      return null;

    return frame;
  }

  public static Frame loadFromID(int frameID)
  {
    return loadFromID(frameID, false);
  }

  /**
   * Returns null only when the native load fails; once a frame ID exists, the Frame is returned
   * whatever loadFrameFromID reports.
   */
  public static Frame loadFromFile(String frameFile, int index, boolean lockData)
  {
    PixelmanFuncsInterface fp = SharedFuncs.getPixelmanFuncs();

    final int frameID[] = new int[1];
    if( fp.loadFrame(frameID, frameFile, index) != 0 )
      return null;

    Frame frame = new Frame();
    frame.loadFrameFromID(frameID[0], lockData);

    return frame;
  }

  public static Frame loadFromFile(String frameFile, int index)
  {
    return loadFromFile(frameFile, index, false);
  }

  /**
   * Returns the number of frames in fileName, or -1 when the native call fails, so 0 comes only
   * from a successful query.
   */
  public static int getFrameCount(String fileName)
  {
    PixelmanFuncsInterface fp = SharedFuncs.getPixelmanFuncs();

    final int count[] = new int[1];
    final int rc = fp.getFrameCount(fileName, count);
    if( rc != 0 )
      return -1;

    return count[0];
  }

  /**
   * Looks up the ID of acquisition frame acqFrameIndex on device devID and wraps it unlocked; null
   * when the lookup or the loading fails.
   */
  public static Frame getAcqFrame(int devID, int acqFrameIndex)
  {
    PixelmanFuncsInterface fp = SharedFuncs.getPixelmanFuncs();

    final int frameID[] = new int[1];
    if( fp.mpxCtrlGetFrameID(devID, acqFrameIndex, frameID) != 0 )
      return null;

    return Frame.loadFromID(frameID[0]);
  }

  /**
   * Treats the filled-frame count as the position just past the last frame, so with 5 frames
   * filled the ID at index 4 is returned; -1 when either native call fails.
   */
  public static int getLastAcqFrameID(int devID)
  {
    PixelmanFuncsInterface fp = SharedFuncs.getPixelmanFuncs();

    final long frameFilled[] = new long[1];
    final int frameID[] = new int[1];
    final int acqType[] = new int[1];

    if( fp.mpxCtrlGetAcqInfo(devID, null, null, acqType, frameFilled) != 0 )
      return -1;

    // these acquisition types keep at most a single frame
    if( (acqType[0] == 2) || (acqType[0] == 3) )
      frameFilled[0] = (frameFilled[0] > 0) ? 1 : 0;

    // For acquisition types 2 and 3, a count of 7 has become 1, so index 0 is looked up; a count
    // of 0 gives index -1, and the native lookup decides what happens then. The long count is
    // narrowed to int.
    if( fp.mpxCtrlGetFrameID(devID, (int)frameFilled[0] - 1, frameID) != 0 )
      return -1;

    return frameID[0];
  }

  public static Frame getLastAcqFrame(int devID)
  {
    final int frameID = Frame.getLastAcqFrameID(devID);

    if( frameID < 0 )
      return null;

    return Frame.loadFromID(frameID);
  }

  /**
   * Reads the "Start time" attribute into an 8-byte direct buffer set to native byte order, so the
   * bytes decode as a host double; -1 marks a failed read and cannot be told apart from a stored
   * -1.
   */
  public static double getStartTime(int frameID)
  {
    PixelmanFuncsInterface fp = SharedFuncs.getPixelmanFuncs();

    final long size[] = new long[1];
    final int type[] = new int[1];
    ByteBuffer data = ByteBuffer.allocateDirect(SIZE_OF_DOUBLE);
    data.order(ByteOrder.nativeOrder());

    if( fp.getFrameAttrib(frameID, "Start time", data, size, type) != 0 )
      return -1;

    return data.asDoubleBuffer().get(0);
  }

  /**
   * Works like getStartTime but reads the "Acq time" attribute; -1 marks a failed read.
   */
  public static double getAcqTime(int frameID)
  {
    PixelmanFuncsInterface fp = SharedFuncs.getPixelmanFuncs();

    final long size[] = new long[1];
    final int type[] = new int[1];
    ByteBuffer data = ByteBuffer.allocateDirect(SIZE_OF_DOUBLE);
    data.order(ByteOrder.nativeOrder());

    if( fp.getFrameAttrib(frameID, "Acq time", data, size, type) != 0 )
      return -1;

    return data.asDoubleBuffer().get(0);
  }

  // flag 4 appends to an existing file
  public boolean saveToFile(String fileName, boolean append)
  {
    return (mFuncs.saveFrame(mFrameID, fileName, 2 | (append ? 4 : 0)) == 0);
  }

  public boolean saveToFileX(String fileName, boolean append)
  {
    return (mFuncs.saveFrame(mFrameID, fileName, 0x2002 | (append ? 4 : 0)) == 0);
  }

  public boolean saveToFileXY(String fileName, boolean append)
  {
    return (mFuncs.saveFrame(mFrameID, fileName, 0x1002 | (append ? 4 : 0)) == 0);
  }

  /**
   * The binary variants differ from saveToFile and its X and XY variants only in the base flags
   * passed to saveFrame; the append flag 4 is ORed in the same way, and true means saveFrame
   * returned 0.
   */
  public boolean saveToFileBinary(String fileName, boolean append)
  {
    return (mFuncs.saveFrame(mFrameID, fileName, 1 | (append ? 4 : 0)) == 0);
  }

  public boolean saveToFileBinaryX(String fileName, boolean append)
  {
    return (mFuncs.saveFrame(mFrameID, fileName, 0x2001 | (append ? 4 : 0)) == 0);
  }

  public boolean saveToFileBinaryXY(String fileName, boolean append)
  {
    return (mFuncs.saveFrame(mFrameID, fileName, 0x1001 | (append ? 4 : 0)) == 0);
  }

  /**
   * Locks the native buffer and wraps it in a view chosen by mType; returns null when the lock
   * call fails, leaving the previous fields untouched.
   */
  public Buffer lock()
  {
    ByteBufferRef buff = new ByteBufferRef();
    final long byteSize[] = new long[1];

    if( mFuncs.getLockedFrameBuff(mFrameID, buff, byteSize, 2000) != 0 )
      return null;

    // The byte order must be set before the views are made, because asDoubleBuffer and the others
    // take the order the byte buffer has when they are created.
    buff.buffer.order(ByteOrder.nativeOrder());
    mRawBuffer = buff.buffer;

    if( mType == TYPE_DOUBLE )
    {
      mFrameBuffer = buff.buffer.asDoubleBuffer();
      // Element count is bytes divided by element size, e.g. a 256 by 256 double frame of 524288
      // bytes gives 65536.
      mSize = (int)byteSize[0] / SIZE_OF_DOUBLE;
    }

    if( mType == TYPE_I16 )
    {
      mFrameBuffer = buff.buffer.asShortBuffer();
      mSize = (int)byteSize[0] / SIZE_OF_I16;
    }

    if( mType == TYPE_U32 )
    {
      mFrameBuffer = buff.buffer.asIntBuffer();
      mSize = (int)byteSize[0] / SIZE_OF_U32;
    }
    // This flag is set on every successful lock. For a type other than the three above no new view
    // is made, so the returned buffer and mSize keep their previous values.
    mLocked = true;

    return mFrameBuffer;
  }

  /**
   * The references to the native memory are dropped even when unlockFrame fails, so no view
   * outlives the lock; the return value reports only the native result.
   */
  public boolean unlock()
  {
    final int rc = mFuncs.unlockFrame(mFrameID);

    mFrameBuffer = null;
    mRawBuffer = null;
    mLocked = false;

    return (rc == 0);
  }

  /**
   * The get and put accessors use absolute indexes on the typed view, so they need a prior lock
   * and the matching type. Unlocked gives NullPointerException, a wrong type gives
   * ClassCastException, and an index outside 0 to getPixelCount()-1 gives
   * IndexOutOfBoundsException.
   */
  public double getDouble(int index)
  {
    return ((DoubleBuffer)mFrameBuffer).get(index);
  }

  public short getShort(int index)
  {
    return ((ShortBuffer)mFrameBuffer).get(index);
  }

  public int getInt(int index)
  {
    return ((IntBuffer)mFrameBuffer).get(index);
  }

  /**
   * An absolute put, so the view's position does not move and calls can come in any order.
   */
  public void putDouble(int index, double value)
  {
    ((DoubleBuffer)mFrameBuffer).put(index, value);
  }

  public void putShort(int index, short value)
  {
    ((ShortBuffer)mFrameBuffer).put(index, value);
  }

  public void putInt(int index, int value)
  {
    ((IntBuffer)mFrameBuffer).put(index, value);
  }

  /**
   * The element count comes from lock, not from width times height; it is 0 before the first lock
   * and after close.
   */
  public int getPixelCount()
  {
    return mSize;
  }

  public int getWidth()
  {
    return mWidth;
  }

  public int getHeight()
  {
    return mHeight;
  }

  public int getType()
  {
    return mType;
  }

  public boolean isLocked()
  {
    return mLocked;
  }

  public int getFrameID()
  {
    return mFrameID;
  }

  /**
   * The return code is ignored, so name[0] stays null if the native call does not fill it.
   */
  public String getName()
  {
    final String name[] = new String[1];

    mFuncs.getFrameName(mFrameID, name);
    return name[0];
  }

  /**
   * The buffer getters return the views set by lock, so they give null while unlocked; the typed
   * ones cast, which throws ClassCastException when the frame has another type.
   */
  public Buffer getBuffer()
  {
    return mFrameBuffer;
  }

  public ByteBuffer getRawBuffer()
  {
    return mRawBuffer;
  }

  public DoubleBuffer getDoubleBuffer()
  {
    return (DoubleBuffer)mFrameBuffer;
  }

  public IntBuffer getIntBuffer()
  {
    return (IntBuffer)mFrameBuffer;
  }

  public ShortBuffer getShortBuffer()
  {
    return (ShortBuffer)mFrameBuffer;
  }

  /**
   * Unlocks first when the frame is locked. If closeFrame fails, the frame is already unlocked but
   * its ID and dimensions are kept.
   */
  public boolean close()
  {
    if( mLocked )
      unlock();

    if( mFuncs.closeFrame(mFrameID, null) != 0 )
      return false;

    mFrameBuffer = null;
    mRawBuffer = null;

    // mType is not reset; a successful close clears only the ID, the size fields and the buffers.
    mFrameID = 0;
    mWidth = 0;
    mHeight = 0;
    mSize = 0;

    return true;
  }

  /**
   * Copies the whole frame as doubles without locking. The size is queried afresh and a direct
   * buffer of width*height*8 bytes is filled by getFrameData, e.g. 524288 bytes for a 256 by 256
   * frame.
   */
  public DoubleBuffer getDataCopy()
  {
    final long width[] = new long[1];
    final long height[] = new long[1];

    if( mFuncs.getFrameSize(mFrameID, width, height) != 0 )
      return null;

    ByteBuffer frame = ByteBuffer.allocateDirect((int)(width[0] * height[0] * SIZE_OF_DOUBLE));
    frame.order(ByteOrder.nativeOrder());
    // The view is taken before the fill but shares the byte buffer's memory, so it sees the data
    // getFrameData writes.
    DoubleBuffer doubleBuffer = frame.asDoubleBuffer();

    final long[] size = {width[0] * height[0] * SIZE_OF_DOUBLE};

    if( mFuncs.getFrameData(mFrameID, frame, size, TYPE_DOUBLE) != 0 )
      return null;

    return doubleBuffer;
  }

  /**
   * Conversion is refused while locked because the view from lock was built for the current
   * element size. On success only mType changes, and the next lock builds a view of the new type.
   */
  public boolean convertToType(int type)
  {
    if( mLocked )
    {
      mFuncs.logMsg("jmpxloader", "Frame is locked. It's type cannot be converted.", 0);
      return false;
    }

    if( mFuncs.setFrameType(mFrameID, type) != 0 )
      return false;

    mType = type;
    return true;
  }

  /**
   * The native helper parses data into count elements of the given type, in a buffer of count
   * times the type size. The bytes are then copied to an array because addFrameAttrib takes a
   * byte[].
   */
  public boolean addAttrib(String attribName, String description, int type, int count, String data)
  {
    final ByteBuffer buff = ByteBuffer.allocateDirect(count * SharedFuncs.getDataTypeSize(type));
    SharedFuncsNative.getDataFromString(type, buff, count, data);

    final byte[] buffa = new byte[buff.capacity()];
    // rewind moves the position back to 0 so the bulk get reads the buffer from its start.
    buff.rewind();
    buff.get(buffa);

    return (mFuncs.addFrameAttrib(mFrameID, attribName, description, type, buffa, count) == 0);
  }

  public boolean addAttrib(String attribName, String description, int data)
  {
    return addAttrib(attribName, description, new int[]{data});
  }

  /**
   * I32 values are written in native byte order, matching the native order used when values are
   * read back elsewhere.
   */
  public boolean addAttrib(String attribName, String description, int[] data)
  {
    final ByteBuffer buff = ByteBuffer.allocateDirect(data.length * SharedFuncs.getDataTypeSize(DataTypes.TYPE_I32));
    buff.order(ByteOrder.nativeOrder());

    for( int i = 0; i < data.length; i++ )
      buff.putInt(data[i]);

    final byte[] buffa = new byte[buff.capacity()];
    // rewind is needed because the putInt loop left the position at the end, and the bulk get
    // would otherwise throw BufferUnderflowException.
    buff.rewind();
    buff.get(buffa);

    return (mFuncs.addFrameAttrib(mFrameID, attribName, description, DataTypes.TYPE_I32, buffa, data.length) == 0);
  }

  public boolean addAttrib(String attribName, String description, double data)
  {
    return addAttrib(attribName, description, new double[]{data});
  }

  /**
   * Uses the same layout as the int[] version but with eight bytes per value tagged TYPE_DOUBLE;
   * the count passed is the number of values, not bytes.
   */
  public boolean addAttrib(String attribName, String description, double[] data)
  {
    final ByteBuffer buff = ByteBuffer.allocateDirect(data.length * SharedFuncs.getDataTypeSize(TYPE_DOUBLE));
    buff.order(ByteOrder.nativeOrder());

    for( int i = 0; i < data.length; i++ )
      buff.putDouble(data[i]);

    final byte[] buffa = new byte[buff.capacity()];
    buff.rewind();
    buff.get(buffa);

    return (mFuncs.addFrameAttrib(mFrameID, attribName, description, TYPE_DOUBLE, buffa, data.length) == 0);
  }

  /**
   * Unlike addAttrib, this passes the ByteBuffer itself with its capacity in bytes, and sends
   * neither a description nor a type.
   */
  public boolean setAttrib(String attribName, int type, int count, String data)
  {
    final ByteBuffer buff = ByteBuffer.allocateDirect(count * SharedFuncs.getDataTypeSize(type));
    SharedFuncsNative.getDataFromString(type, buff, count, data);

    return (mFuncs.setFrameAttrib(mFrameID, attribName, buff, buff.capacity()) == 0);
  }

  public boolean setAttrib(String attribName, int data)
  {
    return setAttrib(attribName, new int[]{data});
  }

  public boolean setAttrib(String attribName, int[] data)
  {
    final ByteBuffer buff = ByteBuffer.allocateDirect(data.length * SharedFuncs.getDataTypeSize(DataTypes.TYPE_I32));
    buff.order(ByteOrder.nativeOrder());

    for( int i = 0; i < data.length; i++ )
      buff.putInt(data[i]);

    // Rewinds after the puts so the position is back at 0 when the buffer is passed on.
    buff.rewind();

    return (mFuncs.setFrameAttrib(mFrameID, attribName, buff, buff.capacity()) == 0);
  }

  public boolean setAttrib(String attribName, double data)
  {
    return setAttrib(attribName, new double[]{data});
  }

  public boolean setAttrib(String attribName, double[] data)
  {
    final ByteBuffer buff = ByteBuffer.allocateDirect(data.length * SharedFuncs.getDataTypeSize(TYPE_DOUBLE));
    buff.order(ByteOrder.nativeOrder());

    for( int i = 0; i < data.length; i++ )
      buff.putDouble(data[i]);

    buff.rewind();

    return (mFuncs.setFrameAttrib(mFrameID, attribName, buff, buff.capacity()) == 0);
  }

  /**
   * Reads an attribute and renders it as text. It tries 1024 bytes first; size is in-out, carrying
   * the capacity in and the actual byte count back, which the retry and the element count below
   * depend on.
   */
  public String getAttrib(String attribName)
  {
    final long size[] = new long[1];
    final int type[] = new int[1];
    type[0] = 0;
    size[0] = 1024;
    ByteBuffer buff = ByteBuffer.allocateDirect((int)size[0]);
    buff.order(ByteOrder.nativeOrder());

    int rc = mFuncs.getFrameAttrib(mFrameID, attribName, buff, size, type);
    // buffer too small: retry with the size reported back
    if( rc == -4 )
    {
      buff = ByteBuffer.allocateDirect((int)size[0]);
      buff.order(ByteOrder.nativeOrder());
      rc = mFuncs.getFrameAttrib(mFrameID, attribName, buff, size, type);
    }

    if( rc == 0 )
    {
      final String[] output = new String[1];
      // Element count is bytes divided by element size, e.g. 24 bytes of doubles give 3 values;
      // null is returned when reading or formatting fails.
      int dataTypeSize = SharedFuncs.getDataTypeSize(type[0]);
      rc = SharedFuncsNative.getStringFromData(type[0], buff, ((int)size[0]) / dataTypeSize, output, false);
      if( rc == 0 )
        return output[0];
    }

    return null;
  }

  /**
   * Adds the other frame's data into this frame element by element. Both frames must have the same
   * width and height. On a dimension mismatch, both buffers are unlocked and false is returned.
   */
  public boolean addToFrame(int frameID)
  {
    if( frameID == 0 )
    {
      mFuncs.logMsg("jmpxloader", "Invalid frame ID (frameID==0).", 0);
      return false;
    }

    LockedFrameBuffInfo buffIn = new LockedFrameBuffInfo(mFuncs, frameID);
    LockedFrameBuffInfo buff = new LockedFrameBuffInfo(mFuncs, mFrameID);

    if( (buffIn.getWidth() == buff.getWidth()) && (buffIn.getHeight() == buff.getHeight()) )
    {
      // This frame is the destination: buff goes first to addToMatrix and supplies the element
      // count, while each buffer passes its own type.
      int rc = SharedFuncsNative.addToMatrix(buff.getBuffer(), buff.getType(), buffIn.getBuffer(), buffIn.getType(), buff.getItemCount());

      buff.unLock();
      buffIn.unLock();

      return (rc == 0);
    }
    else
    {
      buff.unLock();
      buffIn.unLock();
      mFuncs.logMsg("jmpxloader", "Frames dimensions do not match !", 0);
      return false;
    }
  }

  /**
   * Returns 0 both when the native call fails and when there are no subframes.
   */
  public int getSubFrameCount()
  {
    final int subframeCount[] = new int[1];

    if( mFuncs.getSubframeCount(mFrameID, subframeCount) != 0 )
      return 0;

    return subframeCount[0];
  }

  /**
   * The returned SubFrame reads its data through this Frame's mFrameID, not the frameID argument;
   * null if any of the three queries fails.
   */
  public SubFrame getSubFrameFromID(int frameID, int index)
  {
    final String[] name = new String[1];
    final long[] width = new long[1];
    final long[] height = new long[1];
    final int[] type = new int[1];

    if( mFuncs.getSubframeName(frameID, index, name) != 0 )
      return null;

    if( mFuncs.getSubframeSize(frameID, index, width, height) != 0 )
      return null;

    if( mFuncs.getSubframeType(frameID, index, type) != 0 )
      return null;

    return new SubFrame(index, name[0], (int)width[0], (int)height[0], type[0]);
  }

  /**
   * Creates a subframe on this frame and describes it through getSubFrameFromID, using the index
   * the native call hands back.
   */
  public SubFrame addSubFrame(int width, int height, int type)
  {
    final int subframeIdx[] = new int[1];

    if( mFuncs.createSubframe(mFrameID, subframeIdx, width, height, type | 0x100) != 0 )
      return null;

    return getSubFrameFromID(mFrameID, subframeIdx[0]);
  }

  private Frame()
  {
    mFuncs = SharedFuncs.getPixelmanFuncs();
  }

  /**
   * Fields are assigned only after both queries succeed, so a failure leaves them as they were.
   * The outcome of lock does not change the return value, so callers should check isLocked.
   */
  private boolean loadFrameFromID(int frameID, boolean lockData)
  {
    final long[] width = new long[1];
    final long[] height = new long[1];
    final int[] type = new int[1];

    if( mFuncs.getFrameSize(frameID, width, height) != 0 )
      return false;

    if( mFuncs.getFrameType(frameID, type) != 0 )
      return false;

    mWidth = (int)width[0];
    mHeight = (int)height[0];
    mType = type[0];
    mFrameID = frameID;

    if( lockData )
      lock();

    return true;
  }

  /**
   * A null fileName throws NullPointerException before any native call.
   */
  private boolean loadFrameFromFile(String fileName, int index, boolean lockData)
  {
    final int[] frameID = new int[1];

    if( fileName == null )
      throw new NullPointerException("fileName cannot be null !");

    if( mFuncs.loadFrame(frameID, fileName, index) != 0 )
      return false;

    return loadFrameFromID(frameID[0], lockData);
  }

  /**
   * Inner class, so each SubFrame keeps a reference to its Frame and uses that frame's mFuncs and
   * mFrameID.
   */
  public class SubFrame
  {
    private String mName;
    private int mWidth;
    private int mHeight;
    private int mType;
    private int mIndex;
    private Buffer mBuffer;
    private boolean mLocked = false;

    private SubFrame(int index, String name, int width, int height, int type)
    {
      mName = name;
      mWidth = width;
      mHeight = height;
      mType = type;
      mIndex = index;
    }

    /**
     * Copies the subframe as doubles, sized from the cached width and height, e.g. 65536 bytes for
     * 128 by 64; the size product is computed in int before it is widened to long.
     */
    public DoubleBuffer getDataCopy()
    {
      ByteBuffer data = ByteBuffer.allocateDirect(mWidth * mHeight * SIZE_OF_DOUBLE);
      data.order(ByteOrder.nativeOrder());
      DoubleBuffer doubleBuffer = data.asDoubleBuffer();

      final long[] size = {mWidth * mHeight * SIZE_OF_DOUBLE};

      if( mFuncs.getSubframeData(mFrameID, mIndex, data, size, TYPE_DOUBLE) != 0 )
        return null;

      return doubleBuffer;
    }

    public String getName()
    {
      return mName;
    }

    public int getWidth()
    {
      return mWidth;
    }

    public int getHeight()
    {
      return mHeight;
    }

    public int getType()
    {
      return mType;
    }

    public int getIndex()
    {
      return mIndex;
    }
  }
}
