/*
 * Character-array parameter with type code 2 that reuses CHAR's string writing and reading, but
 * sizes itself as getDataTypeSize(2) times the string length with no extra byte.
 */
package cz.renvelin.pixelman.shared.buffersutils;

import cz.renvelin.pixelman.shared.SharedFuncs;

public class UCHAR extends CHAR{

    public UCHAR(){
        this(new String[]{""});
    }
    public UCHAR(String value) {
        this( new String[]{value});
    }
    public UCHAR(String value, int length) {
        // Keeps at most length characters: ("abcdef", 3) stores "abc".
        this( new String[]{value.substring(0, Math.min(length, value.length() ))});

    }
    public UCHAR(Integer size){
        this(size.intValue());
    }
    /**
     * Reserves size_pars characters, all of them the zero char.
     */
    public UCHAR(int size_pars) {
        this(new String[]{new String(new char[size_pars])});

    }

    /**
     * Java runs CHAR's no-argument constructor first; its type code 1 and empty string are then
     * replaced here.
     */
    private UCHAR(String[] values){
        mDataType = 2;
        mValues = values;
    }

    public int getDataSize(){
        int SIZEOF = SharedFuncs.getDataTypeSize(mDataType);
        return SIZEOF * mValues[0].length();
    }


}
