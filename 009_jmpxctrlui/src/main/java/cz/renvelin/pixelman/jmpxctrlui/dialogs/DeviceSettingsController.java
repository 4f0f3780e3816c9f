/*
 * Connects the device settings dialog to the Pixelman device functions for one device ID. The
 * constructor reads the device info and the DACs into a flat per-chip buffer, builds the dialog,
 * fills the acquisition modes and registers one observer per dialog event. showDialog reloads the
 * hardware items, acquisition settings, custom name and, for multi-chip devices, the matrix layout
 * before showing the dialog. The OK and Apply observers call applyValues, which writes DACs,
 * timer, mode, polarity, name and layout back to the device and sets the flag that showDialog
 * returns. Switching chips saves the edited DACs into the buffer and shows the new chip's values
 * from it.
 */
package cz.renvelin.pixelman.jmpxctrlui.dialogs;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.jmpxctrlui.data.DevAcqSettings;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.gui.LinkedHashMapTableModel;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.mpxutils.DacsController;
import cz.renvelin.pixelman.shared.preview.MpxFrame;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

/**
 *
 * This class implements controlling of device settings dialog {@link DeviceSettingsDlg}. 
 * Connects device settings dialog with the data model. 
 *
 */
public class DeviceSettingsController {

	public static final String DIALOG_TITLE = "Device Settings";
		
	private PixelmanFuncsInterface mFuncs;
	
	private int mDevID;
	private DevInfo mDevInfo = new DevInfo();
	private HwInfoItemsTableModel mHwInfoItemsModel;
	private LinkedHashMapTableModel mDevInfoModel;
	
	private DeviceSettingsDlg mDialog;
	private DacsController mDacsController;
	
	
	/**
	 * Index of the chip whose DACs the dialog shows; it also picks the slice of
	 * mDacsValuesForAllChips that is read and written.
	 */
	private int mCurrChipNumber;
	/**
	 * Flat DAC buffer laid out chip by chip. With 4 chips and 14 DACs it holds 56 shorts, and chip
	 * 2 occupies indexes 28 to 41.
	 */
	private short[] mDacsValuesForAllChips;
	
	/**
	 * showDialog sets this back to true, so the first visit to the DACs tab in each showing
	 * reloads from the device.
	 */
	private boolean mDacsTabFirstChange = true;
	
	/**
	 * Matches the acquisition mode combo by index: entry i is the mode flag for combo item i.
	 */
	private List<Integer> mAcqModes = new ArrayList<Integer>();
	
	private DevAcqSettings mDevAcqSettings = new DevAcqSettings();
	
	private String mCustomName = "";
	
	/**
	 * Set only by applyValues and cleared by each showDialog, so it is true if OK or Apply ran
	 * during that showing.
	 */
	private boolean mDialogClosedOK = false;
	
	private ExponentialFormat mExpFormat = new ExponentialFormat(3, 3);
	
	//======================================================================
	public DeviceSettingsController(PixelmanFuncsInterface pixelmanFunctions, int devID, JFrame ownerFrame) {
		mFuncs = pixelmanFunctions;
		mDevID = devID;
		mCurrChipNumber = 0;
		
		// mDevInfo must be filled before getDeviceInfoTable, fillAcqModes and the burst and
		// shutter checks below read it.
		mFuncs.mpxCtrlGetDevInfo(mDevID, mDevInfo);
		
		mHwInfoItemsModel = new HwInfoItemsTableModel(pixelmanFunctions, devID);
		
		mDevInfoModel = new LinkedHashMapTableModel(getDeviceInfoTable());
		
		mDacsController = new DacsController(mFuncs, mDevID);
		mDacsController.loadDacsValues(-1);
		
		mDacsValuesForAllChips = new short[mDacsController.getChipsCount() * mDacsController.getDacsCount()];
		
		// Only the values returned by this load are copied, into the start of the buffer; the rest
		// of the buffer stays zero until the dialog writes to it.
		System.arraycopy(mDacsController.getDacsValues(), 0, mDacsValuesForAllChips, 0, mDacsController.getDacsValues().length);
		
		mDialog = new DeviceSettingsDlg(
				ownerFrame, 
				DIALOG_TITLE, 
				mDacsController.getDacsNames(), 
				mDacsController.getChipsCount());
		
		// Must follow the dialog's creation, because fillAcqModes and the checks below call into
		// mDialog.
		fillAcqModes();
		// 0x1000 = burst mode flag
		mDialog.setBurstEnabled((mDevInfo.suppAcqModes & 0x1000) > 0);

		// 0x100 = external shutter flag
		mDialog.setExtShutterEnabled((mDevInfo.suppAcqModes & 0x100) > 0);
		
		// Shows chip 0's values from the load above without asking the device again.
		fillDacValues(false, mCurrChipNumber);
		
		mDialog.setHwInfoItemsTableModel(mHwInfoItemsModel);
		mDialog.setDevInfoTableModel(mDevInfoModel);
		
		registerObserver();
	}

