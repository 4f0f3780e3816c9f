package cz.renvelin.pixelman.shared.easyapi;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;

/**
 * Pixel configuration for one or more chips represented as direct NIO ByteBuffer.
 * Encapsulates pixel configuration manipulation and chip control interface.
 */
public class PixCfg
{
    /**
     * Indexed by pixel configuration type; the entry gives the number of bytes one pixel occupies
     * in mData.
     */
    private int[] PIXCFG_SIZES = {0, 1, 1, 1, 2, 2};
    
    public static final int PIXCFG_MASK = 1;
    public static final int PIXCFG_TEST = 2;
    public static final int PIXCFG_THL = 3;
    public static final int PIXCFG_THH = 4;
    public static final int PIXCFG_MODE = 5;
    public static final int PIXCFG_GAIN = 6;

    private PixelmanFuncsInterface mFuncs;
    private int mDevID = -1;
    private int mPixCfgType;
    private int mPixCfgSize;
    private int mChipSize;
    private int mChipCount;
    private boolean mChipByChip;
    private ByteBuffer mData; // Direct byte buffer

    /**
     * Create an instance of PixCfg and initialize its size and content from Pixelman attached device
     *
     * @param devID ID of the attached device as in Pixelman
     * @param chipByChip chip-by-chip mode will be used in connection with file operations
     * @return PixCfg instance or null if initialization failed
     */
    public static PixCfg create(int devID, boolean chipByChip) {
        PixCfg pixCfg = new PixCfg();
        if (pixCfg.initialize(devID, chipByChip)) return pixCfg;
        else return null;
    }

    /**
     * Create an instance of PixCfg with custom size.
     * Whole PixCfg is reset to 0 (including MASK bit - pixels have to be unmasked manually).
     *
     * @param pixCfgType Pixel configuration type (0 to 5)
     * @param chipSize Number of pixels on a chip
     * @param chipCount Number of chips
     * @param chipByChip chip-by-chip mode will be used in connection with file operations
     * @return PixCfg instance or null if initialization failed
     */
    public static PixCfg create(int pixCfgType, int chipSize, int chipCount, boolean chipByChip) {
        PixCfg pixCfg = new PixCfg();
        if (pixCfg.initialize(pixCfgType, chipSize, chipCount, chipByChip)) return pixCfg;
        else return null;
    }

    /**
     * Create an instance of PixCfg for a single chip with custom size.
     * Whole PixCfg is reset to 0 (including MASK bit - pixels have to be unmasked manually).
     *
     * @param pixCfgType Pixel configuration type (0 to 5)
     * @param chipSize Number of pixels on a chip
     * @param chipByChip chip-by-chip mode will be used in connection with file operations
     * @return PixCfg instance or null if initialization failed
     */
    public static PixCfg create(int pixCfgType, int chipSize, boolean chipByChip) {
        PixCfg pixCfg = new PixCfg();
        if (pixCfg.initialize(pixCfgType, chipSize, 1, chipByChip)) return pixCfg;
        else return null;
    }

    /**
     * Create an instance of PixCfg copying the given pixel configuration size and type
     *
     * @param originalPixCfg Original PixCfg to copy the size from, data is duplicated too
     * @return New instance of PixCfg
     */
    public static PixCfg createCopyOf(PixCfg originalPixCfg) {
        PixCfg newPixCfg = new PixCfg();
        newPixCfg.initPixCfg(originalPixCfg.mPixCfgType, originalPixCfg.mChipSize, originalPixCfg.mChipCount);
        // Both buffers are rewound so the bulk put copies all bytes from index 0, whatever
        // position earlier reads or writes left behind.
        originalPixCfg.mData.rewind();
        newPixCfg.mData.put(originalPixCfg.mData);
        // The source is rewound again so later channel reads and writes on it start from the first
        // byte.
        originalPixCfg.mData.rewind(); // Rewind the source buffer again
        // After the put the copy's position is at its end; flip sets the limit to the bytes copied
        // and the position to 0, so a file write sends the whole buffer.
        newPixCfg.mData.flip(); // Position back to the first element
        newPixCfg.mChipByChip = originalPixCfg.mChipByChip;
        return newPixCfg;
    }

