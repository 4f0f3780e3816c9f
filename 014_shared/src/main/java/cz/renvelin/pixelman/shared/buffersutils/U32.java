/*
 * Unsigned 32-bit parameter with type code 7, holding each element as a Long that
 * Unsigned.putUnsignedInt writes and Unsigned.getUnsignedInt reads back.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class U32 extends AbstractParameter<Long> {

    public U32(){
        this(new Long[]{0l});
        mDataType = 7;
    }

    public U32(Long value) {
        this(new Long[]{value});
    }

    public U32(Long[] values) {
        mDataType = 7;
        // Kept without copying, so reads write into the caller's array.
        mValues = values;
    }

    public U32(long[] values) {
        mDataType = 7;
        Long[] tmp_values = new Long[values.length];
        for (int i = 0; i < values.length ; i++) {
            tmp_values[i] = values[i];
        }
        mValues = tmp_values;
    }

    @Override
    public void putIntoByteBufferSingle(ByteBuffer bytebuffer, int ind) {
        Unsigned.putUnsignedInt(bytebuffer, mValues[ind]);
    }

    @Override
    public void getFromByteBufferSingle(ByteBuffer buffer, int ind) {
        mValues[ind] = Unsigned.getUnsignedInt(buffer);
    }

    public U32(Integer value) {
        // The int is widened with its sign, so -1 becomes -1L.
        this(new Long[]{new Long(value)});
    }
}