	//======================================================================
	public boolean showDialog() {
		
		mDacsTabFirstChange = true;
		mDialogClosedOK = false;
		
		// Re-reads the hardware items so the table shows current device values each time the
		// dialog opens.
		mHwInfoItemsModel.updateHwInfoItemsValues();
		
		setDevAcqSettingsToDialog();
		// A one-element array serves as an out parameter. If the call does not write to it, the
		// previously held name is kept.
		String[] customName = {mCustomName};
		mFuncs.mpxCtrlGetCustomName(mDevID, customName);
		mCustomName = customName[0];
		mDialog.setCustomName(mCustomName);
		
		
		
		// A matrix layout exists only when the device has more than one chip. The chips and angles
		// arrays get one entry per chip.
		if (mDacsController.getChipsCount() > 1) {
		
			int[] width = new int[1];
			int[] height = new int[1];
			int[] chips = new int[mDacsController.getChipsCount()];
			int[] angles = new int[chips.length];
			boolean[] createSubFrames = new boolean[1];
			
			mFuncs.mpxCtrlGetMatrixLayout(
					mDevID, 
					width, 
					height, 
					chips, 
					angles, 
					createSubFrames);
			
			mDialog.setMatrixLayout(width[0], height[0], chips, angles, createSubFrames[0]);
			
		}
		
		mDialog.ShowDialog();
		
		return mDialogClosedOK;
	}
	
	//======================================================================
	public DevAcqSettings getDevAcqSettings() {
		return mDevAcqSettings;
	}

	//======================================================================
	public String getCustomName() {
		return mCustomName;
	}

	//======================================================================
	public void setDevAcqSettings(DevAcqSettings devAcqSettings) {
		mDevAcqSettings = devAcqSettings;
	}
	
	//======================================================================
	public void setCustomName(String customName) {
		mCustomName = customName;
	}
	
	//======================================================================
	private void fillAnalogValues(boolean reload, int chipNumber) {
		
		if (reload) {
			mDacsController.loadDacsAnalogValues(chipNumber);
		}
		
		double[] analogValues = mDacsController.getDacsAnalogValues();
		mDialog.fillDacsAnalogValues(analogValues);
		
	}
	
	//======================================================================
	private void fillDacValues(boolean reload, int chipNumber) {
		
		if (reload) {
			mDacsController.loadDacsValues(chipNumber);
		}
		
		short[] dacValues = mDacsController.getDacsValues();
		int[] dacPrecisions = mDacsController.getDacsPrecisions();
		
		mDialog.fillDacsValues(dacValues, dacPrecisions);
	}
	
	//======================================================================
	private void fillDacValuesFromBuffer(int chipNumber) {
		
		// Copies one chip's slice out of the buffer. With 14 DACs, chip 2 copies indexes 28 to 41.
		int count = mDacsController.getDacsCount();
		short[] dacValues = new short[count];
		System.arraycopy(mDacsValuesForAllChips, count * chipNumber, dacValues, 0, count);
		
		mDialog.fillDacsValues(dacValues, mDacsController.getDacsPrecisions());
	}
	
	//======================================================================
	private void fillAcqModes()	{
		// Keeps only the modes whose flag bit is in suppAcqModes, adding texts and flags in the
		// same order. If only the first and third modes are supported, combo index 1 maps to the
		// third flag.
		ArrayList<String> modes = new ArrayList<String>(DevAcqSettings.ACQ_MODES.length);
		
		mAcqModes.clear();
		
		for (int i = 0; i < DevAcqSettings.ACQ_MODES.length; i++) {
			if ((mDevInfo.suppAcqModes & DevAcqSettings.ACQ_MODES[i]) != 0) {
				modes.add(DevAcqSettings.ACQ_MODES_TEXTS[i]);
				mAcqModes.add(DevAcqSettings.ACQ_MODES[i]);
			}
			
		}
		
		mDialog.fillAcqModes(modes);
	    
	}
	