    /**
     * Get the Pixelman device ID, if available
     *
     * @return Device ID or -1
     */
    public int getDevID() {
        return mDevID;
    }

    /**
     * Get the size of a single item of pixel configuration
     *
     * @return Number of bytes
     */
    public int getPixCfgItemSize() {
        return mPixCfgSize;
    }

    /**
     * Get size of the pixel configuration ByteBuffer
     *
     * @return Number of bytes as in ByteBuffer.capacity()
     */
    public int getByteSize() {
        return mData.capacity();
    }

    /**
     * Get number of pixel configuration items inside the ByteBuffer
     *
     * @return Number of pixel items
     */
    public int getSize() {
        return mData.capacity() / mPixCfgSize;
    }

    /**
     * Get pixel configuration data as ByteBuffer, e.g. for manual data manipulation / Buffer view creation
     *
     * @return ByteBuffer
     */
    public Buffer getBuffer() {
        return mData;
    }

    /**
     * Get if PixCfg should be set chip by chip
     *
     * @return Chip by chip flag
     */
    public boolean isChipByChip() {
        return mChipByChip;
    }

    /**
     * Set MASK bit of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @param maskBit 0 or 1
     */
    public void maskBit(int pixel, byte maskBit) {
        // Pixel items sit at pixel * item size; the MASK bit is bit 0 of the first byte of the
        // item, and 0 means masked.
        byte b = mData.get(pixel * mPixCfgSize);
        mData.put((pixel * mPixCfgSize), (byte) ((b & 0xFE) | (maskBit & 0x01)));
    }

    /**
     * Set MASK bit of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @param masked Pixel masked flag
     */
    public void maskBit(int pixel, boolean masked) {
        byte b = mData.get(pixel * mPixCfgSize);
        if (masked) {
            // Clearing bit 0 masks the pixel and setting it unmasks, so a zeroed buffer starts
            // with every pixel masked.
            mData.put((pixel * mPixCfgSize), (byte) (b & 0xFE));
        } else {
            mData.put((pixel * mPixCfgSize), (byte) (b | 0x01));
        }
    }

    /**
     * Set MASK bit of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param maskBit 0 or 1
     * @param chip Chip number
     */
    public void maskBitChip(int pixel, byte maskBit, int chip) {
        // Chip-relative pixels map to a flat index by skipping chip * chipSize pixels; for
        // example, pixel 5 on chip 2 of 65536-pixel chips is index 131077.
        maskBit((mChipSize * chip) + pixel , maskBit);
    }

    /**
     * Set MASK bit of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param masked Pixel masked flag
     * @param chip Chip number
     */
    public void maskBitChip(int pixel, boolean masked, int chip) {
        maskBit((mChipSize * chip) + pixel, masked);
    }

    /**
     * Set TEST bit of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @param testBit 0 or 1
     */
    public void testBit(int pixel, byte testBit) {
        byte b = mData.get(pixel * mPixCfgSize);
        // TEST is bit 1 of the first byte; the value is shifted into place and masked so only that
        // bit changes.
        mData.put((pixel * mPixCfgSize), (byte) ((b & 0xFD) | ((testBit << 1) & 0x02)));
    }

    /**
     * Set TEST bit of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @param test Pixel test bit on
     */
    public void testBit(int pixel, boolean test) {
        byte b = mData.get(pixel * mPixCfgSize);
        if (test) {
            // A cleared TEST bit means test on, which is the state getTestBitCount counts.
            mData.put((pixel * mPixCfgSize), (byte) (b & 0xFD));
        } else {
            mData.put((pixel * mPixCfgSize), (byte) (b | 0x02));
        }
    }

    /**
     * Set TEST bit of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param testBit 0 or 1
     * @param chip Chip number
     */
    public void testBitChip(int pixel, byte testBit, int chip) {
        testBit((mChipSize * chip) + pixel , testBit);
    }

