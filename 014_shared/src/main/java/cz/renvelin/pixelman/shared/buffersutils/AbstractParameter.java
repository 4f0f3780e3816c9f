/*
 * Base for a typed value or array of values that is copied into or out of a ByteBuffer laid out
 * for native code. Each subclass sets mDataType and mValues in its constructors and supplies the
 * single-element put and get; putIntoByteBuffer and getFromByteBuffer walk the elements in index
 * order from the buffer's current position. getDataSize tells Parameters how many bytes to
 * reserve.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import cz.renvelin.pixelman.shared.SharedFuncs;

import java.nio.ByteBuffer;

public abstract class AbstractParameter<I> {
        /**
         * Type code given to getDataTypeSize; each subclass assigns its own, for example 11 in
         * DOUBLE.
         */
        protected int mDataType;
        protected I[] mValues;

        public int getDataType(){
            return mDataType;
        }

        /**
         * Element size times count: if the native size for a type is 4, three values take 12
         * bytes.
         */
        public int getDataSize() { return SharedFuncs.getDataTypeSize(mDataType) * mValues.length; }


        public I[] getValues() {
            return mValues;
        }

        /**
         * Only the first element; an empty array throws ArrayIndexOutOfBoundsException.
         */
        public I getValue(){
            return mValues[0];
        }

        public int getCount(){
            return mValues.length;
        }




        protected abstract void putIntoByteBufferSingle(ByteBuffer buffer, int ind);
        protected abstract void getFromByteBufferSingle(ByteBuffer buffer, int ind);


        /**
         * Each single put uses the buffer's relative position, so the elements end up back to back
         * with no gaps.
         */
        public void putIntoByteBuffer(ByteBuffer buffer){
            for (int i = 0; i < mValues.length; i++ ){
                putIntoByteBufferSingle(buffer, i);
            }
        }

        public void getFromByteBuffer(ByteBuffer buffer){
            for (int i = 0; i<mValues.length;i++){
                getFromByteBufferSingle(buffer, i);
            }
        }

        /**
         * Each typed getter casts the first value; calling one that does not match the stored type
         * throws ClassCastException.
         */
        public boolean getBOOL() {return (Boolean) getValue();}
        public byte getBYTE() {return (Byte) getValue();}
        public Short getI16() {return (Short) getValue();}
        public String getCHAR() {return (String) mValues[0];}
        public String getUCHAR() {return (String) mValues[0];}
        public double getDOUBLE() {return (double) getValue();}
        public float getFLOAT() {return (float) getValue();}
        public int getI32() {return (Integer) getValue();}
        public long getI64() { return (Long) getValue();}
        public int getU16() { return (Integer) getValue();}
        public long getU32(){return (Long) getValue();}
        public long getU64(){return (Long) getValue();}
        public String getSTRING() { return (String) getValue();}




    }
