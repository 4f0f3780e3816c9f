package cz.renvelin.pixelman.shared.buffersutils;

import java.nio.ByteBuffer;

/**
 * Unsigned values in a ByteBuffer, read and written at its position (relative) in its byte order.
 */
public class Unsigned {

    /**
     * Only the low 32 bits are written. For example, 4294967295 goes out as int -1 and reads back
     * as 4294967295.
     */
    public static void putUnsignedInt(ByteBuffer buffer, long value) {
        buffer.putInt((int) (value & 0xffffffffL));
    }

    public static long getUnsignedInt(ByteBuffer buffer) {
        // Masking as long undoes the sign extension of getInt.
        return buffer.getInt() & 0xffffffffL;
    }

    public static void putUnsignedShort(ByteBuffer buffer, int value) {
        buffer.putShort((short) (value & 0xffff));
    }

    public static int getUnsignedShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xffff;
    }
}
