/*
 * Signed 64-bit parameter with type code 8, each element written and read as an 8-byte long.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class I64 extends AbstractParameter<Long> {

    public I64() {
        this(new Long[]{0l});
        mDataType = 8;
    }

    public I64(Long value) {
        this(new Long[]{value});
    }

    public I64(Long[] values) {
        mDataType = 8;
        // Kept without copying, so later reads overwrite the caller's array.
        mValues = values;
    }

    public I64(long[] values) {
        mDataType = 8;
        Long[] tmp_values = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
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
        mValues[ind] = buffer.getLong();
    }
}