	//======================================================================
	private void registerObserver() {
		mDialog.registerOKObserver(new OKObserver());
		mDialog.registerApplyObserver(new ApplyObserver());
		mDialog.registerCancelObserver(new CancelObserver());
		mDialog.registerTestNowObserver(new TestNowObserver());
		mDialog.registerRefreshSenseObserver(new RefreshSenseObserver());
		mDialog.registerDefaultValuesObserver(new DefaultValuesObserver());
		mDialog.registerChipNumberObserver(new ChipNumberObserver());
		mDialog.registerTabMainObserver(new TabMainObserver());
		mDialog.registerAutoRefreshObserver(new AutoRefreshObserver());
	}
	
	//======================================================================
	private LinkedHashMap<String, String> getDeviceInfoTable() {
		// LinkedHashMap keeps insertion order, so the info table rows appear in the order they are
		// put here.
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		
		result.put("Interface:", mDevInfo.ifaceName);
		result.put("Device ID:", mDevInfo.chipboardID);
		result.put("Medipix type:", SharedFuncs.getMpxTypeString(mDevInfo.mpxType));
		result.put("Number of chips:", String.valueOf(mDevInfo.numberOfChips));
		result.put("Hw timer range [s]:", mExpFormat.format(mDevInfo.timerMinVal)+" - "+mExpFormat.format(mDevInfo.timerMaxVal));
		result.put("Hw timer step [s]:", mExpFormat.format(mDevInfo.timerStep));
		result.put("Mpx clock [MHz]:", mExpFormat.format(mDevInfo.clockTimepix));
		result.put("Readout clock [MHz]:", mExpFormat.format(mDevInfo.clockReadout));
		
		return result;
	}

	//======================================================================
	private void getCurretDacsFromDialog() {
		
		short[] dacsVals = mDialog.getDacsValues();
		
		for (int i = 0; i < dacsVals.length; i++) {
			// Writes the dialog's values into the current chip's slice. This relies on the dialog
			// returning no more values than getDacsCount.
			mDacsValuesForAllChips[mDacsController.getDacsCount() * mCurrChipNumber + i] = dacsVals[i];
		}
	}
	
	//======================================================================
	private void getCurrentDevAcqSettingsFromDialog() {
		
		 try {
			 // An invalid combo index, such as none selected, makes get throw. The mode then stays
			 // as before, including any burst bit it already had.
			 mDevAcqSettings.mode = mAcqModes.get(mDialog.getAcqMode());
		 } catch (Exception e) {
			 // keep the previous mode when no valid mode is selected
		 }
		 
		 mDevAcqSettings.polarity = mDialog.getPolarity();
		 mDevAcqSettings.timer = mDialog.getTimer();
		 mDevAcqSettings.extShutter = mDialog.getExtShutter();
		 
		 // When a valid mode was taken from the list it carries no burst bit, so the checkbox
		 // alone decides whether 0x1000 is added.
		 if (mDialog.getBurst()) {
			 mDevAcqSettings.mode |= 0x1000;
		 }
		 
	}
	
	//======================================================================
	private void setDevAcqSettingsToDialog() {
		
		// Strips burst and external shutter so the base mode can be found in mAcqModes. For
		// example, 0x1001 becomes 0x0001 and selects that mode's combo index.
		int mode = mDevAcqSettings.mode & ~0x1100; // without burst and external shutter
		int index = mAcqModes.indexOf(mode);
		
		if (index > -1) {
			mDialog.setAcqMode(index);
		}
		
		mDialog.setTimer(mDevAcqSettings.timer);
		mDialog.setPolarity(mDevAcqSettings.polarity);
		// The shutter box is ticked if either the stored flag or the 0x100 bit in the mode is set.
		mDialog.setExtShutter(mDevAcqSettings.extShutter || (mDevAcqSettings.mode & 0x100) > 0);
		
		mDialog.setBurst((mDevAcqSettings.mode & 0x1000) > 0);
	}
	
