/*
 * Keeps a per-device cache of attribute descriptions (name, description, data type, byte size) for
 * the board and for each chip, and reads, writes, adds and removes the attribute data through the
 * device control interface. Construction reads the chip count and the chip IDs, then lists the
 * attributes of the board and of every chip into the cache. An attribute is addressed by chip
 * number, where -1 means the board, and either by its position in the cached list or by name,
 * which is first resolved to that position. Data is never cached: each get or set allocates a
 * direct buffer of the cached size and calls the device. Adding updates the cache but removing
 * does not, so reloadChipAttributes is needed afterwards to keep positions in step.
 */
package cz.renvelin.pixelman.shared.mpxutils;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ChipAttribsMgr {

    /**
     * Cached description of one attribute; this class always creates it with an empty value and
     * never sets that value.
     */
    public static class Item {

        public String name;
        public String desc;
        public int type;
        public long size;
        public String value;
        public int count;

        public Item(final String name,
                    final String desc,
                    final int type,
                    final long size,
                    final String value) {
            this.name = name;
            this.desc = desc;
            this.type = type;
            this.size = size;
            this.value = value;
            // Element count is the byte size divided by the element size of the type; for example,
            // 16 bytes of a 4-byte type gives 4. The cast applies to size before the division.
            this.count = (int)size / SharedFuncsNative.getDataTypeSize(type);
        }

        @Override
        public String toString() {
            return "[name=" + name + ", desc=" + desc + ", type=" + type + ", size=" + size + ", value=" + value + "]";
        }
    }

    /**
     * Chip number that selects the board-level attribute list instead of a chip.
     */
    private static final int CHIPBOARD = -1;

    private PixelmanFuncsInterface mFuncs;

    private int mDeviceID;
    private int mChipCount;
    /**
     * One list per chip, where the list position equals the chip number because loading appends
     * the lists in ascending chip order.
     */
    private List<List<Item>> mChipAttribs = new ArrayList<>();
    /**
     * Board-level attributes, kept apart from the per-chip lists.
     */
    private List<Item> mChipboardAttribs = new ArrayList<>();
    /**
     * Chip IDs in chip-number order, filled once by the constructor.
     */
    private List<String> mChipIDs;

    public ChipAttribsMgr(final PixelmanFuncsInterface funcs,
                          final int deviceID) {
        mFuncs = funcs;
        mDeviceID = deviceID;
        DevInfo devInfo = new DevInfo();
        mFuncs.mpxCtrlGetDevInfo(deviceID, devInfo);
        mChipCount = devInfo.numberOfChips;
        mChipIDs = new ArrayList<>(devInfo.numberOfChips);
        // The ID list must be filled before attributes are loaded, because the attribute loop runs
        // over its size.
        loadChipIDs();
        loadDeviceAttributes();
    }

    /**
     * Parses text holding count elements into a buffer of exactly the right size and passes it to
     * the buffer overload; returns false when the text can't be converted for the type.
     */
    public boolean addAttrib(final int chipNumber,
                             final String name,
                             final String description,
                             final int type,
                             final int count,
                             final String data) {
        ByteBuffer buff = ByteBuffer.allocateDirect(count * SharedFuncsNative.getDataTypeSize(type));
        if (SharedFuncsNative.getDataFromString(type, buff, count, data) != 0) {
            return false;
        }
        return addAttrib(chipNumber, name, description, type, count, buff);
    }

    /**
     * Registers the attribute on the device and caches its description only on success; the buffer
     * capacity must equal count times the element size, so 3 elements of a 2-byte type need
     * exactly 6 bytes.
     */
    public boolean addAttrib(final int chipNumber,
                             final String name,
                             final String description,
                             final int type,
                             final int count,
                             final ByteBuffer data) {
        int size = SharedFuncsNative.getDataTypeSize(type) * count;
        if (size != data.capacity()) {
            return false;
        }
        int rc = mFuncs.mpxCtrlAddChipAttrib(mDeviceID, chipNumber, name, description, type, data, count);
        if (rc != 0) {
            return false;
        }
        Item item = new Item(name, description, type, size, "");
        if (chipNumber == CHIPBOARD) {
            mChipboardAttribs.add(item);
        } else {
            // Any chip number other than -1 must be a loaded chip index, since the per-chip list
            // is fetched by position.
            mChipAttribs.get(chipNumber).add(item);
        }
        return true;
    }

    /**
     * Converts the text into a buffer of the cached byte size using the cached element count, then
     * writes it under the attribute's name; returns false on an unknown index, a conversion
     * failure or a nonzero device result.
     */
    public boolean setAttribStrValue(final int chipNumber,
                                     final int index,
                                     final String newValue) {
        Item item = getChipAttrib(chipNumber, index);
        if (item == null) {
            return false;
        }
        ByteBuffer buff = ByteBuffer.allocateDirect((int) item.size);
        if (SharedFuncsNative.getDataFromString(item.type, buff, item.count, newValue) != 0) {
            return false;
        }
        return (mFuncs.mpxCtrlSetChipAttribData(mDeviceID, chipNumber, item.name, buff, item.size) == 0);
    }

    /**
     * The name resolves to the first cached match; an unknown name gives false without calling the
     * device.
     */
    public boolean setAttribStrValue(final int chipNumber,
                                     final String name,
                                     final String newValue) {
        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? setAttribStrValue(chipNumber, index, newValue) : false;
    }

    /**
     * The buffer is written as is, so its capacity must match the cached size exactly.
     */
    public boolean setAttribData(final int chipNumber,
                                 final int index,
                                 final ByteBuffer buff) {
        Item item = getChipAttrib(chipNumber, index);
        if (item == null || buff.capacity() != item.size) {
            return false;
        }
        return (mFuncs.mpxCtrlSetChipAttribData(mDeviceID, chipNumber, item.name, buff, item.size) == 0);
    }

    public boolean setAttribData(final int chipNumber,
                                 final String name,
                                 final ByteBuffer buff) {
        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? setAttribData(chipNumber, index, buff) : false;
    }

    public Item getAttribInfo(final int chipNumber,
                              final String name) {
        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? getAttribInfo(chipNumber, index) : null;
    }

    public Item getAttribInfo(final int chipNumber,
                              final int index) {
        return getChipAttrib(chipNumber, index);
    }

    /**
     * Reads the current data and formats it as text for the cached type and count, trimmed of
     * surrounding whitespace; an unknown attribute or a failed read gives an empty string rather
     * than null.
     */
    public String getAttribStrValue(final int chipNumber,
                                    final int index) {
        Item item = getAttribInfo(chipNumber, index);
        if (item == null) {
            return "";
        }
        // Type and size are passed as one-element arrays so the device call can write back into
        // them; only the cached values are used afterwards.
        int[] type = { item.type };
        long[] size = { item.size };
        String[] result = new String[1];
        ByteBuffer buff = ByteBuffer.allocateDirect((int) size[0]);
        int rc = mFuncs.mpxCtrlGetChipAttribData(mDeviceID, chipNumber, item.name, buff, size, type);
        if (rc != 0) {
            return "";
        }
        SharedFuncsNative.getStringFromData(item.type, buff, item.count, result, false);
        return result[0].trim();
    }

    public String getAttribStrValue(final int chipNumber,
                                    final String name) {
        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? getAttribStrValue(chipNumber, index) : "";
    }

    /**
     * Returns a new direct buffer of the cached size filled by the device, or null on an unknown
     * index or a failed read.
     */
    public ByteBuffer getAttribData(final int chipNumber,
                                    final int index) {
        Item item = getAttribInfo(chipNumber, index);
        if (item == null) {
            return null;
        }
        int[] type = { item.type };
        long[] size = { item.size };
        ByteBuffer buff = ByteBuffer.allocateDirect((int) size[0]);
        int rc = mFuncs.mpxCtrlGetChipAttribData(mDeviceID, chipNumber, item.name, buff, size, type);
        return rc == 0 ? buff : null;
    }

    public ByteBuffer getAttribData(final int chipNumber,
                                    final String name) {
        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? getAttribData(chipNumber, index) : null;
    }

    /**
     * Removes the attribute on the device only; the cached entry stays until the chip is reloaded,
     * so later indexes still count it.
     */
    public boolean removeAttrib(final int chipNumber,
                                final int index) {
        Item item = getChipAttrib(chipNumber, index);
        if (item == null) {
            return false;
        }
        return (mFuncs.mpxCtrlRemoveChipAttrib(mDeviceID, chipNumber, item.name) == 0);
    }

    /**
     * Goes straight to the device by name without consulting the cache.
     */
    public boolean removeAttrib(final int chipNumber,
                                final String name) {
        return (mFuncs.mpxCtrlRemoveChipAttrib(mDeviceID, chipNumber, name) == 0);
    }

    public boolean loadAttribDataFromFile(final int chipNumber,
                                          final String name,
                                          final String fileName) {
        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? loadAttribDataFromFile(chipNumber, index, fileName) : false;
    }

    /**
     * The file must be exactly the attribute's byte size; its bytes are read into a direct buffer
     * and written through setAttribData.
     */
    public boolean loadAttribDataFromFile(final int chipNumber,
                                          final int index,
                                          final String fileName) {
        Item item = getAttribInfo(chipNumber, index);
        if (item == null) {
            return false;
        }
        @SuppressWarnings("resource")
        File file = new File(fileName);
        if (item.size != file.length()) {
            return false;
        }
        ByteBuffer out = ByteBuffer.allocateDirect((int)item.size);
        try {
            out.rewind();
            FileChannel chan = new FileInputStream(file).getChannel();
            chan.read(out);
            chan.close();
        } catch (Exception ex) {
            return false;
        }
        return setAttribData(chipNumber, index, out);
    }

    public boolean saveAttribDataToFile(final int chipNumber,
                                        final String name,
                                        final String fileName) {
        int index = getChipAttribIndex(chipNumber, name);
        return (index > -1 ? saveAttribDataToFile(chipNumber, index, fileName) : false);
    }

    /**
     * Fetches the attribute data and writes it to the file, which FileOutputStream creates or
     * truncates; returns false if the data can't be read or any I/O step throws.
     */
    public boolean saveAttribDataToFile(final int chipNumber,
                                        final int index,
                                        final String fileName) {
        @SuppressWarnings("resource")
        File file = new File(fileName);
        ByteBuffer in = getAttribData(chipNumber, index);
        if (in == null) {
            return false;
        }
        try {
            // Rewinding makes the write start from the first byte of the buffer.
            in.rewind();
            FileChannel chan = new FileOutputStream(file).getChannel();
            chan.write(in);
            chan.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Number of cached attributes for the board (-1) or for a chip; any other chip number gives 0
     * instead of throwing.
     */
    public int getCount(final int chipNumber) {
        if (chipNumber < CHIPBOARD) { // include chipboard
            return 0;
        }
        if (chipNumber >= mChipAttribs.size()) {
            return 0;
        }
        if (chipNumber == CHIPBOARD) {
            return mChipboardAttribs.size();
        }
        return mChipAttribs.get(chipNumber).size();
    }

    /**
     * The board and negative numbers have no ID and give an empty string; other numbers go
     * straight to the list lookup.
     */
    public String getChipID(final int chipNumber) {
        if (chipNumber <= CHIPBOARD) {
            return "";
        }
        return mChipIDs.get(chipNumber);
    }

    public int getChipNumberFromID(final String chipID) {
        int index = mChipIDs.indexOf(chipID);
        return (index < 0 ? -1 : index);
    }

    public String getAttributeName(final int chipNumber,
                                   final int index) {
        Item item = getAttribInfo(chipNumber, index);
        return item == null ? "" : item.name;
    }

    /**
     * Re-reads one chip's or the board's attributes from the device and replaces that cached list
     * in place, leaving the other lists alone; the chip must already have a list.
     */
    public void reloadChipAttributes(final int chipNumber) {
        loadChipAttributes(chipNumber, false);
    }

    /**
     * Queries one ID per chip into a reused one-element array; one entry is added per chip
     * whatever the call returns, so list position equals chip number.
     */
    private void loadChipIDs() {
        String[] chipID = new String[1];
        for (int i = 0; i < mChipCount; i++) {
            mFuncs.mpxCtrlGetChipID(mDeviceID, i, chipID);
            mChipIDs.add(chipID[0]);
        }
    }

    /**
     * Rebuilds the whole cache: the board first, then chips 0 upward, each appended so list
     * positions match chip numbers.
     */
    private void loadDeviceAttributes() {
        mChipAttribs.clear();
        mChipboardAttribs.clear();
        for (int chipNumber = CHIPBOARD; chipNumber < mChipIDs.size(); chipNumber++) {
            loadChipAttributes(chipNumber, true);
        }
    }

    /**
     * Walks the device's attributes with a first call and repeated next calls, with itemid acting
     * as the cursor, until a call returns nonzero. The finished list then replaces the board list,
     * is appended, or replaces the chip's list, depending on chipNumber and append.
     */
    private void loadChipAttributes(final int chipNumber,
                                    final boolean append) {
        String[] name = new String[1];
        String[] desc = new String[1];
        int[] type = new int[1];
        long[] size = new long[1];
        long[] itemid = new long[1];
        List<Item> list = new ArrayList<>();
        int rc = mFuncs.mpxCtrlGetFirstChipAttrib(mDeviceID, chipNumber, itemid, name, desc, type, size);
        if (rc == 0) {
            list.add(new Item(name[0], desc[0], type[0], size[0], ""));
        }
        while (rc == 0) {
            rc = mFuncs.mpxCtrlGetNextChipAttrib(mDeviceID, itemid, name, desc, type, size);
            if (rc == 0) {
                list.add(new Item(name[0], desc[0], type[0], size[0], ""));
            }
        }
        if (chipNumber == CHIPBOARD) {
            mChipboardAttribs = list;
        } else if (append) {
            mChipAttribs.add(list);
        } else {
            mChipAttribs.set(chipNumber, list);
        }
    }

    /**
     * Linear search for the position of the first cached attribute with exactly this name; returns
     * -1 for an unknown name or an out-of-range chip.
     */
    private int getChipAttribIndex(final int chipNumber,
                                   final String name) {
        if (chipNumber < CHIPBOARD || chipNumber >= mChipAttribs.size()) { // include chipboard
            return -1;
        }
        List<Item> list = chipNumber == CHIPBOARD ? mChipboardAttribs :  mChipAttribs.get(chipNumber);
        for (int i = 0; i < list.size(); i++) {
            Item item = list.get(i);
            if (item.name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bounds-checked lookup in the cached lists; an out-of-range chip number or index gives null
     * instead of an exception.
     */
    private Item getChipAttrib(final int chipNumber,
                               final int index) {
        if (index < 0 || chipNumber < CHIPBOARD || chipNumber >= mChipAttribs.size()) { // include chipboard
            return null;
        }
        if (chipNumber == CHIPBOARD) {
            if (index >= mChipboardAttribs.size()) {
                return null;
            }
            return mChipboardAttribs.get(index);
        }
        if (index >= mChipAttribs.get(chipNumber).size()) {
            return null;
        }
        return mChipAttribs.get(chipNumber).get(index);
    }
}
