/*
 * Holds a raw, fixed-size direct byte buffer in native byte order and moves its whole contents to
 * or from a native address through the plugin functions interface fetched at construction. Unlike
 * Parameters it has no typed layout; callers fill or read bytes through getBuffer.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CBuffer {

    private ByteBuffer mBuffer;
    private PixelmanFuncsInterface mFuncs;

    /**
     * size is the capacity in bytes and never changes afterwards.
     */
    public CBuffer(int size) {

        mFuncs = SharedFuncs.getPixelmanFuncs();

        allocateBuffer(size);
    }

    public int getSize(){
        return mBuffer.capacity();
    }
    public void zeros(){
        setWithValue(0);
    }
    public void setWithValue(int value){
        // clear sets the position to 0 so the loop fills from the start; the second clear leaves
        // the position at 0 for the next user.
        mBuffer.clear();
        for (int i = 0; i<mBuffer.capacity();i++){
            // Only the low 8 bits are kept, so a value of 257 fills the buffer with 1.
            mBuffer.put((byte) value);
        }
        mBuffer.clear();
    }

    public void setDataToPointer(long pointer){
        // Copies all capacity bytes, whatever the buffer's position or limit.
        mFuncs.setBufferAtAddress(mBuffer, mBuffer.capacity(),pointer);
    }

    public void getDataFromPointer(long pointer){
        mFuncs.getBufferAtAddress(mBuffer, mBuffer.capacity(), pointer);
    }

    public ByteBuffer getBuffer(){
        return mBuffer;
    }

    public long getPointer(){

        long[] pointer = new long[1];
        int rc = SharedFuncsNative.getPointerToBuffer(mBuffer, pointer);
        if (!(rc == 0)){
            // A failed native call yields 0, the same as a null address.
            return 0;
        }
        return pointer[0];
    }



    private void allocateBuffer(int size){
        mBuffer = ByteBuffer.allocateDirect(size);
        // Native order makes multi-byte values match what native code reads at the same address.
        mBuffer.order(ByteOrder.nativeOrder());

    }

}