	//======================================================================
	private void applyValues() {
		
		// The visible chip's edits are first saved into the buffer, so the all-chips write below
		// includes them.
		getCurretDacsFromDialog();
		if (mDialog.dacsChanged()) {
			// -1 = all chips
			mFuncs.mpxCtrlSetDACs(
					mDevID, 
					mDacsValuesForAllChips, 
					mDacsValuesForAllChips.length, 
					-1);
		}

		mDialog.setDacsChanged(false);
		
		// The DACs tab is open, so its analog readings are refreshed after the new DACs were
		// written.
		if (mDialog.getCurrentTab() == 1) {
			fillAnalogValues(true, mCurrChipNumber);
		}
		
		getCurrentDevAcqSettingsFromDialog();
		mFuncs.mpxCtrlSetHwTimer(mDevID, mDevAcqSettings.timer);
		
		
		int mode = mDevAcqSettings.mode;
		
		// The shutter bit is added only to the value sent to the device. The stored mode keeps it
		// only in the separate extShutter field.
		if (mDevAcqSettings.extShutter) {
			mode |= 0x100;
		}
		
		mFuncs.mpxCtrlSetAcqMode(mDevID, mode);
		 
		// Polarity index 0 is sent as true and any other index as false.
		mFuncs.mpxCtrlSetPolarity(mDevID, mDevAcqSettings.polarity == 0);
		
		mCustomName = mDialog.getCustomName();
		mFuncs.mpxCtrlSetCustomName(mDevID, mCustomName);
		
		if (mDacsController.getChipsCount() > 1 && mDialog.isMatrixLayoutChanged()) {
			
			int[] chips = new int[mDacsController.getChipsCount()];
			int[] angles = new int[chips.length];
			Dimension size = new Dimension();
			boolean[] createSubFrames = new boolean[1];
			
			mDialog.getMatrixLayout(size, chips, angles, createSubFrames);
			
			mFuncs.mpxCtrlSetMatrixLayout(mDevID, size.width, size.height, chips, angles, createSubFrames[0]);
			// A changed layout is written and the device reconnected so that the new layout is
			// used.
			mFuncs.mpxCtrlReconnectMpx(mDevID);
		}
		
		mDialogClosedOK = true;
	}
	
	//======================================================================
	class OKObserver implements Observer<Object> {

		@Override
		public void update(Observable o, Object arg) {
			applyValues();
			mDialog.closeDialog();
			
			// Hardware item edits go through the table model's setValue, not applyValues, so a
			// reconnect can be needed after OK or Cancel alike.
			if (mHwInfoItemsModel.isHwItemNeedingReconnectChanged()) {
				mFuncs.mpxCtrlReconnectMpx(mDevID);
			}
		}
	}
	
	//======================================================================
	class CancelObserver implements Observer<Object> {

		@Override
		public void update(Observable o, Object arg) {
			mDialog.closeDialog();
			
			if (mHwInfoItemsModel.isHwItemNeedingReconnectChanged()) {
				mFuncs.mpxCtrlReconnectMpx(mDevID);
			}
		}
	}
	
	//======================================================================
	class ApplyObserver implements Observer<Object> {

		@Override
		public void update(Observable o, Object arg) {
			applyValues();
			// applyValues already clears the flag; it is cleared again here after Apply.
			mDialog.setDacsChanged(false);
		}
	}
	
	//======================================================================
	class TestNowObserver implements Observer<Object> {

