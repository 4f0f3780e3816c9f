package cz.renvelin.pixelman.jmpxctrlui.dialogs;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.HwInfoItem;
import cz.renvelin.pixelman.shared.gui.ItemInfosTableModel;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class HwInfoItemsTableModel extends ItemInfosTableModel<HwInfoItem> {

	private int mDevID;
	
	private boolean mHwItemNeedReconnectChanged = false;
	
	//================================================================
	public HwInfoItemsTableModel(PixelmanFuncsInterface pixelmanFunctions, int devID) {
		super(pixelmanFunctions);
	
		mDevID = devID;
	}
	
	//================================================================
	public void updateHwInfoItemsValues() {
		// Values are rebuilt on each call while mItems is kept, so the existing item objects stay
		// in place once the list is made.
		mValues.clear();
		
		int[] count = new int[1];
		int[] size = new int[1];
		
		mFuncs.mpxCtrlGetHwInfoCount(mDevID, count);
		
		boolean addItems = false;
		if (mItems == null || mItems.size() != count[0]) {
			// The item list is made on the first call or when the item count changes; later calls
			// just swap in new data buffers by index.
			mItems = new ArrayList<HwInfoItem>(count[0]);
			addItems = true;
		}
		
		for (int i = 0; i < count[0]; i++) {
			
			HwInfoItem item = new HwInfoItem();
			item.count = 0;
			item.data = null;
			
			size[0] = 0;
		
			// first call obtains the required data size
			mFuncs.mpxCtrlGetHwInfoItem(mDevID, i, item, size);
			
			// A direct buffer sized from the first call receives the item data on the second call.
			item.data = ByteBuffer.allocateDirect(size[0]);
			
			int rc = mFuncs.mpxCtrlGetHwInfoItem(mDevID, i, item, size);
				
			if (addItems) {
				mItems.add(item);
			} else if (rc == 0) {
				mItems.get(i).data = item.data;
			}

			// An item whose second read fails keeps its previous data and still gets a value,
			// so mValues indexes keep matching mItems.
			mValues.add(getValue(i));
		}
	}

	//================================================================
	public boolean isHwItemNeedingReconnectChanged() {
		return mHwItemNeedReconnectChanged;
	}
	
	//================================================================
	@Override
	protected void updateItemsList() {
		updateHwInfoItemsValues();
	}
	
	@Override
	protected boolean setValue(int index) {
		
		HwInfoItem item = mItems.get(index);
		
		// flag 8 = item change requires device reconnect
		if ((item.flags & 8) > 0) {
			// This flag is never cleared, so once set, each later OK or Cancel reconnects.
			mHwItemNeedReconnectChanged = true;
		}
		
		return mFuncs.mpxCtrlSetHwInfoItem(mDevID, index, item.data, item.data.capacity()) == 0;
	}

}
