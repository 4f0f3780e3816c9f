package cz.renvelin.pixelman.shared.easyapi;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides easy access to chip attributes functions.
 *
 * For description of the methods see the Pixelman documentation of
 * MPX_CTRL_*ChipAttrib* functions.
 */
public class ChipAttribs {

    /**
     * Cached description of one attribute. This class always creates it with an empty value; read
     * real values with getAttribStrValue.
     */
    public static class Item {
        public String name;       // attribute name
        public String desc;       // attribute description
        public int type;          // attribute type (See Pixelman.TYPEID_*)
        public long size;         // attribute size (in bytes)
        public int count;          // count of elements, usable for elements of size other than 1 byte
        public String value;      // attribute value as string

        public Item(String name, String desc, int type, long size, String value) {
            this.name = name;
            this.desc = desc;
            this.type = type;
            this.size = size;
            this.value = value;

            // Element count is derived from the byte size, e.g. 16 bytes of an 8-byte type gives
            // 2. Integer division drops any remainder.
            this.count = (int)size / SharedFuncsNative.getDataTypeSize(type);
        }

        @Override
        public String toString() {
            return "[name=" + name + ", desc=" + desc + ", type=" + type +
                    ", size=" + size + ", value=" + value + "]";
        }
    }

    /**
     * Chip number for device-level attributes. Valid chip numbers are therefore CHIPBOARD up to
     * chip count minus 1.
     */
    private static final int CHIPBOARD = -1;

    private PixelmanFuncsInterface mFuncs;
    private int mDevID;
    private int mChipCount;
    /**
     * The list index equals the chip number; device attributes are kept apart in
     * mChipboardAttribs.
     */
    private List<List<Item>> mChipAttribs = new ArrayList<List<Item>>();
    private List<Item> mChipboardAttribs = new ArrayList<Item>();
    private List<String> mChipIDs;

    /**
     * Creates and initializes a new instance of {@link ChipAttribs}.
     * Specified device must be opened.
     *
     * @param devID zero based index of the device in the device list.
     */
    public static ChipAttribs create(int devID) {

        ChipAttribs attribs = new ChipAttribs();
        // Any failure during initialize yields null instead of a partial object.
        return attribs.initialize(devID) ? attribs : null;
    }

    private ChipAttribs() {

        mFuncs = SharedFuncs.getPixelmanFuncs();
    }

    private boolean initialize(int devID) {

        mDevID = devID;

        DevInfo devInfo = new DevInfo();
        if(mFuncs.mpxCtrlGetDevInfo(devID, devInfo) != 0) {
            return false;
        }

        mChipCount = devInfo.numberOfChips;
        mChipIDs = new ArrayList<String>(devInfo.numberOfChips);
        // Chip IDs must load first, because loadDeviceAttributes iterates over mChipIDs.size().
        if(!loadChipIDs()) {
            return false;
        }

        return loadDeviceAttributes();
    }

