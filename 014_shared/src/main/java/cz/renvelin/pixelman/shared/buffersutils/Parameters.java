/*
 * Packs a list of parameters into one direct, native-order buffer in argument order, sized as the
 * sum of their getDataSize values, so native code can read or fill them as a block. Every
 * constructor writes the current values in straight away; the pointer constructors then overwrite
 * the bytes with a copy from native memory. setDataToPointer and getDataFromPointer copy the whole
 * buffer out or in, and getParams decodes the buffer back into the parameter objects the first
 * time it is called.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Parameters {

    private ByteBuffer mBuffer;
    private AbstractParameter[] mParams;
    /**
     * Set by the first getParams call; from then on getParams returns the objects without decoding
     * again, so bytes copied in later are not seen there.
     */
    private boolean mReadedFromBuffer = false;
    private PixelmanFuncsInterface mFuncs;

    public Parameters(AbstractParameter ...params) {
        mParams = params;
        mFuncs = SharedFuncs.getPixelmanFuncs();
        allocateBuffer();
        // Runs only here, so values changed on the parameter objects after construction are not
        // written into the buffer by this class.
        putDataToBuffer();
    }
    @Deprecated
    public Parameters(long inPointer, PixelmanFuncsInterface funcs, AbstractParameter ...params) {
        mFuncs = funcs;
        mParams = params;
        allocateBuffer();
        putDataToBuffer();
        getDataFromPointer(funcs, inPointer);
    }

    public Parameters(long inPointer, AbstractParameter ...params) {
        mFuncs = SharedFuncs.getPixelmanFuncs();
        mParams = params;
        allocateBuffer();
        // The values are written before the copy from inPointer replaces them, so for STRING
        // parameters their native strings are still allocated.
        putDataToBuffer();
        // Copies capacity bytes from inPointer, so the native block must be at least that large.
        mFuncs.getBufferAtAddress(mBuffer, mBuffer.capacity(), inPointer);
    }

    public ByteBuffer getBuffer(){
        return mBuffer;
    }


    @Deprecated
    public void setDataToPointer(PixelmanFuncsInterface funcs, long pointer){
        funcs.setBufferAtAddress(mBuffer, mBuffer.capacity(),pointer);
    }

    public void setDataToPointer(long pointer){
        mFuncs.setBufferAtAddress(mBuffer, mBuffer.capacity(),pointer);
    }

    @Deprecated
    public void getDataFromPointer(PixelmanFuncsInterface funcs, long pointer){
        funcs.getBufferAtAddress(mBuffer, mBuffer.capacity(), pointer);
    }



    public void getDataFromPointer(long pointer){
        mFuncs.getBufferAtAddress(mBuffer, mBuffer.capacity(), pointer);
    }
    public long getPointerToBuffer(){

        long[] pointer = new long[1];
        int rc = SharedFuncsNative.getPointerToBuffer(mBuffer, pointer);
        // A failed native call returns 0 instead of an address.
        if (!(rc == 0)){
            return 0;
        }
        return pointer[0];
    }
    public AbstractParameter[] getParams(){

        if (!mReadedFromBuffer){
            getDataFromBuffer();
            mReadedFromBuffer = true;
        }
        return mParams;
    }



    private void allocateBuffer(){
        int size = 0;
        for (AbstractParameter param : mParams){
            // No padding is added: Parameters(new I32(), new DOUBLE()) with native sizes 4 and 8
            // gives a 12-byte buffer with the double at offset 4.
            size += param.getDataSize();
        }
        mBuffer = ByteBuffer.allocateDirect(size);
        mBuffer.order(ByteOrder.nativeOrder());

    }
    private void putDataToBuffer(){
        // Starts at 0 and lets each parameter advance the position by its own write.
        mBuffer.position(0);
        for(AbstractParameter param : mParams){
            param.putIntoByteBuffer(mBuffer);
        }
    }

    private void getDataFromBuffer(){
        // Reads in the same order as putDataToBuffer wrote, so each parameter gets back its own
        // bytes.
        mBuffer.position(0);
        for (AbstractParameter param : mParams){
            param.getFromByteBuffer(mBuffer);
        }
    }

}
