/*
 * Runs equalization for one device of type 4, which the init comment calls Medipix3. The view's
 * observers start and abort runs. startEqualization copies the view's values into mEqParams, may
 * load initial DACs, then starts EqualizationThread and a one-second elapsed-time timer. The
 * thread calls NativeFunctions.setEqParams and startEqualization once for each threshold pass,
 * reads the DACs back into the view, and ends in onEqualizationFinished, which stops the timer.
 * The public progress methods share mProgressVal, mProgressMaxVal, mMeanThl and mSigmaThl with the
 * thread, and mViewParams round-trips through the settings in loadSettings and saveSettings.
 */
package cz.renvelin.pixelman.jequalization;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.jequalization.gainscan.GainDialog;
import cz.renvelin.pixelman.shared.dialogs.TestPulseSettingsDlg;
import cz.renvelin.pixelman.shared.dialogs.TestPulsesSettings;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.mpxutils.HwInfoItemMgr;
import cz.renvelin.pixelman.shared.multidevmgr.DevControllerWithView;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EqualizationController extends DevControllerWithView<EqualizationView> {
		

	// settings sections and keys
	// section for equalization parameters
	private final static String STG_SECT_PARAMS = "Parameters";

	
	private final static String STG_THRESHOLD =  "Threshold";
	private final static String STG_TYPE = "Type";	
	private final static String STG_OPERATION = "OperationMode";
	/**
	 * loadSettings and saveSettings each read or write the gain, mask, threshold level, target,
	 * acquisition and recalibrate keys below, plus the four DAC keys, all under STG_SECT_PARAMS.
	 */
	private final static String STG_GAINSELECT = "GainSelect";
	private final static String STG_MAXMASKED = "MaxMasked";		
	private final static String STG_THRESHOLDLEVEL = "ThresholdLevel";
	private final static String STG_EQTARGET = "EqTarget";
	private final static String STG_FIXEQTARGET = "FixEqTarget";
	private final static String STG_OPTIMIZELOADEDMASK = "OptimizeLoadedMask";
	private final static String STG_ACQTIME = "AcqTime";
	private final static String STG_RECALIBRATE = "Recalibrate";
	
	private final static String STG_PREAMP = "Preamp";
	private final static String STG_IKRUM  = "Ikrum";
	private final static String STG_SHAPER = "Shaper";
	private final static String STG_RPZ = "Rpz";

	// default DACs
	private final static short[] DEFAULT_DACS = {0, 0, 256, 256, 256, 256, 256, 256, 150, 20, 200, 150, 200, 30, 128, 128, 128, 50, 255, 128, 128, 128, 128, 255, 256};
	// find optimal DACs hwInfoItem
	private static final String FIND_OPTIMAL_DACS_HWINFOITEM = "FindOptimalDacsMode";
	
	/**
	 * Created on the first gain-dialog request and then reused; until then setGainProgress returns
	 * -1.
	 */
	private GainDialog mGainDialog =  null;
	private TestPulseSettingsDlg mTestPulseDialog = null;
	/**
	 * showTestPulsesDialog replaces this with what its dialog returns; fillCommonEqParamsFromView
	 * copies it into mEqParams at each start.
	 */
	private TestPulsesSettings mTpSettings = new TestPulsesSettings();
	/**
	 * Holds the view's values at the last refresh; saveSettings and fillCommonEqParamsFromView
	 * each replace it with a fresh object from the view.
	 */
	private EqViewParams mViewParams = new EqViewParams();
	
	/**
	 * The thread mutates this one object across every pass, so a field set in one pass carries
	 * into the next unless that pass overwrites it.
	 */
	private EqualizationParams mEqParams = new EqualizationParams();	
	private java.util.Timer mElapsedTimer;
	
	// progressbar internal
	private int mProgressMaxVal = 100;		// progressbar maximum value
	/**
	 * Grows by 100 each time a threshold-finder step reports 100 percent; the thread resets it to
	 * 0 at the start of each run.
	 */
	private int mProgressVal = 0;					// progressbar value after one test
	
	/**
	 * The last low-threshold mean and sigma from setEqualizationProgress; the colour noise high
	 * pass uses them to place the THL DAC.
	 */
	private double mMeanThl = 0.0;
	private double mSigmaThl = 0.0;
	
	public int setThresholdFinderProgress(int spacing, int thr0, int pixelsToBeTested, int percentDone) {
		// The overall percent is (finished steps plus the current step) over the planned total.
		// Example: Low-only without recalibration gives a max of 1300, so mProgressVal 200 with
		// percentDone 50 shows 250/1300*100, about 19.2.
		mView.setCompletedVal((double)(mProgressVal + percentDone)/(double)mProgressMaxVal * 100.0);
		// Once a step reports 100, it is folded into the offset so the next step's percent starts
		// from there.
		if(percentDone == 100) mProgressVal += 100;
		return mView.setThresholdFinderProgress(spacing,thr0,pixelsToBeTested);
	}
	
	public int setEqualizationProgress(double meanThl, double meanThh, double sigmaThl, double sigmaThh,
			int equalizedPixels, int maskedPixels, String statusText) {

		mMeanThl = meanThl;
		mSigmaThl = sigmaThl;
		return mView.setEqualizationProgress(meanThl, meanThh, sigmaThl, sigmaThh, equalizedPixels, maskedPixels, statusText);
	}
	
	
	public int setGainProgress(int state, int treshold, int pixelsDone) {
		if(mGainDialog == null) return -1;
		return mGainDialog.setGainScanProgress(state, treshold, pixelsDone);
	}

	public void init(PixelmanFuncsInterface pixelmanFuncs, int devID, DevInfo deviceInfo) {
		// Equalization plugin is for medipix3
		if(deviceInfo.mpxType != 4) return;
		super.init(pixelmanFuncs, devID, deviceInfo);	
		initialize();
	}

	protected String getPluginShortName() {
		return "jequalization";
	}

	protected String getPluginLongName() {
		return "Java Medipix3 Equalization";
	}
	
	@Override
	protected EqualizationView createView() {
		return new EqualizationView();
	}
	
	// overrides DevControllerWithView
	protected List<DockViewInterface> getDockDevViewsList() {
		return null; // No Docks
	}
	
	// overrides DevControllerWithView
	protected void onViewCloseAction() {
	// nothing
	}
	
	// overrides DevControllerWithView
	protected void viewVisibleChanged(boolean visible) {
	}		

	// overrides DevControllerWithSettings
	public void loadSettings() {
		// Each read passes the current field as its default, so a missing key keeps the value
		// already in EqViewParams.
		super.loadSettings();
		mViewParams.gainSelect = mSettings.getIntegerValue(STG_SECT_PARAMS, STG_GAINSELECT, mViewParams.gainSelect);								
		mViewParams.maxMasked = mSettings.getIntegerValue(STG_SECT_PARAMS, STG_MAXMASKED, mViewParams.maxMasked);	
		mViewParams.thresholdLevel = mSettings.getIntegerValue(STG_SECT_PARAMS, STG_THRESHOLDLEVEL, mViewParams.thresholdLevel);		
		mViewParams.eqTarget = mSettings.getIntegerValue(STG_SECT_PARAMS, STG_EQTARGET, mViewParams.eqTarget);	
		mViewParams.fixEqTarget = mSettings.getBooleanValue(STG_SECT_PARAMS, STG_FIXEQTARGET, mViewParams.fixEqTarget);	
		mViewParams.optimizeLoadedMask = mSettings.getBooleanValue(STG_SECT_PARAMS, STG_OPTIMIZELOADEDMASK, mViewParams.optimizeLoadedMask);	
		mViewParams.acqTime = mSettings.getDoubleValue(STG_SECT_PARAMS, STG_ACQTIME, mViewParams.acqTime);
		mViewParams.recalibrate = mSettings.getBooleanValue(STG_SECT_PARAMS, STG_RECALIBRATE, mViewParams.recalibrate);
		
		mViewParams.preamp = mSettings.getIntegerValue(STG_SECT_PARAMS, STG_PREAMP, mViewParams.preamp);		
		mViewParams.ikrum = mSettings.getIntegerValue(STG_SECT_PARAMS, STG_IKRUM, mViewParams.ikrum);	
		mViewParams.shaper = mSettings.getIntegerValue(STG_SECT_PARAMS, STG_SHAPER, mViewParams.shaper);		
		mViewParams.rpz = mSettings.getIntegerValue(STG_SECT_PARAMS, STG_RPZ, mViewParams.rpz);
		
	}

  // overrides DevControllerWithSettings
	public void saveSettings() {
		// keeps what the window shows, also when no equalization was started
		if (mView != null) mViewParams = mView.getEqualizationParameters();
		mSettings.putIntegerValue(STG_SECT_PARAMS, STG_GAINSELECT, mViewParams.gainSelect);	
		mSettings.putIntegerValue(STG_SECT_PARAMS, STG_MAXMASKED, mViewParams.maxMasked);	
		mSettings.putIntegerValue(STG_SECT_PARAMS, STG_THRESHOLDLEVEL, mViewParams.thresholdLevel);	
		mSettings.putIntegerValue(STG_SECT_PARAMS, STG_EQTARGET, mViewParams.eqTarget);	
		mSettings.putBooleanValue(STG_SECT_PARAMS, STG_FIXEQTARGET, mViewParams.fixEqTarget);	
		mSettings.putBooleanValue(STG_SECT_PARAMS, STG_OPTIMIZELOADEDMASK, mViewParams.optimizeLoadedMask);	
		mSettings.putDoubleValue(STG_SECT_PARAMS, STG_ACQTIME, mViewParams.acqTime);	
		mSettings.putBooleanValue(STG_SECT_PARAMS, STG_RECALIBRATE, mViewParams.recalibrate);
		
		mSettings.putIntegerValue(STG_SECT_PARAMS, STG_PREAMP, mViewParams.preamp);	
		mSettings.putIntegerValue(STG_SECT_PARAMS, STG_IKRUM, mViewParams.ikrum);	
		mSettings.putIntegerValue(STG_SECT_PARAMS, STG_SHAPER, mViewParams.shaper);	
		mSettings.putIntegerValue(STG_SECT_PARAMS, STG_RPZ, mViewParams.rpz);
		
		super.saveSettings();
	}
	
	private void initialize() {
		registerObservers();
		// Puts mViewParams, whether defaults or values already loaded, into the view's controls.
		mView.setEqualizationParamaters(mViewParams);
	}

	private void startEqualization() {
		mView.setGuiState(true);
		mView.clearStats();
		fillCommonEqParamsFromView(); // prepare values Equalization Params for both Parts - Fill common values

		// With recalibrate set, the device keeps its current DACs and pixel configuration, and the
		// passes start from them.
		if(!mViewParams.recalibrate) setDeviceInitSettings(); // Set initial DACs before equalization
		
		//start equalization in thread
		Thread equalizationThread = new Thread(new EqualizationThread());
		// The native passes run on this worker thread, so the calling thread returns right away.
		equalizationThread.start();
		
		mElapsedTimer = new java.util.Timer();
		TimerTask task = new TimerTask() {
			// Elapsed milliseconds; only this task's run touches it, and Date(time) is shown as a
			// duration measured from the epoch.
			long time = 0;
		
			public void run() {
				time += 1000; //increase time
				mView.setElapsedTime(new Date(time));		
			}
		};			
		// First tick after one second, then every second, until onEqualizationFinished cancels
		// this timer.
		mElapsedTimer.scheduleAtFixedRate(task, 1000, 1000); // 1sec delay
	}
	
	private void abortEqualization() {
		// The timer and GUI state are reset only when the worker thread itself reaches
		// onEqualizationFinished.
		NativeFunctions.abortEqualization(mDevID);
	}
	
	private void onEqualizationFinished(int status) {
		// Null only if no run has ever been started.
		if(mElapsedTimer != null) mElapsedTimer.cancel();
		mView.setGuiState(false);
	}

	private void showGainDialog() {
		// create dialog and show
		if(mGainDialog == null) mGainDialog = new GainDialog(mFuncs, mDevID);
		mGainDialog.showDialog();
	}

	private void showTestPulsesDialog() {
		// A fresh dialog each time, seeded with the current settings; the value it returns becomes
		// the new mTpSettings.
		mTestPulseDialog = new TestPulseSettingsDlg(mView.getFrame(), mDeviceInfo);
		mTpSettings = (mTestPulseDialog).showDialog(mTpSettings);
		mTestPulseDialog = null; // clean after dialog is closed which means processed
	}

	///////////internal methods//////////
	// register View Observers to call internal functions on events
	private void registerObservers() {
		
		// Each view event is routed to one private action: gain dialog, test-pulse dialog, start
		// and abort.
		mView.registerShowGainDialog(new Observer<Object>() {

			@Override
			public void update(Observable o, Object arg) {
				showGainDialog(); 
			}					
		});	
		
		mView.registerTestPulsesObserver(new Observer<Object>() {

			@Override
			public void update(Observable o, Object arg) {
				showTestPulsesDialog();
			}
			
		});	
		
		mView.registerStartObserver(new Observer<Object>() {

			@Override
			public void update(Observable o, Object arg) {
				startEqualization();
			}
			
		});				
		
		mView.registerAbortObserver(new Observer<Object>() {

			@Override
			public void update(Observable o, Object arg) {
				abortEqualization();
			}
			
		});		
	}

 private void fillCommonEqParamsFromView() {
	 
  	// Refreshes the snapshot so later steps, including setDeviceInitSettings and the thread, use
  	// what the window shows now.
  	mViewParams = mView.getEqualizationParameters();
  	
  	mEqParams.acqMode = mViewParams.operationMode;
	// gainSelect 0 selects high gain; any other value selects low gain.
	mEqParams.highGainMode = mViewParams.gainSelect == 0; // gain=High X Low
	mEqParams.colorMode = mViewParams.operationMode == 1;				
	mEqParams.useTP = (mViewParams.type == EqViewParams.TESTPULSE);   

	mEqParams.optimizeSavedMask = false;
	mEqParams.spacing = (mViewParams.operationMode == 0 ? 1 : 2); // single pixel mode spacing 1, color mode spacing 2
	if( mViewParams.type == EqViewParams.NOISE){ // Type = NOISE
			// NOISE ignores the view's threshold level and target. The target is 10 in pixel mode
			// (operationMode 0) and 15 otherwise.
			mEqParams.thresholdLevel = 0x0A; // hexa
			// fixEqTarget value depends on operationMode
			mEqParams.fixEqTargetVal   = mViewParams.operationMode == 0 ? 10 : 15;
	}
	else	{ // Type = SOURCE or TESTPULSE
			mEqParams.thresholdLevel = mViewParams.thresholdLevel;
			mEqParams.fixEqTargetVal   = mViewParams.eqTarget; // integer
	}
	// These are fixed for every run; the view's fixEqTarget and optimizeLoadedMask fields are not
	// read here.
	mEqParams.loopCount = 6;
	mEqParams.saveMask = true;
	mEqParams.fixEqTarget = true;
	mEqParams.fineTunning = true;
	mEqParams.optDacPixelEnabled = true;
	
	// Test-pulse values come from the last dialog result or the TestPulsesSettings defaults. The
	// colour noise high pass may overwrite them later.
	mEqParams.tpCount = mTpSettings.count;
	mEqParams.tpHeight1 = mTpSettings.height[0];
	mEqParams.tpHeight2 = mTpSettings.height[1];
	mEqParams.tpPeriod = mTpSettings.period;
	
	// Only SOURCE uses the acquisition time from the view; NOISE and TESTPULSE always use 0.5 s.
	mEqParams.acqTime = ((mViewParams.type == EqViewParams.SOURCE) ? mViewParams.acqTime : 0.5);
	mEqParams.maxMaskedPixels = mViewParams.maxMasked;  
 }

 private void setDeviceInitSettings() {
	 
	 // Works on a copy, so the static DEFAULT_DACS table stays unchanged for later runs.
	 short[] defaultDacs = Arrays.copyOf(DEFAULT_DACS, DEFAULT_DACS.length);

	// set initial Preamp, Ikrum, Shaper adjust DEFAULT_DACS
 	defaultDacs[8] = (short)mViewParams.preamp;
 	defaultDacs[9] = (short)mViewParams.ikrum;
 	defaultDacs[10] = (short)mViewParams.shaper;  	
 	// Index 18 takes rpz; the view values are narrowed to short without a range check.
 	defaultDacs[18] = (short)mViewParams.rpz;  	
 	// Writes all 25 values at once.
 	mFuncs.mpxCtrlSetDACs(mDevID, defaultDacs, defaultDacs.length, 0);

 	// switch off the find optimal DACs mode
 	HwInfoItemMgr hwInfoItemMgr = new HwInfoItemMgr(mFuncs, mDevID);
 	hwInfoItemMgr.setHwInfoItem(FIND_OPTIMAL_DACS_HWINFOITEM, "0");

 	// set not equalized = Reset Pixel Configuration
 	mFuncs.mpxCtrlResetPixelsCfg(mDevID, 0);
 }
	///////////EqualizationThread implementation//////////	
	private class EqualizationThread implements Runnable {
		public void run() {			

			// **************************************
			// DEVICE SPECIFIC PREPARATIONS 
			// **************************************
			NativeFunctions.createEqClass(mDevID);	
			// 0 counts as success; each later pass runs only while the previous one returned 0.
			int equalizationResult = 0;				

			// Clears the offset left by any earlier run before the new total is planned.
			mProgressVal = 0;			
			if (mViewParams.thresholdSelect == 0) { // Equalization of Threshold Low only
				mView.setThresholdState("Threshold Low");
				if(!mViewParams.recalibrate) {
					// THRESHOLD Low = THN Low 
					mEqParams.thresholdSelect = 0;
					mEqParams.initialScans          = true;
					mEqParams.optimizeTHRN = true;
					mEqParams.optimizeDacPixel = true;
					mEqParams.optimizeLoadedMask = false;
					mEqParams.optDacPixelEnabled = true;
					mEqParams.optDacPixel = 10;
					// The planned total is in percent units. With loopCount 6 it is 600 + 600 +
					// 100 = 1300.
					mProgressMaxVal = (100 + 500) + 100 * mEqParams.loopCount + 100;
				}
				// RECALIBRATE
				else { // NO INITIALSCANS - optimizeLoadedMask = true (optimize without saved mask if spacing changed)
					mEqParams.thresholdSelect = 0;
					mEqParams.optimizeTHRN = false;
					mEqParams.optimizeDacPixel = false;
					mEqParams.optimizeLoadedMask = true;
					mEqParams.optDacPixel = (mViewParams.operationMode == 0 ? 10 : 16);
					mEqParams.initialScans = false;
					// No initial scans, so with loopCount 6 the total is 600 + 100 = 700.
					mProgressMaxVal = 100*mEqParams.loopCount + 100;
				}

				NativeFunctions.setEqParams(mDevID, mEqParams); 			
				equalizationResult = NativeFunctions.startEqualization(mDevID);
			}
			else { // Equalization Low to Heigh
				// NOT RECALIBRATION
				if(!mViewParams.recalibrate) {

					// LOW
					mView.setThresholdState("Threshold Low");
					mEqParams.thresholdSelect = 0; // Low
					mEqParams.initialScans          = true;
					mEqParams.optimizeTHRN                  = true;
					mEqParams.optimizeDacPixel            = true;
					mEqParams.optimizeLoadedMask = false;					
					// The first low pass of a two-threshold run keeps DacPixel constant; the final
					// tuning pass enables the loop again.
					mEqParams.optDacPixelEnabled    = false;
					mEqParams.optDacPixel = 10;
					
					//high
					mProgressMaxVal = (100 + 500) + 100 * mEqParams.loopCount + 100; 					
					// These two lines add the high pass and the final low pass. With loopCount 6
					// the total is 1300 + 900 + 700 = 2900.
					mProgressMaxVal += 200 + 100 * mEqParams.loopCount + 100; 
					mProgressMaxVal += 100 * mEqParams.loopCount + 100; 

					NativeFunctions.setEqParams(mDevID, mEqParams); 									
					equalizationResult = NativeFunctions.startEqualization(mDevID);
					//update status
					if(equalizationResult == 0) {
						mView.setThresholdState("Threshold High");
						mEqParams.thresholdSelect = 1; 																			
						mEqParams.optimizeTHRN = false;
						mEqParams.optimizeDacPixel = false;
						mEqParams.optimizeLoadedMask = false;						
						// keep the original target value, it is restored after the high threshold pass
						int oldFixEqTargetVal = mEqParams.fixEqTargetVal;

						// Only noise in colour mode switches the high pass to test pulses with a
						// target of 60.
						if (mViewParams.type == EqViewParams.NOISE && mViewParams.operationMode == 1) { // NOISE + Colour
							// Colour Equalization HIGH - replace Noise Values - Set Colour Noise values
							mEqParams.fixEqTargetVal = 60;  
							mEqParams.useTP = true; 
							mEqParams.counter = 1; 
							// Set THL Level instead Source
							short[] dacs = new short[25]; // 25 - inner array size
							mFuncs.mpxCtrlGetDACs(mDevID, dacs, 25, 0);		
							// Puts THL 3.4 sigma above the low-pass mean. Example: mean 20.0 and
							// sigma 2.0 give 26.8, truncated to 26 by the cast.
							dacs[0] = (short)(mMeanThl+3.4*mSigmaThl);
							mFuncs.mpxCtrlSetDACs(mDevID, dacs, dacs.length, 0);

							mEqParams.tpCount = 100;  
							mEqParams.tpHeight1 = 4.; 
							mEqParams.tpHeight2 = 4.; 
							mEqParams.tpPeriod = 1e-5; 
						}						
						NativeFunctions.setEqParams(mDevID, mEqParams); 
						equalizationResult = NativeFunctions.startEqualization(mDevID);
						// Before the tuning low pass this leaves counter at 0, useTP false and the
						// target restored, whichever branch ran.
						mEqParams.counter = 0;
						mEqParams.useTP = false;
						mEqParams.fixEqTargetVal = oldFixEqTargetVal;
					}

					if(equalizationResult == 0) {
						//update status
						mView.setThresholdState("Tuning Threshold Low");
						//Set RE-EQUALIZATION on the NEW Threshold
						mEqParams.optDacPixelEnabled = true;
						mEqParams.initialScans = false;						 
						mEqParams.thresholdSelect = 0; // LOW
						mEqParams.optimizeTHRN = false;
						mEqParams.optimizeDacPixel = false;
						mEqParams.optimizeLoadedMask = true;						
						// Pixel mode tunes with DacPixel 10, colour mode with 16.
						mEqParams.optDacPixel = (mViewParams.operationMode == 0 ? 10 : 16);

						NativeFunctions.setEqParams(mDevID, mEqParams);
						equalizationResult = NativeFunctions.startEqualization(mDevID);
					}
				}
				else	{ // RECALIBRATION NO initialScans							
					//update status
					mView.setThresholdState("Threshold Low");
					mEqParams.thresholdSelect = 0; // Low
					mEqParams.initialScans = false;
					mEqParams.optimizeTHRN = false;
					mEqParams.optimizeDacPixel = false;
					mEqParams.optimizeLoadedMask = true;
					mEqParams.optDacPixelEnabled = true;

					// With loopCount 6 the total is 3 * 700 = 2100.
					mProgressMaxVal = 3*(100*mEqParams.loopCount + 100); // 3 loops - LOW HIGH LOW in total			

					NativeFunctions.setEqParams(mDevID, mEqParams); 
					equalizationResult = NativeFunctions.startEqualization(mDevID);

					if(equalizationResult == 0) {
						mView.setThresholdState("Threshold High");
						// Every flag besides thresholdSelect carries over unchanged from the low
						// pass.
						mEqParams.thresholdSelect = 1; // Heigh;
						NativeFunctions.setEqParams(mDevID, mEqParams); 
						equalizationResult = NativeFunctions.startEqualization(mDevID);
					}
					if(equalizationResult == 0) {
						mView.setThresholdState("Tuning Threshold Low");
						mEqParams.thresholdSelect = 0; // Low
						NativeFunctions.setEqParams(mDevID, mEqParams); 
						equalizationResult = NativeFunctions.startEqualization(mDevID);
					}

				} // END RECALIBRATION NO initialScans
			}
			
			//fill stats
			short[] dacs = new short[25]; // 25 - inner array size
			// The DACs are read back after the last pass that ran, whether or not it succeeded.
			mFuncs.mpxCtrlGetDACs(mDevID, dacs, 25, 0);		
			int thl = (int)dacs[13];
			int pixel = (int)dacs[14];

			mView.setThnDacPixel(thl, pixel);
			
			// A successful run that ends with the pixel DAC at 255 is reported as equalized but
			// not optimal.
			if(pixel == 255 && (equalizationResult == 0)) { 
				mView.setOperationText("Equalized. (Equalization is not optimal).");
			}
			// The bar is set to 100 even when a pass failed or was aborted.
			mView.setCompletedVal(100.0);

			// The native state created at the start of run is released before the GUI and timer
			// are reset.
			NativeFunctions.freeEqClass(mDevID);	
			mView.setThresholdState("-");
			onEqualizationFinished(equalizationResult);
		}
	};
}
