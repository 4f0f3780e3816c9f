/*
 * Per-device controller for every device type except 4. It creates the device's native
 * equalization object, loads stored EqParams from settings into the view and initializes the view.
 * saveSettings writes the view's EqParams back, and exit frees the native object.
 */
package cz.renvelin.pixelman.jthsequalization;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.multidevmgr.DevControllerWithView;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;

import java.util.List;

public class ThsEqualizationController extends DevControllerWithView<ThsEqualizationView> {

	private int mMpxType;
	private int mChipCount;
	private DevInfo mDevInfo;
	
	@Override
	public void init(PixelmanFuncsInterface pixelmanFuncsInterface, int devNum, DevInfo sCfg) {
		// These fields are stored before the type check, so createView can read them when it
		// builds the view.
		mMpxType = sCfg.mpxType;
		mChipCount = sCfg.numberOfChips;
		mDevInfo = sCfg;
		if (mMpxType == 4)
			return;   //device type 4 is not handled by this plugin
		
		super.init(pixelmanFuncsInterface, devNum, sCfg);
		NativeLib.createEqClass(devNum);
		EqParams params = new EqParams();
		params.loadFromSettings(mSettings);
		mView.setEqParams(params);
		mView.initialize();
	}

	@Override
	protected ThsEqualizationView createView() {
		return new ThsEqualizationView(mMpxType, mDevID, mChipCount, mDevInfo, mFuncs);
	}

	@Override
	protected void onViewCloseAction() {
	}

	@Override
	protected String getPluginShortName() {
		return ThsEqualization.PLUGIN_NAME;
	}

	@Override
	protected String getPluginLongName() {
		return ThsEqualization.PLUGIN_NAME_LONG;
	}

	@Override
	protected void viewVisibleChanged(boolean visible) {
	}
	
	@Override
	protected List<DockViewInterface> getDockDevViewsList() {
		return null;
	}
	
	 
	@Override
	public void loadSettings() {
		super.loadSettings();
	}
	
	@Override
	public void saveSettings() {
		super.saveSettings();
		// Without a view there are no EqParams to write, so only the base settings are saved.
		if (mView == null)
			return;
		
		EqParams params = mView.getEqParams();
		params.saveToSettings(mSettings);
	}

	@Override
	public void exit() {
		super.exit();
		// Runs after the base class exit and releases what createEqClass made in init.
		NativeLib.freeEqClass(mDevID);
	}
	
}
