package cz.renvelin.pixelman.shared.buffersutils;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.nio.ByteBuffer;

/**
 * Holds one inline C string; only mValues[0] is used.
 */
public class CHAR extends AbstractParameter<String> {

    public CHAR() {
        this(new String[]{""});
    }
    public CHAR(String value) {
        this(new String[]{value});
    }
    public CHAR(String value, int length) {
        // Cuts the value to at most length characters, e.g. "abcdef" with length 3 becomes "abc".
        this(new String[]{value.substring(0, Math.min(length, value.length()))});

    }
    public CHAR(Integer size){
        this(size.intValue());
    }
    public CHAR(int size_pars) {
        // Reserves size_pars characters, all zero, so the buffer gets room for a string of that
        // length.
        this(new String[]{new String(new char[size_pars])});

    }

    private CHAR(String[] values) {
        mDataType = 1;
        mValues = values;
    }

    @Override
    public int getDataSize() {
        int SIZEOF = SharedFuncs.getDataTypeSize(mDataType);
        // Adds one byte for the terminating zero.
        return SIZEOF * mValues[0].length() + 1;
    }

    @Override
    public void putIntoByteBufferSingle(ByteBuffer buffer, int ind) {

    }

    @Override
    public void getFromByteBufferSingle(ByteBuffer buffer, int ind) {

    }


    public void putIntoByteBuffer(ByteBuffer buffer) {
        long[] ptr = new long[]{0};
        int startPos = buffer.position();
        // An empty value or one starting with a zero char is written as a single zero byte.
        if (mValues[0].isEmpty() || mValues[0].charAt(0) == 0) {
            buffer.put((byte) 0);
        } else {
            SharedFuncsNative.putStringInBufferAndGetAddress(mValues[0], buffer, buffer.position(), ptr);
        }
        // The native write does not move the position, so it is moved past the reserved size here.
        buffer.position(startPos + getDataSize());
    }

    public void getFromByteBuffer(ByteBuffer buffer) {
        // the native read does not move the position, so it is advanced here
        int startPos = buffer.position();
        String[] str = new String[]{""};
        SharedFuncsNative.getStringFromBuffer(buffer, buffer.position(), str);
        // The position moves by the length of the previous value plus its terminating zero, not of
        // the string just read, so the reserved size must already match.
        buffer.position(mValues[0].length() + 1 + startPos);
        mValues[0] = str[0];
    }

}