    /**
     * Add a chip or device attribute.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name attribute name.
     * @param description attribute description.
     * @param type Type of attribute (See Pixelman.TYPEID_*).
     * @param count Number of elements of a given type (e.g. count=2, type=TYPEID_DOUBLE means an attribute of 2 doubles)
     * @param value A string representation of the attribute.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean addAttrib(int chipNumber, String name, String description, int type, int count, String value) {

        // Convert the string value to a bytebuffer
        ByteBuffer buff = ByteBuffer.allocateDirect(count * SharedFuncsNative.getDataTypeSize(type));
        // On a failed conversion nothing is sent to the device.
        if(SharedFuncsNative.getDataFromString(type, buff, count, value) != 0) {
            return false;
        }

        return addAttrib(chipNumber, name, description, type, count, buff);
    }

    /**
     * Add a chip or device attribute, giving the value as a binary
     * data into a valid bytebuffer.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name attribute name.
     * @param description attribute description.
     * @param type Type of attribute (See Pixelman.TYPEID_*).
     * @param count Number of elements of a given type (e.g. count=2, type=TYPEID_DOUBLE means an attribute of 2 doubles)
     * @param data A direct bytebuffer containing the attribute data.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean addAttrib(int chipNumber, String name, String description, int type, int count, ByteBuffer data) {

        // Sanity check of the bytebuffer size
        int size = SharedFuncsNative.getDataTypeSize(type) * count;
        // Capacity must equal type size times count exactly, e.g. 2 doubles need 16 bytes.
        if(size != data.capacity()) {
            return false;
        }

        int rc = mFuncs.mpxCtrlAddChipAttrib(mDevID, chipNumber, name,
                description, type, data, count);
        if(rc != 0) {
            return false;
        }

        // Add this attribute to our local list
        Item item = new Item(name, description, type, size , "");
        if(chipNumber == CHIPBOARD) {
            mChipboardAttribs.add(item);
        } else {
            mChipAttribs.get(chipNumber).add(item);
        }

        return true;
    }

    /**
     * Set a value of an attribute, giving the new value as a string.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param index zero based index of an attribute.
     * @param newValue a string representing a new value of an attribute.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean setAttribStrValue(int chipNumber, int index, String newValue) {

        Item item = getChipAttrib(chipNumber, index);
        if(item == null) {
            return false;
        }

        // Convert new value to bytebuffer
        ByteBuffer buff = ByteBuffer.allocateDirect((int)item.size);
        if(SharedFuncsNative.getDataFromString(item.type, buff, item.count, newValue) != 0) {
            return false;
        }

        // Only the device value changes; the cached Item is untouched.
        return mFuncs.mpxCtrlSetChipAttribData(mDevID, chipNumber, item.name, buff, item.size) == 0;
    }

    /**
     * Set a value of an attribute, giving the new value as a string.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name name of an attribute.
     * @param newValue a string representing a new value of an attribute.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean setAttribStrValue(int chipNumber, String name, String newValue) {

        int index = getChipAttribIndex(chipNumber, name);
        // Name lookup uses the cached list, so attributes created outside this instance need
        // reloadChipAttributes first.
        return index > -1 ? setAttribStrValue(chipNumber, index, newValue) : false;
    }

    /**
     * Set a value of an attribute, giving the new binary data into
     * a valid bytebuffer.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param index zero based index of an attribute.
     * @param buff a direct bytebuffer containing a new binary data.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean setAttribData(int chipNumber, int index, ByteBuffer buff) {

        Item item = getChipAttrib(chipNumber, index);
        if(item == null || buff.capacity() != item.size) {
            return false;
        }

        return mFuncs.mpxCtrlSetChipAttribData(mDevID, chipNumber, item.name, buff, item.size) == 0;
    }

    /**
     * Set a value of an attribute, giving the new binary data into
     * a valid bytebuffer.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name name of an attribute.
     * @param buff a direct bytebuffer containing a new binary data.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean setAttribData(int chipNumber, String name, ByteBuffer buff) {

        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? setAttribData(chipNumber, index, buff) : false;
    }

    /**
     * Retrieve an attribute's info.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name name of an attribute.
     * @return {@link Item} representing the given attribute.
     */
    public Item getAttribInfo(int chipNumber, String name) {

        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? getAttribInfo(chipNumber, index) : null;
    }

    /**
     * Retrieve an attribute's info.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param index zero based index of an attribute.
     * @return {@link Item} representing the given attribute.
     */
    public Item getAttribInfo(int chipNumber, int index) {

        return getChipAttrib(chipNumber, index);
    }

    /**
     * Retrieves an attribute value as a string.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param index zero based index of an attribute.
     * @return A string representation of the attribute value.
     */
    public String getAttribStrValue(int chipNumber, int index) {

        Item item = getAttribInfo(chipNumber, index);
        if(item == null) {
            return "";
        }

        // One-element arrays act as out parameters for the native call.
        int type[] = new int[1];
        type[0] = item.type;

        long size[] = new long[1];
        size[0] = item.size;

        String[] result = new String[1];

        ByteBuffer buff = ByteBuffer.allocateDirect((int)size[0]);
        int rc = mFuncs.mpxCtrlGetChipAttribData(mDevID, chipNumber, item.name, buff, size, type);
        if(rc != 0) {
            return "";
        }

        // Convert bytebuffer to a string
        SharedFuncsNative.getStringFromData(item.type, buff, item.count, result, false);
        // Trimmed, so surrounding whitespace from the conversion is dropped.
        return result[0].trim();
    }