    /**
     * Set TEST bit of a given pixel on a given chip in multi chip device
     * @param pixel Pixel address in chip layout
     * @param test Pixel test bit on
     * @param chip Chip number
     */
    public void testBitChip(int pixel, boolean test, int chip) {
        testBit((mChipSize * chip) + pixel , test);
    }

    /**
     * Set THL of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @param thl Threshold low adjust
     */
    public void thl(int pixel, byte thl) {
        byte b = mData.get(pixel * mPixCfgSize);
        switch (mPixCfgType) {
            case 4:
            case 5:
                // On two-byte types THL takes bits 3 to 7 of the first byte, five bits, values 0
                // to 31, leaving MASK, TEST and gain bits intact.
                mData.put((pixel * mPixCfgSize), (byte) ((b & 0x07) | ((thl << 3) & 0xF8))); break;
            case 2:
                // On type 2 THL takes bits 2 to 4, three bits, values 0 to 7; the item is one byte
                // so the pixel index is the byte index.
                mData.put((pixel), (byte) ((b & 0xE3) | ((thl << 2) & 0x1C))); break;
            case 3:
                // On type 3 THL takes bits 2 to 5, four bits, values 0 to 15; bits 6 and 7 hold
                // the mode.
                mData.put((pixel), (byte) ((b & 0xC3) | ((thl << 2) & 0x3C))); break;
            default: break;
        }
    }

    /**
     * Set THL of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param thl Threshold low adjust
     * @param chip Chip number
     */
    public void thlChip(int pixel, byte thl, int chip) {
        thl((mChipSize * chip) + pixel, thl);
    }

    /**
     * Set THH of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @param thh Threshold high adjust
     */
    public void thh(int pixel, byte thh) {
        byte b = mData.get(pixel * mPixCfgSize);
        switch (mPixCfgType) {
            case 4:
            case 5:
                // On two-byte types THH takes the whole second byte of the item.
                mData.put((pixel * mPixCfgSize + 1), thh); break;
            case 2:
                // On type 2 THH takes bits 5 to 7 of the single byte, values 0 to 7.
                mData.put((pixel), (byte) ((b & 0x1F) | ((thh << 5) & 0xE0))); break;
            case 3: throw new InvalidParameterException("Timepix chip does not have THL adjust bits.");
            default: break;
        }
    }

    /**
     * Set THH of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param thh Threshold high adjust
     * @param chip Chip number
     */
    public void thhChip(int pixel, byte thh, int chip) {
        thh((mChipSize * chip) + pixel, thh);
    }

    /**
     * Set Mode (Timepix only) of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @param mode Mode bits (Timepix: 2 bits)
     */
    public void mode(int pixel, byte mode) {
        if (mPixCfgType != 3) throw new InvalidParameterException("Only Timepix Chip has mode bits.");
        byte b = mData.get(pixel * mPixCfgSize);
        // The mode occupies the top two bits of the one-byte item, values 0 to 3.
        mData.put((pixel), (byte) ((b & 0x3F) | ((mode << 6) & 0xC0)));
    }

    /**
     * Set Mode (Timepix only) of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param mode Mode bits (Timepix: 2 bits)
     * @param chip Chip number
     */
    public void modeChip(int pixel, byte mode, int chip) {
        mode((mChipSize * chip) + pixel, mode);
    }

    /**
     * Set Gain mode of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @param gain Gain mode bit
     */
    public void gain(int pixel, byte gain) {
        if (mPixCfgType != 4) throw new InvalidParameterException("Only Medipix 3 has gain mode bit.");
        byte b = mData.get(pixel * mPixCfgSize);
        // The gain bit is bit 2 of the first byte of a type 4 item.
        mData.put((pixel * mPixCfgSize), (byte) ((b & 0xFB) | ((gain << 2) & 0x04)));
    }

