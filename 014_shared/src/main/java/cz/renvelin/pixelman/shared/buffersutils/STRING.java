/*
 * String parameter with type code 12 whose buffer slots hold addresses, not characters. On write
 * each string is copied once into its own direct buffer through native code, and the returned
 * address is stored in a slot of the pointer width reported by getDataTypeSize(12); on read each
 * slot's address is handed to native code and the string found there replaces the value. mBuffers
 * keeps those direct buffers referenced for this object's lifetime.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class STRING extends AbstractParameter<String> {

    private ByteBuffer[] mBuffers;
    /**
     * Address per index; 0 means none recorded yet.
     */
    private long[] mPointers;


    /**
     * Goes through the String[] constructor so both side arrays are created.
     */
    public STRING(){
        this(new String[]{""});
        mDataType = 12;
    }

    public STRING(String value) {
        this(new String[]{value});
        mDataType = 12;
    }

    public STRING(String[] values) {
        mDataType = 12;
        mValues = values;
        mBuffers = new ByteBuffer[values.length];
        mPointers = new long[values.length];
    }



    public STRING(int count) {

        mDataType = 12;
        mValues = new String[count];
        for (int i = 0; i < mValues.length; i++) {
            mValues[i] = "";
        }
        mBuffers = new ByteBuffer[mValues.length];
        mPointers = new long[mValues.length];
    }

    public STRING(Integer integer) {
        this(integer.intValue());
    }

    @Override
    public void putIntoByteBufferSingle(ByteBuffer buffer, int ind) {

        // An index is copied only once; later writes reuse the stored address even if mValues[ind]
        // has changed, for example after a read.
        if (mPointers[ind] == 0 || mBuffers[ind] == null) {
            long[] ptr = new long[]{0};
            // One byte beyond the character count for the terminating zero, so "abc" gets a 4-byte
            // buffer.
            mBuffers[ind] = ByteBuffer.allocateDirect(mValues[ind].length() + 1);
            mBuffers[ind].order(ByteOrder.nativeOrder());
            SharedFuncsNative.putStringInBufferAndGetAddress(mValues[ind], mBuffers[ind], 0, ptr);
            mPointers[ind] = ptr[0];
        }

        // A 4-byte pointer is written from the low 32 bits; otherwise all 8 bytes are written.
        int ptrSize = SharedFuncsNative.getDataTypeSize(12);
        if (ptrSize == 4) {
            Unsigned.putUnsignedInt(buffer, (mPointers[ind] & 0xffffffffL));
        } else {
            buffer.putLong(mPointers[ind]);
        }
    }

    @Override
    public void getFromByteBufferSingle(ByteBuffer buffer, int ind) {
        long ptr;
        int ptrSize = SharedFuncsNative.getDataTypeSize(12);
        // Must use the same width as the write, or the following parameters would be read from the
        // wrong offset.
        if (ptrSize == 4) {
            ptr = Unsigned.getUnsignedInt(buffer);
        } else {
            ptr = buffer.getLong();
        }

        String[] str = new String[]{""};
        // Reads the string at the address taken from the buffer; that address is not recorded in
        // mPointers.
        SharedFuncsNative.getStringFromPointer(ptr, str);
        mValues[ind] = str[0];
    }
}