    /**
     * Retrieves an attribute value as a string.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name name of an attribute.
     * @return A string representation of the attribute value.
     */
    public String getAttribStrValue(int chipNumber, String name) {

        int index = getChipAttribIndex(chipNumber, name);
        return (index > -1 ? getAttribStrValue(chipNumber, index) : "");
    }

    /**
     * Retrieve an attribute value as a binary data.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param index zero based index of an attribute.
     * @return a new bytebuffer containing binary data of an attribute, or null on failure.
     */
    public ByteBuffer getAttribData(int chipNumber, int index) {

        Item item = getAttribInfo(chipNumber, index);
        if(item == null) {
            return null;
        }

        int type[] = new int[1];
        type[0] = item.type;

        long size[] = new long[1];
        size[0] = item.size;

        ByteBuffer buff = ByteBuffer.allocateDirect((int)size[0]);
        int rc = mFuncs.mpxCtrlGetChipAttribData(mDevID, chipNumber, item.name, buff, size, type);
        return rc == 0 ? buff : null;
    }

    /**
     * Retrieve an attribute value as a binary data.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name name of an attribute.
     * @return a new bytebuffer containing binary data of an attribute, or null on failure.
     */
    public ByteBuffer getAttribData(int chipNumber, String name) {

        int index = getChipAttribIndex(chipNumber, name);
        return (index > -1 ? getAttribData(chipNumber, index) : null);
    }

    /**
     * Remove an attribute from a chip or a chipboard.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param index zero based index of an attribute.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean removeAttrib(int chipNumber, int index) {

        Item item = getChipAttrib(chipNumber, index);
        if(item == null) {
            return false;
        }

        if(mFuncs.mpxCtrlRemoveChipAttrib(mDevID, chipNumber, item.name) != 0) {
            return false;
        }

        // The local list is updated too, so later indexes for this chip shift down by one.
        (chipNumber == CHIPBOARD ? mChipboardAttribs : mChipAttribs.get(chipNumber)).remove(index);
        return true;
    }

    /**
     * Remove an attribute from a chip or a chipboard.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name name of an attribute.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean removeAttrib(int chipNumber, String name) {

        // An attribute in the local list is removed by its index, which drops the list entry too;
        // other names go straight to the device.
        int index = getChipAttribIndex(chipNumber, name);
        if(index > -1) {
            return removeAttrib(chipNumber, index);
        }
        return mFuncs.mpxCtrlRemoveChipAttrib(mDevID, chipNumber, name) == 0;
    }

    /**
     * Loads an attribute binary data from a file.
     * Size of a file and size of an attribute should match.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name attribute name.
     * @param fileName name of a file, containing binary data.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean loadAttribDataFromFile(int chipNumber, String name, String fileName) {

        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? loadAttribDataFromFile(chipNumber, index, fileName) : false;
    }

    /**
     * Loads an attribute binary data from a file.
     * Size of a file and size of an attribute should match.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param index zero based index of an attribute.
     * @param fileName name of a file, containing binary data.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean loadAttribDataFromFile(int chipNumber, int index, String fileName) {

        Item item = getAttribInfo(chipNumber, index);
        if(item == null) {
            return false;
        }

        // Check file length
        File file = new File(fileName);
        // File length must equal the attribute size exactly, or nothing is read.
        if(item.size != file.length()) {
            return false;
        }

        // Load file to bytebuffer
        ByteBuffer out = ByteBuffer.allocateDirect((int)item.size);
        try {
            out.rewind();
            FileInputStream fis = new FileInputStream(file);
            FileChannel chan = fis.getChannel();
            chan.read(out);
            chan.close();

        } catch (Exception ex) {

            return false;
        }

        // setAttribData checks the size again and sends the buffer to the device.
        return setAttribData(chipNumber, index, out);
    }

    /**
     * Saves attribute's binary data to a file.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param name attribute name.
     * @param fileName name of a file to store binary data in.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean saveAttribDataToFile(int chipNumber, String name, String fileName) {

        int index = getChipAttribIndex(chipNumber, name);
        return index > -1 ? saveAttribDataToFile(chipNumber, index, fileName) : false;

    }

    /**
     * Saves attribute's binary data to a file.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @param index zero based index of an attribute.
     * @param fileName name of a file to store binary data in.
     * @return TRUE on success, otherwise FALSE.
     */
    public boolean saveAttribDataToFile(int chipNumber, int index, String fileName) {

        File file = new File(fileName);

        ByteBuffer in = getAttribData(chipNumber, index);
        if(in == null) {
            return false;
        }

        // Write bytebuffer to file
        try {
            in.rewind();
            FileOutputStream fos = new FileOutputStream(file);
            FileChannel chan = fos.getChannel();
            chan.write(in);
            chan.close();

        } catch (Exception ex) {

            return false;
        }

        return true;
    }

