/*
 * Stores Byte values and moves single elements to or from a ByteBuffer at its current position,
 * advancing it by one.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

public class BYTE extends AbstractParameter<Byte>
{
    public BYTE() { this(new Byte[] {0}); }
    public BYTE(byte b) { this(new Byte[] {b}); }
    public BYTE(Byte[] b) {  mDataType = 3; mValues = b;  }
    /**
     * Copies into a new boxed array; later edits to the argument don't affect mValues.
     */
    public BYTE(byte[] b)
    {
        mDataType = 3;
        Byte[] bo = new Byte[b.length];
        for (int c=0; c < b.length; c++) bo[c] = b[c];
        mValues = bo;
    }

    public void putIntoByteBufferSingle(ByteBuffer buff, int index)
    {
        buff.put(mValues[index]);
    }

    public void getFromByteBufferSingle(ByteBuffer buff, int index)
    {
        mValues[index] =  buff.get();
    }
}
