/*
 * Reads and writes a device's hardware info items as strings through the Pixelman function table.
 * create fetches the item count once. Items are addressed by index or by name, and the
 * name-to-index map is built lazily on the first name lookup by scanning every item.
 * SharedFuncsNative converts values between text and each item's native type, using the type,
 * count and byte size from a metadata query on the item.
 */
package cz.renvelin.pixelman.shared.easyapi;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.HwInfoItem;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HwInfos
{
  private PixelmanFuncsInterface mFuncs;
  private int mDeviceID;
  private int mCount;
  /**
   * Filled on the first name-based get or set, and empty before that.
   */
  private HashMap<String, Integer> mNameIndexes = new HashMap<String, Integer>();

  public static HwInfos create(int devID)
  {
    HwInfos infos = new HwInfos();
    if( !infos.initialize(devID) )
      return null;

    return infos;
  }

  private HwInfos()
  {
  }

  /**
   * Returns false, and create then returns null, when the count query fails.
   */
  private boolean initialize(int deviceID)
  {
    mFuncs = SharedFuncs.getPixelmanFuncs();
    mDeviceID = deviceID;

    int count[] = {0};
    if( mFuncs.mpxCtrlGetHwInfoCount(mDeviceID, count) == 0 )
    {
      mCount = count[0];
      return true;
    }
    else
      return false;
  }

  /**
   * Queries the item first for its type, element count and byte size, then parses value into a
   * buffer of that size and writes it; false when parsing or the write fails.
   */
  public boolean set(int index, String value)
  {
    HwInfoItem infoItem = new HwInfoItem();
    int size[] = {0};
    mFuncs.mpxCtrlGetHwInfoItem(mDeviceID, index, infoItem, size);

    ByteBuffer buffer = ByteBuffer.allocateDirect(size[0]);
    if( SharedFuncsNative.getDataFromString(infoItem.type, buffer, ((int)infoItem.count), value) != 0 )
      return false;

    return (mFuncs.mpxCtrlSetHwInfoItem(mDeviceID, index, buffer, size[0]) == 0);
  }

  public boolean set(String name, String value)
  {
    if( mNameIndexes.isEmpty() )
      getHwItemNameIndexes();

    Integer index = mNameIndexes.get(name);
    if( index == null )
      return false;

    return set(index, value);
  }

  public String setAndGet(int index, String value)
  {
    return setAndGet(index, value, null);
  }

  /**
   * Returns the value read back from the device after the write, not the input string; errorValue
   * covers only a failed set, because get can still return null.
   */
  public String setAndGet(int index, String value, String errorValue)
  {
    if( !set(index, value) )
      return errorValue;
    else
      return get(index);
  }

  public String setAndGet(String name, String value)
  {
    return setAndGet(name, value, null);
  }

  public String setAndGet(String name, String value, String errorValue)
  {
    if( !set(name, value) )
      return errorValue;
    else
      return get(name);
  }

  public String get(int index)
  {
    final HwInfoItem item = new HwInfoItem();

    item.count = 0;
    item.data = null;

    final int[] size = {0};

    // first call only queries the required buffer size
    mFuncs.mpxCtrlGetHwInfoItem(mDeviceID, index, item, size);
    item.data = ByteBuffer.allocateDirect(size[0]);

    // The second call fills item.data; its count and type then drive the conversion, and the text
    // has its surrounding whitespace trimmed.
    if( mFuncs.mpxCtrlGetHwInfoItem(mDeviceID, index, item, size) != 0 )
      return null;

    final String result[] = new String[1];
    SharedFuncsNative.getStringFromData(item.type, item.data, ((int)item.count), result, false);
    return result[0].trim();
  }

  public String get(int index, String errorValue)
  {
    String res = get(index);
    return (res == null) ? errorValue : res;
  }

  public String get(String name)
  {
    if( mNameIndexes.isEmpty() )
      getHwItemNameIndexes();

    Integer index = mNameIndexes.get(name);
    if( index == null )
      return null;

    return get(index);
  }

  public String get(String name, String errorValue)
  {
    String res = get(name);
    return (res == null) ? errorValue : res;
  }

  public int getCount()
  {
    return mCount;
  }

  /**
   * Empty until a name-based lookup has filled the map; the order follows the HashMap, not the
   * item indexes.
   */
  public List<String> getNames()
  {
    return new ArrayList<>(mNameIndexes.keySet());
  }

  /**
   * Later items overwrite earlier ones that share a name; with a count of 0 the map stays empty,
   * so the scan reruns on every name lookup.
   */
  private void getHwItemNameIndexes()
  {
    for( int i = 0; i < mCount; i++ )
    {
      HwInfoItem infoItem = new HwInfoItem();
      int size[] = {0};
      mFuncs.mpxCtrlGetHwInfoItem(mDeviceID, i, infoItem, size);
      mNameIndexes.put(infoItem.name, i);
    }
  }
}