    /**
     * Returns number of attributes attached to a chip or a chipboard.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device attribute).
     * @return number of the attributes attached to the chip or the device.
     */
    public int getCount(int chipNumber) {

        // Chip numbers are bounded by mChipAttribs.size(), the number of loaded chip lists.
        if(chipNumber < CHIPBOARD) {
            return 0;
        }

        if(chipNumber >= mChipAttribs.size()) {
            return 0;
        }

        if(chipNumber == CHIPBOARD) {
            return mChipboardAttribs.size();
        } else {
            return mChipAttribs.get(chipNumber).size();
        }
    }

    /**
     * Retrieve a chip ID from the attribute manager.
     *
     * @param chipNumber zero based index of a chip.
     * @return chip ID.
     */
    public String getChipID(int chipNumber) {

        if(chipNumber <= CHIPBOARD) {
            return "";
        }

        // There is no upper bound check; a number at or beyond the chip count throws from
        // List.get.
        return mChipIDs.get(chipNumber);
    }

    /**
     * Retrieve chip's number from its ID.
     *
     * @param chipID ID of the chip to look for.
     * @return chip's number or CHIPBOARD if not found.
     */
    public int getChipNumberFromID(String chipID) {

        // Find index of the ID
        int index = mChipIDs.indexOf(chipID);
        // Not found returns CHIPBOARD, which the caller cannot tell apart from the device-level
        // number.
        return index < 0 ? CHIPBOARD : index;
    }

    /**
     * Retrieves an attribute name.
     *
     * @param chipNumber zero based index of a chip (or CHIPBOARD for device
     * attribute).
     * @param index zero based index of an attribute.
     * @return attribute name.
     */
    public String getAttributeName(int chipNumber, int index) {

        Item item = getAttribInfo(chipNumber, index);
        return item == null ? "" : item.name;
    }

    /**
     * Reload attributes from the library attribute manager.
     *
     * @param chipNumber zero based index of a chip (for device attribute use
     * CHIPBOARD).
     * @return TRUE on success, otherwise FALSE
     */
    public boolean reloadChipAttributes(int chipNumber) {

        return loadChipAttributes(chipNumber, false);
    }

    // *****************
    // Private functions
    // ******************

    /**
     * Load all chip IDs from the device. Retrieved IDs are stored for
     * later use.
     *
     * @return TRUE on success,otherwise FALSE.
     */
    private boolean loadChipIDs() {

        String[] chipID = new String[1];

        // Retrieve IDs
        for(int i = 0; i < mChipCount; i++) {

            int rc = mFuncs.mpxCtrlGetChipID(mDevID, i, chipID);
            if(rc != 0) {
                return false;
            }

            mChipIDs.add(chipID[0]);
        }

        // All ok
        return true;
    }