		@Override
		public void update(Observable o, Object arg) {
			
			long[] goodPixels = new long[1];
			int[] frameID = new int[1];
			frameID[0] = 0;
			
			goodPixels[0] = 0;
			
			int totalPixels = mDevInfo.pixCount;
			
			// Results are shown only when the test returns 0; goodPixels and frameID are filled by
			// the call.
			if (mFuncs.mpxCtrlPerformDigitalTest(mDevID, goodPixels, frameID, mDialog.getShowInPreview(), 0.0D) == 0) {
				
				// With 65536 pixels and 65000 good, this gives 99.18% good and 536 bad pixels, or
				// 0.82%.
				double goodPerc = (100D * goodPixels[0]) / totalPixels;
				
				mDialog.setGoodPixels(String.format("%d \t(%.2f%%)", goodPixels[0], goodPerc));
				mDialog.setBadPixels(String.format("%d \t(%.2f%%)", totalPixels - goodPixels[0], 100D - goodPerc));
				
				// A nonzero frame ID means the test produced a frame that can be loaded.
				if (frameID[0] != 0) {
					/* if MASKED_PIXEL is true, mask all bad pixels */
					if (mDialog.getMaskedPixel()) {
			    
			            // The test frame is loaded for this device, and its size and data for
			            // frame 0 are passed to setPixCfgBitsCount.
			            MpxFrame mpxFrame = new MpxFrame(mFuncs);
			            mpxFrame.initialize(mDevID);
			            mpxFrame.loadMpxFrame(frameID[0]);
			            
			            SharedFuncsNative.setPixCfgBitsCount(
			            		0, 
			            		mpxFrame.getWidth(0), 
			            		0, 
			            		mpxFrame.getHeight(0), 
			            		0, 
			            		0, 
			            		mDevID, 
			            		mpxFrame.getWidth(0), 
			            		mpxFrame.getHeight(0), 
			            		mpxFrame.getData(), 
			            		0D);
			         }
			    }
			}
		}
	}
	
	//======================================================================
	class RefreshSenseObserver implements Observer<Object> {

		@Override
		public void update(Observable o, Object arg) {
			fillAnalogValues(true, mCurrChipNumber);
		}
	}
	
	//======================================================================
	class DefaultValuesObserver implements Observer<Object> {

		@Override
		public void update(Observable o, Object arg) {
			// The device DACs are reset first, so both reloads below read the default values back
			// from the device.
			mFuncs.mpxCtrlSetDACsDefault(mDevID);
			fillDacValues(true, mCurrChipNumber);
			fillAnalogValues(true, mCurrChipNumber);
		}
	}
	
	//======================================================================
	class ChipNumberObserver implements Observer<Integer> {

		@Override
		public void update(Observable o, Integer arg) {
			// The edits on the chip being left are saved before the index switches and the new
			// chip is shown from the buffer.
			getCurretDacsFromDialog();
			// The index changes only after the old chip's values are saved, otherwise they would
			// go into the new chip's slice.
			mCurrChipNumber = arg;
			fillDacValuesFromBuffer(mCurrChipNumber);
			fillAnalogValues(true, mCurrChipNumber);
		}
	}
	
	//======================================================================
	class TabMainObserver implements Observer<Integer> {

		@Override
		public void update(Observable o, Integer arg) {

			// tab 1 = chips DACs tab
			if (arg.intValue() == 1) {
				// Analog values are reloaded only on the first visit; later visits show the values
				// already held by mDacsController.
				fillAnalogValues(mDacsTabFirstChange, mCurrChipNumber);
				if (mDacsTabFirstChange) {
					fillDacValues(true, mCurrChipNumber);
				}
				mDacsTabFirstChange = false;
			} 
		}
	}
	
	//======================================================================
	class AutoRefreshObserver implements Observer<Integer> {

		private AutoRefreshTimer mTimer = null;
		
		@Override
		public void update(Observable o, Integer arg) {
			
			boolean selected = arg.intValue() == 1;
			
			if (selected) {
				// A ticked box starts a timer that refreshes the item values right away and then
				// every REFRESH_PERIOD milliseconds.
				mTimer = new AutoRefreshTimer();
			} else {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		}
	
	}
	
	
	//======================================================================
	class AutoRefreshTimer extends Timer {

		/**
		 * Refresh period in milliseconds, passed to Timer.schedule.
		 */
		private static final int REFRESH_PERIOD = 500;
		
		public AutoRefreshTimer() {
			super("AutoRefreshTimer" + mDevID);
			// The first run starts now, and later runs follow at fixed delays on the Timer's own
			// background thread, not the Swing thread.
			schedule(new TimerTask() {
				
				@Override
				public void run() {
					process();
					
				}
			}, new Date(), REFRESH_PERIOD);
		}
		
		//======================================================================
		public void process() {
			// Refreshes the hardware item values in the table model.
			mHwInfoItemsModel.updateInfoItemsValues();
		}
		
		//======================================================================
		public void stopTimer() {
			// Does one last refresh before cancelling, so the table shows values read at stop
			// time.
			process();
			cancel();
		}
			
	}

}
