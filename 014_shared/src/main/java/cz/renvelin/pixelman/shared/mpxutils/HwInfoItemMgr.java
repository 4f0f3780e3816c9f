package cz.renvelin.pixelman.shared.mpxutils;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.HwInfoItem;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Mpx HwInfoItem manager.
 *
 */
public class HwInfoItemMgr {

    private int mDeviceID;
    private int mCount;
    private PixelmanFuncsInterface mFuncs;
    private HashMap<String, Integer> mNameIndexes = new HashMap();


    /**
     * The item count is read once here; if the query fails it stays 0, so name lookups find
     * nothing and getCount() reports 0.
     */
    public HwInfoItemMgr(PixelmanFuncsInterface pixelmanFunctions, int deviceID) {
        mFuncs = pixelmanFunctions;
        mDeviceID = deviceID;
        int[] count = new int[]{0};
        if (mFuncs.mpxCtrlGetHwInfoCount(mDeviceID, count) == 0) {
            mCount = count[0];
        }
    }

    /**
     * Method format value to binary buffer and set Mpx HwItem
     *
     * @param index   HwItem (parameter) index
     * @param newValue parameter value
     * @return true if set was successful
     */
    public boolean setHwInfoItem(int index, String newValue) {

        HwInfoItem infoItem = new HwInfoItem();
        int[] size = new int[1];
        // First call only fills type, count and the required byte size; the buffer is then sized
        // from that, and the result code is not checked.
        mFuncs.mpxCtrlGetHwInfoItem(mDeviceID, index, infoItem, size);
        ByteBuffer buffer = ByteBuffer.allocateDirect(size[0]);
        // A non-zero result from the string conversion means the value could not be encoded for
        // this item type, so nothing is written to the device.
        if (SharedFuncsNative.getDataFromString(infoItem.type, buffer, (int) infoItem.count, newValue) != 0) {
            return false;
        }
        return mFuncs.mpxCtrlSetHwInfoItem(mDeviceID, index, buffer, size[0]) == 0;
    }

    /**
     * Method format value to binary buffer and set Mpx HwItem
     *
     * @param name   HwItem (parameter) name
     * @param newValue parameter value
     * @return true if set was successful
     */
    public boolean setHwInfoItem(String name, String newValue) {
        // The name-to-index map is built lazily on first lookup by name; if it comes out empty it
        // is rebuilt on every call.
        if (mNameIndexes.size() == 0) {
            getHwItemNameIndexes();
        }
        Integer index = mNameIndexes.get(name);
        if (index == null) {
            return false;
        }
        return setHwInfoItem(index, newValue);
    }

    /**
     * Method get Mpx HwItem value and format as string
     *
     * @param index HwItem (parameter) index
     * @return HwItem value string
     */
    public String getHwInfoItem(int index) {
        HwInfoItem item = new HwInfoItem();
        item.count = 0;
        item.data = null;
        int[] size = new int[]{0};

        // Two-pass read: this call with no data buffer yields the size, the second call fills the
        // direct buffer allocated from it.
        mFuncs.mpxCtrlGetHwInfoItem(mDeviceID, index, item, size);
        item.data = ByteBuffer.allocateDirect(size[0]);

        if (mFuncs.mpxCtrlGetHwInfoItem(mDeviceID, index, item, size) != 0) {
            return null;
        }
        String[] result = new String[1];
        SharedFuncsNative.getStringFromData(item.type, item.data, (int) item.count, result, false);
        // Assumes the conversion always stores a string; a null in result[0] would throw here.
        return result[0].trim();
    }

    /**
     * Method get Mpx HwItem value and format as string
     *
     * @param name HwItem (parameter) name
     * @return string HwItem value
     */
    public String getHwInfoItem(String name) {
        if (mNameIndexes.isEmpty()) {
            getHwItemNameIndexes();
        }
        Integer index = mNameIndexes.get(name);
        if (index == null) {
            return null;
        }
        return getHwInfoItem(index);
    }

    /**
     * Method get number of Mpx HwInfoItems
     *
     * @return Number of Mpx HwInfoItems
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Maps each item name to its index; if two items share a name, the later index wins.
     */
    private void getHwItemNameIndexes() {
        HwInfoItem infoItem;
        for (int i = 0; i < mCount; i++) {
            infoItem = new HwInfoItem();
            int[] size = new int[]{0};
            mFuncs.mpxCtrlGetHwInfoItem(mDeviceID, i, infoItem, size);
            mNameIndexes.put(infoItem.name, i);
        }
    }

}
