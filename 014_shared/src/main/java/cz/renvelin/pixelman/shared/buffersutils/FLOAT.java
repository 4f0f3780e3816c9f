/*
 * Float parameter with type code 10, each element written and read as a 4-byte float in the
 * buffer's byte order.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class FLOAT extends AbstractParameter<Float> {

    public FLOAT(){
        this(new Float[]{0f});
        mDataType = 10;
    }
    public FLOAT(float value) {
        this(new Float[]{value});
    }
    public FLOAT(Float[] value) {
        mDataType = 10;
        // The array is kept as given, so reads from a buffer update the caller's array too.
        mValues = value;
    }
    public FLOAT(double value) {
        // Narrowed to float, so a value such as 0.1 is stored as the nearest float and reads back
        // slightly different.
        this(new Float[]{(float) value});
    }
    public FLOAT(Double value) {
        // A null Double becomes a null element, which throws NullPointerException when it is
        // unboxed during a write.
        this(new Float[]{value == null ? null : value.floatValue()});
    }
    public FLOAT(float[] values) {
        mDataType = 10;
        Float[] tmp_values = new Float[values.length];
        for (int i = 0; i < values.length; i++) {
            tmp_values[i] = values[i];
        }
        mValues = tmp_values;
    }

    @Override
    public void putIntoByteBufferSingle(ByteBuffer bytebuffer, int ind) {
        bytebuffer.putFloat(mValues[ind]);
    }

    @Override
    public void getFromByteBufferSingle(ByteBuffer buffer, int ind) {
        mValues[ind] = buffer.getFloat();
    }
}
