/*
 * Unsigned 64-bit parameter with type code 9, each element written and read as an 8-byte long
 * exactly as I64 does.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class U64 extends AbstractParameter<Long> {

    public U64(){
        this(new Long[]{0l});
        mDataType = 9;
    }

    public U64(Long value) {
        this(new Long[]{value});
    }

    public U64(Long[] values) {
        mDataType = 9;
        mValues = values;
    }

    public U64(long[] values) {
        mDataType = 9;
        Long[] tmp_values = new Long[values.length];
        for (int i = 0; i < values.length ; i++) {
            tmp_values[i] = values[i];
        }
        mValues = tmp_values;
    }

    @Override
    public void putIntoByteBufferSingle(ByteBuffer bytebuffer, int ind) {
        bytebuffer.putLong(mValues[ind]);
    }

    @Override
    public void getFromByteBufferSingle(ByteBuffer buffer, int ind) {
        // Java long is signed, so a stored value of 2^63 or more reads back as a negative Long
        // with the same bits.
        mValues[ind] = buffer.getLong();
    }
}