    /**
     * Set Gain mode of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param gain Gain bit
     * @param chip Chip number
     */
    public void gainChip(int pixel, byte gain, int chip) {
        gain((mChipSize * chip) + pixel, gain);
    }

    /**
     * Get MASK bit of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @return 0 or 1
     */
    public int maskBit(int pixel) {
        byte b = mData.get(pixel * mPixCfgSize);
        return (b & 0x01);
    }

    /**
     * Get masked flag of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @return Masked flag
     */
    public boolean masked(int pixel) {
        return (mData.get(pixel * mPixCfgSize) & 0x01) == 0;
    }

    /**
     * Get MASK bit of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param chip Chip number
     * @return 0 or 1
     */
    public int maskBitChip(int pixel, int chip) {
        return maskBit((mChipSize * chip) + pixel);
    }

    /**
     * Get TEST bit of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @return 0 or 1
     */
    public int testBit(int pixel) {
        byte b = mData.get(pixel * mPixCfgSize);
        return (b & 0x02) >> 1;
    }

    /**
     * Get TEST bit of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param chip Chip number
     * @return 0 or 1
     */
    public int testBitChip(int pixel, int chip) {
        return testBit((mChipSize * chip) + pixel);
    }

    /**
     * Get THL adjust of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @return THL adjust
     */
    public int thl(int pixel) {
        byte b = mData.get((pixel * mPixCfgSize));
        switch (mPixCfgType) {
            case 4:
            // Shifting the masked byte back down yields the unsigned field value even when bit 7
            // is set and the byte is negative.
            case 5: return (b & 0xF8) >> 3;
            case 2: return (b & 0x1C) >> 2;
            case 3: return (b & 0x3C) >> 2;
            default: throw new InvalidParameterException("Unkown pixel configuration type");
        }
    }

    /**
     * Get THL adjust of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param chip Chip number
     * @return THL adjust
     */
    public int thlChip(int pixel, int chip) {
        return thl((mChipSize * chip) + pixel);
    }

    /**
     * Get THH adjust of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @return THH adjust
     */
    public int thh(int pixel) {
        switch (mPixCfgType) {
            case 4:
            // Reads the low five bits of the second byte of a two-byte item.
            case 5: return mData.get((pixel * mPixCfgSize + 1)) & 0x1F;
            case 3: throw new InvalidParameterException("Timepix chip does not have THL adjust bits.");
            case 2: return (mData.get((pixel * mPixCfgSize)) & 0xE0) >> 5;
            default: throw new InvalidParameterException("Unkown pixel configuration type");
        }
    }

    /**
     * Get THH adjust of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param chip Chip number
     * @return THH adjust
     */
    public int thhChip(int pixel, int chip) {
        return thh((mChipSize * chip) + pixel);
    }

    /**
     * Get Gain mode of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @return Gain mode
     */
    public int gainBit(int pixel) {
        if (mPixCfgType != 4) throw new InvalidParameterException("Only Medipix 3 has gain mode bit.");
        byte b = mData.get((pixel * mPixCfgSize));
        return (b & 0x04) >> 2;
    }

    /**
     * Get Gain mode of a given pixel on a given chip in multi chip device
     *
     * @param pixel Pixel address in chip layout
     * @param chip Chip number
     * @return Gain mode
     */
    public int gainBitChip(int pixel, int chip) {
        return gainBit((mChipSize * chip) + pixel);
    }

    /**
     * Get Mode (Timepix only) of a given pixel on chip
     *
     * @param pixel Pixel address in chip layout
     * @return Mode
     */
    public int mode(int pixel) {
        if ((mPixCfgType != 3)) throw new InvalidParameterException("Only Timepix has mode bit.");
        byte b = mData.get((pixel));
        return (b & 0xC0) >> 6;
    }

    /**
     * Get Mode (Timepix only) of a given pixel on a given chip in multi chip device
     * @param pixel Pixel address in chip layout
     * @param chip  Chip number
     * @return Mode
     */
    public int modeChip(int pixel, int chip) {
        return mode((mChipSize * chip) + pixel);
    }

