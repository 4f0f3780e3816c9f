/*
 * Signed 16-bit parameter with type code 4, each element written and read as a 2-byte short.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class I16 extends AbstractParameter<Short> {

    public I16(){
        this(new Short[]{0});
        mDataType = 4;
    }

    public I16(Short[] value) {
        mDataType = 4;
        mValues = value;

    }

    public I16(Short value) {
        this(new Short[]{value});

    }

    public I16(short[] values) {
        mDataType = 4;
        Short[] tmp_values = new Short[values.length];
        for (int i = 0; i < values.length ; i++) {
            tmp_values[i] = values[i];
        }
        mValues = tmp_values;
    }


    public I16(Integer value){
        // shortValue keeps the low 16 bits, so 70000 becomes 4464 and 40000 becomes -25536.
        this(new Short[]{value.shortValue()});
    }
    public I16(boolean value){
        // true is stored as 1 and false as 0.
        this(new Integer(value ? 1 : 0 ));
    }

    public I16(Boolean value) {
        // Unboxing a null Boolean throws NullPointerException.
        this( (boolean) value);
    }

    @Override
    public void putIntoByteBufferSingle(ByteBuffer bytebuffer, int ind) {
        bytebuffer.putShort(mValues[ind]);
    }

    @Override
    public void getFromByteBufferSingle(ByteBuffer buffer, int ind) {
        mValues[ind] = buffer.getShort();
    }
}
