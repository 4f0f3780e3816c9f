/*
 * Boolean parameter with type code 0, written as a 4-byte int of 1 or 0 per element and read back
 * with any nonzero int meaning true.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class BOOL extends AbstractParameter<Boolean> {

    public BOOL() {
        this(new Boolean[]{false});
    }
    public BOOL(Boolean[] values) {
        mDataType = 0;
        mValues = values;
    }
    public BOOL(boolean value) {
        this(new Boolean[]{value});
    }
    /**
     * Unboxing here throws NullPointerException for a null value.
     */
    public BOOL(Boolean value) {
        this(new Boolean[]{value.booleanValue()});
    }

    public BOOL(boolean[] values) {
        mDataType = 0;
        Boolean[] tmp_values = new Boolean[values.length];
        for (int i = 0; i < values.length; i ++){
            tmp_values[i] = values[i];
        }
        mValues = tmp_values;
    }

    @Override
    protected void putIntoByteBufferSingle(ByteBuffer bytebuffer, int ind) {
        bytebuffer.putInt(mValues[ind] ? 1 : 0);
    }

    @Override
    protected void getFromByteBufferSingle(ByteBuffer buffer, int ind) {
        int val = buffer.getInt();
        // Any nonzero value counts as true, so a stored 2 reads back as true and is later written
        // as 1.
        mValues[ind] = (val!=0);
    }
}
