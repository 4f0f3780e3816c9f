package cz.renvelin.pixelman.shared.mpxutils;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;

/**
 * Pixelman frame buffer wrapper with extra info about frame.
 *
 */
public class LockedFrameBuffInfo extends LockedFrameBuffer {
    private long[] mWidth = new long[1];
    private long[] mHeight = new long[1];
    private long mItemCount = 0;
    private int[] mType = new int[1];
    private LockedFrameBuffer mLckBuff;

    /**
     * Constructor
     *
     * @param pixelmanFunctions Pixelman functions interfce
     * @param frameID           frame ID
     */
    public LockedFrameBuffInfo(PixelmanFuncsInterface pixelmanFunctions, int frameID) {
        this(pixelmanFunctions, frameID, DEFAULT_TIME_OUT);
    }

    /**
     * Constructor
     *
     * @param pixelmanFunctions Pixelman functions interfce
     * @param frameID           frame ID
     * @param timeOut           time out to lock frame
     */
    public LockedFrameBuffInfo(PixelmanFuncsInterface pixelmanFunctions, int frameID, int timeOut) {
        super(pixelmanFunctions, frameID, timeOut);
        mWidth[0] = 0;
        mHeight[0] = 0;
        // The type stays 4 unless getFrameType overwrites it, which only happens for a non-zero
        // frame ID.
        mType[0] = 4;
        // Frame ID 0 skips the size and type queries, leaving width, height and item count at 0.
        if (frameID == 0) {
            return;
        }
        mFuncs.getFrameSize(frameID, mWidth, mHeight);
        mFuncs.getFrameType(frameID, mType);
        // Item count is width times height, e.g. 256 x 256 gives 65536; done in long so the
        // product does not overflow int.
        mItemCount = mWidth[0] * mHeight[0];
    }

    /**
     * method get frame width
     *
     * @return frame wide in pixels
     */
    public long getWidth() {
        return mWidth[0];
    }

    /**
     * Method get frame height
     *
     * @return frame height in pixels
     */
    public long getHeight() {
        return mHeight[0];
    }

    /**
     * Get frame data item count (width * height)
     *
     * @return number of items in frame data buffer
     */
    public long getItemCount() {
        return mItemCount;
    }

    /**
     * Get frame data format.
     *
     * @return data format code
     */
    public int getType() {
        return mType[0];
    }
}
