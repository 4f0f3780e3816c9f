/*
 * Stores Integer values and passes single elements to Unsigned for writing to or reading from a
 * ByteBuffer.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class U16 extends AbstractParameter<Integer>
{
    public U16() {  this(new Integer[] {0});  mDataType = 5; }
    public U16(Integer i) { this(new Integer[] { i }); }
    public U16(Integer[] ia) { mDataType = 5; mValues = ia; }
    /**
     * Boxes each int into a fresh array detached from the caller's.
     */
    public U16(int[] ia)
    {
        mDataType = 5;
        Integer[] inte = new Integer[ia.length];
        for (int c=0; c<ia.length;c++) inte[c] = ia[c];
        mValues = inte;
    }


    public void putIntoByteBufferSingle(ByteBuffer buff, int index) { Unsigned.putUnsignedShort(buff, mValues[index]); }


    /**
     * Replaces, not appends: index must already exist in mValues.
     */
    public void getFromByteBufferSingle(ByteBuffer buff, int index)
    {
        mValues[index] = Unsigned.getUnsignedShort(buff);
    }

}
