/*
 * Signed 32-bit parameter with type code 6, each element written and read as a 4-byte int.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class I32 extends AbstractParameter<Integer> {

    public I32(){
        this(new Integer[]{0});
        mDataType = 6;
    }

    public I32(Integer value) {
        this(new Integer[]{value});
    }

    public I32(Integer[] values) {
        mDataType = 6;
        // Kept without copying, so reading from a buffer writes into this array.
        mValues = values;
    }
    public I32(int[] values){
        mDataType = 6;
        Integer[] tmp_values = new Integer[values.length];
        for (int i = 0; i<values.length;i++){
            tmp_values[i] = values[i];
        }
        mValues = tmp_values;
    }



    public I32(Long value){
        // intValue keeps the low 32 bits, so 4294967297 becomes 1.
        this(new int[]{value.intValue()});

    }

    @Override
    public void putIntoByteBufferSingle(ByteBuffer bytebuffer, int ind) {
        bytebuffer.putInt(mValues[ind]);
    }

    @Override
    public void getFromByteBufferSingle(ByteBuffer buffer, int ind) {
        mValues[ind] = buffer.getInt();
    }
}
