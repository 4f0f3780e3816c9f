package cz.renvelin.pixelman.shared.mpxutils;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.ByteBufferRef;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Pixelman frame buffer wrapper
 *
 */
public class LockedFrameBuffer {

    /**
     * Default frame buffer lock time out
     */
    public static final int DEFAULT_TIME_OUT = 100;

    protected long mBuffSize = -1;
    protected int mFrameID = -1;
    protected ByteBuffer mByteBuffer = null;
    protected PixelmanFuncsInterface mFuncs;

    /**
     * Constructor, locks the frame buffer with the default time out
     *
     * @param pixelmanFunctions callback functions
     * @param frameID           frame ID
     */
    public LockedFrameBuffer(PixelmanFuncsInterface pixelmanFunctions, int frameID) {
        this(pixelmanFunctions, frameID, DEFAULT_TIME_OUT);
    }

    public LockedFrameBuffer(PixelmanFuncsInterface pixelmanFunctions, int frameID, int timeOut) {
        mFuncs = pixelmanFunctions;
        lock(frameID, timeOut);
    }

    /**
     * This method locks pixelman frame buffer associated with frameID.
     *
     * @param frameID frame ID
     * @param timeOut pixelman frame lock time out
     */
    public void lock(int frameID, int timeOut) {
        // Negative IDs are ignored, so the object stays unlocked with frame ID -1, a null buffer
        // and size -1.
        if (frameID < 0) return;
        long[] size = new long[1];
        ByteBufferRef bufferRef = new ByteBufferRef();
        int res = mFuncs.getLockedFrameBuff(frameID, bufferRef, size, timeOut);
        // On a failed lock no fields change, so getBuffer() returns null and unLock() does
        // nothing.
        if (res != 0) return;
        mFrameID = frameID;
        mByteBuffer = bufferRef.buffer;
        // Native byte order so multi-byte pixel values read from the shared frame memory decode
        // correctly.
        mByteBuffer.order(ByteOrder.nativeOrder());
        mBuffSize = size[0];
    }

    /**
     * Tis method unlocks pixelman current frame buffer.
     */
    public void unLock() {
        // Only a successful lock sets mFrameID, so calling this twice or after a failed lock does
        // not unlock again.
        if (mFrameID < 0) return;
        mFuncs.unlockFrame(mFrameID);
        mFrameID = -1;
        // The size is kept after unlocking; only the ID and the buffer are reset.
        mByteBuffer = null;
    }

    /**
     * This method returns ImageBuffer data buffer
     *
     * @return locked frame buffer
     */
    public ByteBuffer getBuffer() {
        return mByteBuffer;
    }

    /**
     * This method returns ImageBuffer data buffer size
     *
     * @return locked frame buffer size
     */
    public long getSize() {
        return mBuffSize;
    }
}
