/*
 * Wraps one frame held by the PixelmanFuncsInterface behind an integer ID, caching its width,
 * height and element type code. The public constructor creates and names a new frame, while
 * loadFromID and loadFromFile adopt an existing one, and all of them read size and type through
 * loadFrameFromID. lock maps the frame's memory as a typed buffer until unlock is called, while
 * getDataCopy copies the data into a fresh buffer. close unlocks before closing.
 */
package cz.renvelin.pixelman.shared.mpxutils;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame
{

    private PixelmanFuncsInterface mFuncs;
    /**
     * Zero means no frame is loaded. The factories ignore load return codes, so a failed load
     * leaves 0 here, and lock then logs and returns null.
     */
    private int mFrameID;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mType = 0;
    /**
     * Element count of the locked view, not a byte count. getSize returns it and close resets it.
     */
    private int mItemCount = 0;
    private Buffer mBuff; 
    private boolean mLocked = false;
    
    public Frame(PixelmanFuncsInterface funcs, String frameName, int width, int height, int flags, String creator) throws Exception
    {
        mFuncs = funcs;
        // A single-element array serves as an out-parameter: the interface writes the new ID into
        // index 0.
        int[] frameID = new int[1];
        int rc = mFuncs.createFrame(frameID, width, height, flags, creator);
        if (rc != 0)
        {
            throw new Exception("Could not create frame.");
        }
        rc = mFuncs.setFrameName(frameID[0], frameName);
        if (rc != 0)
        {
            throw new Exception("Could not set frame name.");
        }
        mFrameID = frameID[0];
        loadFrameFromID(mFrameID);
    }

    private Frame(PixelmanFuncsInterface funcs)
    {
        mFuncs = funcs;
    }
    
    public static Frame loadFromID(PixelmanFuncsInterface funcs, int frameID)
    {
        Frame frame = new Frame(funcs);
        frame.loadFrameFromID(frameID);
        return frame;
    }
    
    public static Frame loadFromFile(PixelmanFuncsInterface funcs, String fileName, int index)
    {
        Frame frame = new Frame(funcs);
        frame.loadFrameFromFile(fileName, index);
        return frame;
    }

    public Buffer lock()
    {
        if (mFrameID == 0)
        {
            mFuncs.logMsg("jmpxloader", "No frame loaded, frameID=0.", 0L);
            return null;
        }
        LockedFrameBuffer buff = new LockedFrameBuffer(mFuncs, mFrameID);
        // The byte order is set before taking the typed view, because a view keeps the order its
        // ByteBuffer had when the view was created.
        buff.getBuffer().order(ByteOrder.nativeOrder());
        // frame data type codes: 9 = double, 4 = short, 7 = int
        if (mType == 9)
        {
            mBuff = buff.getBuffer().asDoubleBuffer();
            mItemCount = mBuff.capacity();
        }
        if (mType == 4)
        {
            mBuff = buff.getBuffer().asShortBuffer();
            mItemCount = mBuff.capacity();
        }
        if (mType == 7)
        {
            mBuff = buff.getBuffer().asIntBuffer();
            mItemCount = mBuff.capacity();
        }
        // mLocked is set for any type code. A code other than 9, 4 or 7 gets no view, so the
        // previous mBuff is returned.
        mLocked = true;
        return mBuff;
    }
    
    public void unlock()
    {
        // Unlocking a frame that is not locked does nothing, so close can call unlock
        // unconditionally.
        if (mLocked)
        {
            mFuncs.unlockFrame(mFrameID);
            mLocked = false;
            mBuff = null;
        }
    }

    public Buffer getDataCopy(int type)
    {
        long[] byteSize = new long[1];
        // These are the bytes needed for the whole frame: 256 by 256 at element size 2 gives
        // 131072.
        byteSize[0] = mWidth * mHeight * SharedFuncsNative.getDataTypeSize(type);
        ByteBuffer buff = ByteBuffer.allocateDirect((int) byteSize[0]);
        buff.order(ByteOrder.nativeOrder());
        int rc = mFuncs.getFrameData(mFrameID, buff, byteSize, type);
        if (rc != 0)
        {
            return null;
        }
        if (type == 9)
        {
            return buff.asDoubleBuffer();
        }
        if (type == 4)
        {
            return buff.asShortBuffer();
        }
        if (type == 7)
        {
            return buff.asIntBuffer();
        }
        return null;
    }

    public int close()
    {
        unlock();
        long refCount[] = new long[1];
        int rc = mFuncs.closeFrame(mFrameID, refCount);
        // mFrameID is kept. Only the cached size, type and buffer are cleared, and closeFrame's
        // return code is passed back.
        mWidth = 0;
        mHeight = 0;
        mType = 0;
        mItemCount = 0;
        mBuff = null;
        return rc;
    }

    public Buffer getData()
    {
        return mBuff;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }
    
    public int getFrameID()
    {
    	return mFrameID;
    }
    
    public int getSize()
    {
    	return mItemCount;
    }

    private int loadFrameFromFile(String fileName, int index)
    {
        int[] frameID = new int[1];
        // A null or empty name returns -1 without calling the loader. Otherwise any nonzero loader
        // code is returned as is.
        if (fileName == null || fileName.equals(""))
        {
            mFuncs.logMsg("jmpxloader", "Invalid file name.", 0L);
            return -1;
        }
        int rc = mFuncs.loadFrame(frameID, fileName, index);
        if (rc != 0)
        {
            return rc;
        }
        return loadFrameFromID(frameID[0]);
    }
    
    private int loadFrameFromID(int frameID)
    {
        long[] width = new long[1];
        long[] height = new long[1];
        int[] type = new int[1];
        
        int rc = mFuncs.getFrameSize(frameID, width, height);
        if (rc != 0)
        {
            return rc;
        }
        
        rc = mFuncs.getFrameType(frameID, type);
        if (rc != 0)
        {
            return rc;
        }
        
        // The fields change only after both queries succeed, so a failure leaves the previous
        // state. The long sizes are narrowed to int.
        mWidth = (int) width[0];
        mHeight = (int) height[0];
        mType = type[0];
        mFrameID = frameID;
        return 0;
    }
}