    /**
     * Retrieves all the device information and chip information from
     * the device (assumes device's been opened).
     *
     * @return TRUE on success, otherwise FALSE.
     */
    private boolean loadDeviceAttributes() {

        // Obtain attributes for all chips and chipboard (chipNumber == CHIPBOARD).
        mChipAttribs.clear();
        mChipboardAttribs.clear();
        // Starts at CHIPBOARD so device attributes load first; chips are then appended in order,
        // making the list index equal the chip number.
        for(int chipNumber = CHIPBOARD; chipNumber < mChipIDs.size(); chipNumber++) {
            // append is true because both lists were just cleared. Any failure stops the load with
            // later chips missing.
            if(!loadChipAttributes(chipNumber, true)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Retrieves all chip attributes from a device.
     *
     * @param chipNumber source chip number.
     * @param append flag if attributes should be appended to the chip's
     * attributes list or replace the list. In other words append should
     * be true only on first chip's call of this method, otherwise
     * should be false (in this case the missing record for the chip
     * will be added).
     * @return TRUE on success, otherwise FALSE.
     */
    private boolean loadChipAttributes(int chipNumber, boolean append) {

        String name[] = new String[1];
        String desc[] = new String[1];
        int type[] = new int[1];
        long size[] = new long[1];
        long itemid[] = new long[1];

        // Create new attributes list for chip
        List<Item> list = new ArrayList<Item>();

        // Start attribute iteration
        int rc = mFuncs.mpxCtrlGetFirstChipAttrib(mDevID, chipNumber, itemid, name, desc, type, size);
        // A nonzero code from the first call fails the load, and the existing list for this chip
        // is left unchanged.
        if(rc != 0) {
            return false;
        }

        list.add(new Item(name[0], desc[0], type[0], size[0], ""));

        // Continue iteration
        while(rc == 0) {

            rc = mFuncs.mpxCtrlGetNextChipAttrib(mDevID, itemid, name, desc, type, size);
            if(rc == 0) {
                list.add(new Item(name[0], desc[0], type[0], size[0], ""));
            }
        }


        // Add chip attributes to our local list
        if(chipNumber == CHIPBOARD) {
            // Replaces the reference rather than the contents, so earlier references to the old
            // list no longer see updates.
            mChipboardAttribs = list;
        } else {

            if(append) {
                mChipAttribs.add(list);
            } else {
                // set requires an existing entry, so a reload only works for chips loaded during
                // initialization.
                mChipAttribs.set(chipNumber, list);
            }
        }

        // All ok
        return true;
    }

    /**
     * Return zero based index of a chip attribute from its name.
     *
     * @param chipNumber zero based index of a chip or CHIPBOARD for device
     * attribute.
     * @param name name of an attribute
     * @return zero based index of an attribute or -1 if not found
     */
    private int getChipAttribIndex(int chipNumber, String name) {

        if(chipNumber < CHIPBOARD || chipNumber >= mChipAttribs.size()) {
            return -1;
        }

        // Get the right chip's attributes
        List<Item> list = chipNumber == CHIPBOARD ? mChipboardAttribs : mChipAttribs.get(chipNumber);

        // Scan the list for our attribute
        for(int i = 0; i < list.size(); i++) {
            Item item = list.get(i);
            // The first match wins; a later item with the same name cannot be reached by name.
            if(item.name.equals(name)) {
                return i;
            }
        }

        return -1;
    }

    private Item getChipAttrib(int chipNumber, int index) {

        // Returns null for any out-of-range chip or index instead of throwing.
        if(index < 0 || chipNumber < CHIPBOARD || chipNumber >= mChipAttribs.size()) {
            return null;
        }

        if(chipNumber == CHIPBOARD) {
            if(index >= mChipboardAttribs.size()) {
                return null;
            }

            return mChipboardAttribs.get(index);
        }

        if(index >= mChipAttribs.get(chipNumber).size()) {
            return null;
        }

        return mChipAttribs.get(chipNumber).get(index);
    }

}