    /**
     * Get number of currently masked pixels
     *
     * @return Number of masked pixels (MASK bit set to 0)
     */
    public int getMaskedCount() {
        int count = 0;
        // Walks every item in the buffer and inspects only its first byte, where the MASK bit
        // lives.
        for (int i = 0; i < getSize(); i++) {
            byte b = mData.get(i * mPixCfgSize);
            if ((b & 0x01) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get number of currently masked pixels for given chip
     * @param chip Chip number
     * @return Number of masked pixels (MASK bit set to 0)
     */
    public int getChipMaskedCount(int chip) {
        int count = 0;
        for (int i = 0; i < mChipSize; i++) {
            // Counts only the items of the given chip, found at its chip offset in the flat
            // buffer.
            byte b = mData.get((chip * mChipSize + i) * mPixCfgSize);
            if ((b & 0x01) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get number of currently set test bits
     *
     * @return Number of pixels with TEST bit set to 0 (test on)
     */
    public int getTestBitCount() {
        int count = 0;
        for (int i = 0; i < getSize(); i++) {
            byte b = mData.get(i * mPixCfgSize);
            if ((b & 0x02) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get matrix THL or -1 if not uniform
     *
     * @return Common THL or -1
     */
    public int getMatrixThl() {
        // Pixel 0 is the reference; the first value that differs returns -1 at once.
        int val = thl(0);
        for (int i = 0; i < getSize(); i++) {
            if (val != thl(i)) return -1;
        }
        return val;
    }

    /**
     * Get matrix THH or -1 if not uniform
     *
     * @return Common THH or -1
     */
    public int getMatrixThh() {
        int val = thh(0);
        for (int i = 0; i < getSize(); i++) {
            if (val != thh(i)) return -1;
        }
        return val;
    }

    /**
     * Get matrix Mode (Timepix only) bit or -1 if not uniform
     * @return Common Mode or -1
     */
    public int getMatrixMode() {
        int val = mode(0);
        for (int i = 0; i < getSize(); i++) {
            if (val != mode(i)) return -1;
        }
        return val;
    }

    /**
     * Get average THL for PixCfg
     *
     * @return Average THL
     */
    public double getAverageThl() {
        double sum = 0.0;
        for (int i = 0; i < getSize(); i++) {
            sum += thl(i);
        }
        // The sum is a double, so the average keeps its fraction; for example, THL values 3 and 4
        // average to 3.5.
        return sum / getSize();
    }

    /**
     * Get average THH for PixCfg
     *
     * @return Average THH
     */
    public double getAverageThh() {
        double sum = 0.0;
        for (int i = 0; i < getSize(); i++) {
            sum += thh(i);
        }
        return sum / getSize();
    }

    /**
     * Get average Mode for PixCfg
     *
     * @return Average Mode
     */
    public double getAverageMode() {
        double sum = 0.0;
        for (int i = 0; i < getSize(); i++) {
            sum += mode(i);
        }
        return sum / getSize();
    }

    /**
     * Set all bits in PixCfg to 0xFF
     */
    public void resetBits() {
        // Writes 0xFF to every byte, leaving all pixels unmasked and test off, with every adjust
        // field at its maximum.
        for (int i = 0; i < mData.capacity(); i++) mData.put(i, (byte) 0xFF);
    }

    /**
     * Set all bits of given chip to 0xFF
     *
     * @param chip Chip number
     */
    public void resetBits(int chip) {
        // Only the byte range of the given chip is touched; other chips keep their settings.
        for (int i = 0; i < (mChipSize * mPixCfgSize); i++)
            mData.put(chip * (mChipSize * mPixCfgSize) + i, (byte) 0xFF);
    }

    /**
     * Set all bits in PixCfg to a value given by part type
     *
     * @param part One of the PIXCFG_MASK, PIXCFG_TEST, ...
     * @param value Value
     */
    public void setBitsToValue(int part, int value) {
        // The value is cast to a byte before each setter, which then keeps only the bits that
        // field occupies.
        switch (part) {
            case PIXCFG_MASK:
                for (int i = 0; i < getSize(); i++) {
                    maskBit(i, (byte) value);
                }
                break;
            case PIXCFG_TEST:
                for (int i = 0; i < getSize(); i++) {
                    testBit(i, (byte) value);
                }
                break;
            case PIXCFG_THL:
                for (int i = 0; i < getSize(); i++) {
                    thl(i, (byte) value);
                }
                break;
            case PIXCFG_THH:
                for (int i = 0; i < getSize(); i++) {
                    thh(i, (byte) value);
                }
                break;
            case PIXCFG_MODE:
                for (int i = 0; i < getSize(); i++) {
                    mode(i, (byte) value);
                }
                break;
            case PIXCFG_GAIN:
                for (int i = 0; i < getSize(); i++) {
                    gain(i, (byte) value);
                }
            default: break;
        }
    }

    /**
     * Set all Mode bits in PixCfg (Timepix only)
     *
     * @param mode Value
     */
    public void setTpxMode(int mode) {
        for (int i = 0; i < getSize(); i++) {
            // Uses the pixel index as a byte index, which matches the one-byte items that carry
            // mode bits.
            mData.put(i, (byte) ((mData.get(i) & 0x3F) | ((mode << 6) & 0xC0)));
        }
    }

    /**
     * Load a whole PixCfg from a file on disk
     *
     * @param fileName Full path to the file
     * @return 0 on success, -1 if the file is  in wrong size or -2 on other error
     */
    public int loadFromFile(String fileName) {
        File f = new File(fileName);
        // The file must be exactly the buffer size; a missing file has length 0 and fails here.
        if (f.length() != getByteSize()) return -1;
        try {
            FileInputStream io = new FileInputStream(fileName);
            FileChannel channel = io.getChannel();
            // Reads from the buffer's current position up to its limit, so a fresh or rewound
            // buffer is filled from the first byte.
            mData.rewind();
            channel.read(mData);
            channel.close();
            return 0;
        } catch (Exception e) {
            FileLogger.logException(e);
            return -2;
        }
    }

    /**
     * Load only selected chip pixel configuration from a file on disk
     *
     * @param fileName Full path to the file
     * @param chip Chip number to be replaced by the file data
     * @return 0 on success, -1 if the file is  in wrong size or -2 on other error
     */
    public int loadFromFile(String fileName, int chip) {
        File f = new File(fileName);
        // A single-chip file must hold exactly one chip, chipSize * item size bytes.
        if (f.length() != (mChipSize * mPixCfgSize)) return -1;
        try {
            ByteBuffer tmpBuffer = ByteBuffer.allocateDirect((int) f.length());
            FileInputStream io = new FileInputStream(fileName);
            FileChannel channel = io.getChannel();
            channel.read(tmpBuffer);
            channel.close();
            for (int i = 0; i < (mChipSize * mPixCfgSize); i++) {
                // Copies byte by byte into the chip's slice using absolute indexes, so mData's
                // position is not moved.
                mData.put((chip * (mChipSize * mPixCfgSize) + i), tmpBuffer.get(i));
            }
            return 0;
        } catch (Exception e) {
            FileLogger.logException(e);
            return -2;
        }
    }

    /**
     * Save a whole PixCfg to a file on disk
     *
     * @param fileName Full path to the file
     * @return 0 on success, -1 on error
     */
    public int saveToFile(String fileName) {
        try {
            FileOutputStream io = new FileOutputStream(fileName);
            FileChannel channel = io.getChannel();
            // Writes from the buffer's current position to its limit; after this the position is
            // left at the end.
            mData.rewind();
            channel.write(mData);
            channel.close();
            return 0;
        } catch (Exception e) {
            FileLogger.logException(e);
            return -1;
        }
    }

    /**
     * Save a given chip pixel configuration to a file on disk
     *
     * @param fileName Full path to the file
     * @param chip Chip number to be saved to the file
     * @return 0 on success, -1 on error
     */
    public int saveToFile(String fileName, int chip) {
        try {
            ByteBuffer tmpBuffer = ByteBuffer.allocateDirect((mChipSize * mPixCfgSize));
            for (int i = 0; i < (mChipSize * mPixCfgSize); i++) {
                // Gathers one chip's slice into a fresh buffer that the write sends from its first
                // byte.
                tmpBuffer.put(i, mData.get((chip * (mChipSize * mPixCfgSize) + i)));
            }
            FileOutputStream io = new FileOutputStream(fileName);
            FileChannel channel = io.getChannel();
            channel.write(tmpBuffer);
            channel.close();
            return 0;
        } catch (Exception e) {
            FileLogger.logException(e);
            return -1;
        }
    }

    /**
     * Write the whole pixel configuration to a Pixelman device, overriding the generic setting
     *
     * @param devID Pixelman device ID
     * @param chipByChip Chip by chip flag
     * @return 0 if successful
     */
    public int setToDevice(int devID, boolean chipByChip) {
        if (chipByChip) {
            // Chip-by-chip mode sends the buffer with chip -1, which is the whole-device form also
            // used by resetDeviceBits.
            return mFuncs.mpxCtrlSetPixelsCfg(devID, mData, mData.capacity(), -1);
        } else {
            // Without chip-by-chip the buffer is sent as one super-matrix covering all chips.
            return mFuncs.mpxCtrlSetSuperMatrixPixCfg(devID, mData, mData.capacity());
        }
    }

    public int setToDevice(int devID) {
        return setToDevice(devID, mChipByChip);
    }

    public int setToDevice() { return setToDevice(mDevID); }

    /**
     * Read the whole pixel configuration from a Pixelman device
     *
     * @param devID Pixelman device ID
     * @param chipByChip Chip by chip flag
     * @return true if successful
     */
    public boolean getFromDevice(int devID, boolean chipByChip) {
        if (chipByChip) {
            return (mFuncs.mpxCtrlGetPixelsCfg(devID, mData, mData.capacity(), -1) == 0);
        } else {
            return (mFuncs.mpxCtrlGetSuperMatrixPixCfg(devID, mData, mData.capacity()) == 0);
        }
    }
    public boolean getFromDevice(int devID) { return getFromDevice(devID, mChipByChip); }
    public boolean getFromDevice(int devID, int chip) {
        // Reads only the given chip while passing the full buffer and its capacity.
        return (mFuncs.mpxCtrlGetPixelsCfg(devID, mData, mData.capacity(), chip) == 0);
    }
    public boolean getFromDevice() {
        return getFromDevice(mDevID);
    }

    /**
     * Save a whole or part of device pixel configuration to a file on disk
     *
     * @param fileName Full path to the file
     * @param saveDacs Save DAC settings as well
     * @return 0 if successful
     */
    public int saveDevicePixCfgToFile(String fileName, boolean saveDacs) {
        return mFuncs.mpxCtrlSavePixelsCfg(mDevID, fileName, saveDacs);
    }
    /**
     * Device-side save of one configuration part; the local buffer is not involved.
     */
    public int saveDevicePixCfgPartToFile(String fileName, int pixCfgPart, boolean saveDacs) { return mFuncs.mpxCtrlSavePixelsCfgAscii(mDevID, fileName, pixCfgPart, saveDacs); }

    /**
     * Load a whole or part of device pixel configuration from a file on disk
     *
     * @param fileName Full path to the file
     * @param loadDacs Load DAC settings as well
     * @return 0 if successful
     */
    public int loadDevicePixCfgFromFile(String fileName, boolean loadDacs) {
        return mFuncs.mpxCtrlLoadPixelsCfg(mDevID, fileName, loadDacs);
    }
    /**
     * Device-side load of one configuration part; call getFromDevice afterwards to see it in the
     * local buffer.
     */
    public int loadDevicePixCfgPartFromFile(String fileName, int pixCfgPart, boolean loadDacs) { return mFuncs.mpxCtrlLoadPixelsCfgAscii(mDevID, fileName, pixCfgPart, loadDacs); }

    /**
     * Reset given Pixelman device pixel configuration
     *
     * @param devID Pixelman device ID
     * @return 0 if successful
     */
    public int resetDeviceBits(int devID) { return mFuncs.mpxCtrlResetPixelsCfg(devID, -1); }
    /**
     * Uses the stored device ID, which is -1 for instances not created from a device.
     */
    public int resetDeviceBits() { return resetDeviceBits(mDevID); }
    public int resetDeviceChipBits(int devID, int chip) { return mFuncs.mpxCtrlResetPixelsCfg(devID, chip); }
    public int resetChipBits(int chip) { return resetDeviceChipBits(mDevID, chip); }

    /**
     * Force refresh the pixel configuration from the Pixelman device.
     *
     * @param devID Pixelman device ID
     * @return 0 if successful
     */
    public int refreshDevicePixCfg(int devID) { return mFuncs.mpxCtrlRefreshPixelsCfg(devID); }
    public int refreshDevicePixCfg() { return refreshDevicePixCfg(mDevID); }

    /**
     * Set given part of the device pixel configuration to a value
     *
     * @param devID Pixelman device ID
     * @param part One of the PIXCFG_MASK, PIXCFG_TEST, ...
     * @param value Value
     * @return 0 if successful
     */
    public int setDeviceBitsToValue(int devID, int part, int value) { return SharedFuncsNative.setPixCfgBits(0, getSize(), 0, 1, part - 1, value, devID, getSize(), 1); }
    public int setDeviceBitsToValue(int part, int value) { return setDeviceBitsToValue(mDevID, part, value); }

    /**
     * Set Mode of all bits in device PixCfg (Timepix only)
     * @param devID Pixelman device ID
     * @param mode Value
     * @return 0 if successful
     */
    public int setDeviceTpxMode(int devID, int mode) { return setDeviceBitsToValue(devID, PIXCFG_MODE, mode); }

    private PixCfg() {
        // Every instance keeps the shared Pixelman function table, which all device calls below go
        // through.
        mFuncs = SharedFuncs.getPixelmanFuncs();
    }

    private boolean initialize(int devID, boolean chipByChip) {
        mDevID = devID;
        mChipByChip = chipByChip;
        DevInfo di = new DevInfo();
        if (mFuncs.mpxCtrlGetDevInfo(devID, di) != 0) return false;
        // The per-chip pixel count is the device total divided by its chip count, so the buffer
        // covers the whole device in chip order.
        if (!initPixCfg(di.mpxType, (di.pixCount / di.numberOfChips), di.numberOfChips)) return false;
        // Fills the new buffer with the device's current configuration using the chip-by-chip flag
        // just stored, so a failed read makes create() return null.
        return getFromDevice();
    }

    private boolean initialize(int pixCfgType, int chipSize, int chipCount, boolean chipByChip) {
        mFuncs = SharedFuncs.getPixelmanFuncs();
        mChipByChip = chipByChip;
        return initPixCfg(pixCfgType, chipSize, chipCount);
    }

    private boolean initPixCfg(int pixCfgType, int chipSize, int chipCount) {
        mPixCfgType = -1;
        if ((pixCfgType < 0) || (pixCfgType > 5) || (chipSize <= 0) || (chipCount <= 0)) return false;
        mPixCfgType = pixCfgType;
        // Item size in bytes per type: types 1 to 3 pack a pixel into one byte, types 4 and 5 into
        // two bytes.
        mPixCfgSize = PIXCFG_SIZES[pixCfgType];
        mChipSize = chipSize;
        mChipCount = chipCount;
        // The buffer holds chipCount chips back to back, each chipSize items of mPixCfgSize bytes;
        // for example, 4 chips of 65536 pixels with 2-byte items take 524288 bytes.
        mData = ByteBuffer.allocateDirect(chipSize * chipCount * mPixCfgSize);
        return true;
    }
}
