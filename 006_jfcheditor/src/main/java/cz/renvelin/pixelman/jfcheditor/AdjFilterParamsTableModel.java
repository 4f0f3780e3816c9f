/*
 * Lists one filter instance's parameters as table rows and writes edited values back.
 * updateItemsList asks getFilterPar for the parameter count with index -1. For each parameter it
 * calls getFilterPar twice: once to learn the element size and count, then again to fill a direct
 * native-order buffer. The first refresh builds the item list, and later refreshes only replace
 * each item's buffer.
 */
package cz.renvelin.pixelman.jfcheditor;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.ItemInfo;
import cz.renvelin.pixelman.shared.gui.ItemInfosTableModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class AdjFilterParamsTableModel extends ItemInfosTableModel<ItemInfo> {
	
	// Instance ID of filter we get params from.
	private long mInstID;

	/**
	 * @see ItemInfosTableModel#ItemInfosTableModel(PixelmanFuncsInterface)
	 */
	public AdjFilterParamsTableModel(PixelmanFuncsInterface pixelmanFuncs, long instID) {
		
		super(pixelmanFuncs);
		
		mInstID = instID;
	}
	
	
	/**
	 * Updates list of parameters.
	 */
	public void updateParamList() {
		updateItemsList();
	}
	
	/**
	 * @see ItemInfosTableModel#updateItemsList()
	 */
	protected void updateItemsList() {	
		
		boolean addItems = false;
		
		mValues.clear();
		
		int[] count = new int[1], size = new int[1];
		count[0] = size[0] = 0;
		
		// A null item with index -1 asks only for the number of parameters, returned in count[0].
		mFuncs.getFilterPar(mInstID, -1, null, count);
		
		if (mItems == null) {
			mItems = new ArrayList<ItemInfo>(count[0]);
			addItems = true;
		}
		
		for (int i = 0; i < count[0]; i++) {
			
			ItemInfo item = new ItemInfo();
			item.count = 0;
			item.data = null;
			size[0] = 0;
			
			mFuncs.getFilterPar(mInstID, i, item, size);
			
			// The buffer length is element size times element count. For example, size 4 and count
			// 3 gives 12 bytes.
			item.data = ByteBuffer.allocateDirect(size[0] * (int) item.count);
			item.data.order(ByteOrder.nativeOrder());
		
			if (mFuncs.getFilterPar(mInstID, i, item, size) == 0) {
				if (addItems)
					mItems.add(item);
				else
					mItems.get(i).data = item.data;
				
				mValues.add(getValue(i));
			}
		}	
	}
	
	/**
	 * @see ItemInfosTableModel#setValue(int)
	 */
	@Override
	protected boolean setValue(int index) {
		
		ItemInfo item = mItems.get(index);
		// The capacity is the full byte length allocated on refresh, so the whole parameter is
		// sent back.
		return (mFuncs.setFilterPar(mInstID, index, item.data, item.data.capacity()) == 0);
	}
}
