/*
 * Double parameter with type code 11, each element written and read as an 8-byte double in the
 * buffer's byte order.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class DOUBLE extends AbstractParameter<Double> {

    public DOUBLE(){
        this(new Double[]{0d});
    }
    public DOUBLE(double value) {
        this(new Double[]{value});
    }
    public DOUBLE(Double value) {
        // A null Double throws NullPointerException here.
        this(new Double[]{value.doubleValue()});
    }
    public DOUBLE(Double[] values) {
        mDataType = 11;
        // The array is kept, not copied, so reading from a buffer writes into the caller's array.
        mValues = values;
    }
    public DOUBLE(double[] values) {
        mDataType = 11;
        Double[] tmp_values = new Double[values.length];
        for (int i = 0; i < values.length; i++) {
            tmp_values[i] = values[i];
        }
        mValues = tmp_values;
    }
    /**
     * The int is widened, so 3 becomes 3.0.
     */
    public DOUBLE(Integer integer) {
        this(new Double[]{(double) integer.intValue()});
    }

    @Override
    public void putIntoByteBufferSingle(ByteBuffer bytebuffer, int ind) {
        bytebuffer.putDouble(mValues[ind]);
    }

    @Override
    public void getFromByteBufferSingle(ByteBuffer buffer, int ind) {
        mValues[ind] = buffer.getDouble();
    }
}
