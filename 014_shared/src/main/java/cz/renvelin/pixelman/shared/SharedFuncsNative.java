/*
 * Declares the bridge to native code: every method here is a static native whose body is native
 * code, and the int constants name bit and mode values passed to some of them. All but
 * resetPixCfgBits return an int, and outputs such as strings, addresses and pointers come back
 * through the first slot of a one-element array supplied by the caller. The buffersutils classes
 * rely on getDataTypeSize, putStringInBufferAndGetAddress, getStringFromBuffer,
 * getStringFromPointer and getPointerToBuffer to lay out and read native memory.
 */
package cz.renvelin.pixelman.shared;

import java.nio.ByteBuffer;

public class SharedFuncsNative {
    
    /**
     * The _BITS constants run 0 to 5 and the MODE_ constants 4 to 7, so MODE_MPX and MODE_TOT
     * share values with MODE_BITS and GAIN_BITS; a bare int does not tell which group it came
     * from.
     */
    public static final int MASK_BITS = 0;
    public static final int TEST_BITS = 1;
    public static final int THL_BITS = 2;
    public static final int THH_BITS = 3;
    public static final int MODE_BITS = 4;
    public static final int GAIN_BITS = 5;
    public static final int MODE_MPX = 4;
    public static final int MODE_TOT = 5;
    public static final int MODE_TPX1H = 6;
    public static final int MODE_TPX = 7;
    
    public static native int addToMatrix(ByteBuffer matrix, int offsetInMatrix, ByteBuffer data, int offsetInData,
                                  long matrix_offset);

    /**
     * The result string is delivered in string[0], so the caller must pass an array of at least
     * one element.
     */
    public static native int getStringFromData(int dataType, ByteBuffer data, int offsetInData, String[] string,
                                        boolean stripTrailDoubleZeros);

    public static native int getDataFromString(int dataType, ByteBuffer data, int offsetInData, String string);

    public static native void resetPixCfgBits(int chip_num, int chip_type);

    public static native int setPixCfgBitsCount(int chip_num, int chip_type, int bitNum0, int bitNum1, int bitNum2,
                                         int bitNum3, int bitNum4, int bitNum5, int bitNum6, ByteBuffer data,
                                         double scale_01);

    public static native int setPixCfgBits(int chip_num, int chip_type, int bitNum0, int bitNum1, int bitNum2, int bitNum3,
                                    int bitNum4, int bitNum5, int bitNum6);

    public static native int getPixCfgBits(int index_x, int index_y, int chip_num, int chip_type);

    public static native int shiftTHL(int chip_num, int chip_type, int delta, ByteBuffer matrix_01, double scale_01);

    public static native int createMpx3Subframes(int chip_num, boolean constPixCfgBits);

    public static native int createMpx3ColorSubframes(int chip_num, int shift_thl0, int shift_thh0, int shift_thh1);

    /**
     * The buffersutils type codes are 0 BOOL, 1 CHAR, 2 UCHAR, 4 I16, 6 I32, 7 U32, 8 I64, 9 U64,
     * 10 FLOAT, 11 DOUBLE and 12 STRING; STRING calls this with 12 and treats the answer as the
     * width of a stored pointer.
     */
    public static native int getDataTypeSize(int dataType);

    public static native int createCString(String string, long[] rStringAddress);

    public static native int freeCString(long stringAddress);

    /**
     * As CHAR and STRING use it, the string is written at offsetInData and its address returned in
     * rStringAddress[0]; callers move the buffer position themselves.
     */
    public static native int putStringInBufferAndGetAddress(String string, ByteBuffer data, int offsetInData,
                                                     long[] rStringAddress);

    public static native int getStringFromPointer(long stringAddress, String[] string);

    public static native int getStringFromBuffer(ByteBuffer data, int offsetInData, String[] string);

    public static native int getPointerSize();

    public static native int showOpenSaveDialog(boolean openDialog, String title, String lastDirectory, String defName,
                                         String suffix, String format, String[] rFilename);

    /**
     * CBuffer and Parameters treat a return of 0 as success and then read the address from
     * rPointer[0]; both pass direct buffers.
     */
    public static native int getPointerToBuffer(ByteBuffer byteBuffer, long[] rPointer);
}
