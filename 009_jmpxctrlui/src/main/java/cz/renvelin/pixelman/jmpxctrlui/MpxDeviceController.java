/*
 * Controls one detector device from a Swing view. It keeps acquisition parameters, settings and
 * panel flags in fields, stores them in the plugin settings store, and turns view button and menu
 * events into calls on the pixelman function interface. Starting an acquisition can save settings
 * and ask before overwriting output files. It then hands the parameters to an AcqControl, whose
 * observer re-enables the UI and fires the finished event; meanwhile an AcqProgressTimer copies
 * progress into the view. A nested dock view embeds a device-specific panel inside the control
 * view.
 */
package cz.renvelin.pixelman.jmpxctrlui;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.jplugininterface.structs.Mpx3AcqParameters;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqParameters;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqSettings;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqStatus;
import cz.renvelin.pixelman.jmpxctrlui.data.DevAcqSettings;
import cz.renvelin.pixelman.jmpxctrlui.dialogs.AcqSettingsDlg;
import cz.renvelin.pixelman.jmpxctrlui.dialogs.DeviceSettingsController;
import cz.renvelin.pixelman.jmpxctrlui.dialogs.Mpx3AcqSettingsDlg;
import cz.renvelin.pixelman.shared.PixelmanMenuHandler;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.dialogs.TestPulseSettingsDlg;
import cz.renvelin.pixelman.shared.dialogs.TestPulsesSettings;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.multidevmgr.DevControllerWithView;
import cz.renvelin.pixelman.shared.multidevmgr.DevViewInterface;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

/**
 * Device controller whose view is an MpxDeviceView; the base class supplies mFuncs, mDevID, mView,
 * mSettings and the docking helpers used throughout.
 */
public class MpxDeviceController extends DevControllerWithView<MpxDeviceView>{
	
	public static final String PLUGIN_NAME="jmpxctrlui";
	public static final String PLUGIN_NAME_LONG="Device Control";
	private static final String STG_SECTION_ACQPARAMS="AcquisitionParameters";
	private static final String STG_SECTION_ACQSETTINGS="AcquisitionSettings";
	private static final String STG_SECTION_ACQ_DEVSETTINGS="AcquisitionDeviceSettings";
	private static final String STG_SECTION_TESTPULSES="TestPulsesSettings";
	private static final String STG_REFRESH_DACS="RefreshDACs";
	private static final String STG_REFRESH_PIXCFG="RefreshPixCfg";
	private static final String STG_REFRESH_DACS_FRAMES="RefreshDACsFrames";
	private static final String STG_REFRESH_PIXCFG_FRAMES="RefreshPixCfgFrames";
	private static final String STG_LOADDACS_PIXCFG="LoadDACsPixCfg";
	private static final String STG_LOG_PANEL_VISIBLE="LogPanelVisible";
	private static final String STG_FILTER_PANEL_VISIBLE="FilterPanelVisible";
	private static final String STG_COMMENT_PANEL_VISIBLE="CommentPanelVisible";
	private static final String STG_SAVE_STG_BEFORE_ACQ="SaveSettingsBeforeAcq";
	public static final String STG_DEVSPECIFIC_VISIBLE="DevSpecificVisible";
	
	/**
	 * View name to display in window menu.
	 */
	public static final String VIEW_NAME="Java Device Control Panel";
	
	
	/**
	 * Acquisition parameters mirrored from the view; several methods refresh it from
	 * mView.getAcqParameters() before use, so view edits replace values set through the API
	 * setters.
	 */
	private AcqParameters mAcqViewParams=new AcqParameters();
	/**
	 * Latest progress snapshot; the progress timer overwrites it while an acquisition runs, and
	 * getAcqProgress exposes it only while mAcqControl is non-null.
	 */
	private AcqStatus mAcqStatus=new AcqStatus();
	private AcqSettings mAcqSettings=new AcqSettings();
	private DevAcqSettings mDevAcqSettings=new DevAcqSettings();
	private TestPulsesSettings mTpSettings=new TestPulsesSettings();
	private Mpx3AcqParameters mMpx3AcqParams=new Mpx3AcqParameters();
	/**
	 * Non-null exactly while an acquisition started here is in progress; AcqControlObserver sets
	 * it back to null when the acquisition ends, and several methods use it as the busy flag.
	 */
	private AcqControl mAcqControl=null;
	private AcqProgressTimer mAcqProgressTimer=null;
	private boolean mRefreshDACs=true;
	private boolean mRefreshPixelCfg=false;
	/**
	 * Frame counts passed with the refresh flags to AcqControl, and persisted next to them.
	 */
	private int mRefreshDACsFrames=0;
	private int mRefreshPixelCfgFrames=0;
	private boolean mSuppressMask=false;
	/**
	 * Accumulated device info messages, one per line, shown in the log panel until the clear-log
	 * observer empties it.
	 */
	private String mMessageLog="";
	private boolean mLoadSaveDacsPixCfg=true;
	private boolean mSaveSettingsBeforeAcq=true;
	/**
	 * Created lazily by onDeviceSettingsDialog, or replaced on reconnect when a view exists.
	 */
	private DeviceSettingsController mDeviceSetttingsController=null;
	private DockViewInterface mPreviewDockView;
	/** True if Filter panel is visible */
	private boolean mFilterPanelVisible=false;
	/** True if Log panel is visible */
	private boolean mLogPanelVisible=false;
	/** True if Comment panel is visible */
	private boolean mCommentPanelVisible=false;
	/** True if view is visible */
	private boolean mViewVisible=false;
	/** Current frame comment */
	private String mFrameComment="";
	private boolean mDevSpecificVisible=true;
	private Observable<Object> mCloseViewObservable=new Observable<>();
	private DevSpecificPanelDockView mDevSpecificDockView=new DevSpecificPanelDockView();
	/**
	 * Callback event IDs set by setEventsIDs; -1 means no event is registered, and each firing
	 * site checks for it.
	 */
	private long mDevStgChangedEventID=-1;
	private long mAcqStartedEventID=-1;
	private long mAcqFinishedEventID=-1;
	
	/**
	 * Auto-start is on by default and the control view docks into the preview dock view ID;
	 * loadSettings may later override auto-start through the base class.
	 */
	public MpxDeviceController() {
		super();
		mAutoStart=true;
		mDockViewID="previewctrluidock";
	}
	
	@Override
	public void init(PixelmanFuncsInterface pixelmanFuncs, int devID, DevInfo deviceInfo) {
		super.init(pixelmanFuncs, devID, deviceInfo);
		// Rebuilds the Tools and Utilities menus whenever the manager reports a menu change; the
		// userData argument is 0.
		mFuncs.registerCallback("mpxmgr","MenuChanged",new CallbackFuncInterface() {
			@Override
			public void callbackFunction(long callbackParam, long userData) {
				recreateToolsMenu();
			}
		}, 0);
		// Medipix3 device
		if(deviceInfo.mpxType==4) {
			// Fills mMpx3AcqParams from the device so the Medipix3 dialog starts from current
			// hardware values.
			mFuncs.getMpx3AcqPars(mDevID, mMpx3AcqParams);
		}
		// Pushes every stored flag and parameter into the view; this call needs mView to be
		// non-null here.
		setViewParameters();
	}

	
/**
 * Sets dock view for preview.
 * The preview is added to the dock and is later shown or hidden according to preview
 * visibility flag.
 * 
 * @param previewDockView
 */	
	public void setPreview(DockViewInterface previewDockView) {
		// Stored before docking so hasPreview and the preview menu observer can reach it.
		mPreviewDockView=previewDockView;
		addDockView(previewDockView);
	}
	
/** 
 * Returns true if preview is set.
 * @return  true if preview is set
 */
	public boolean hasPreview() {
		return (mPreviewDockView!=null);
	}
	
/**
 * Returns the comment for the current frame.
 * @return frame comment
 */
	public String getFrameComment() {
		return mFrameComment;
	}
	
	public boolean isViewVisible() {
		return mViewVisible;
	}

	
/**
 * Add observer to be notified the view was closed.
 * @param o observer to be added
 */
	public void registerCloseViewObserver(Observer<Object> o) {
		mCloseViewObservable.addObserver(o);
	}

	@Override
	public void reconnect() {
		super.reconnect();
		// setViewParameters dereferences the view, so it runs only when one exists.
		if(mView!=null) {
			setViewParameters();
		}
		// A new settings controller replaces the old one on every reconnect; without a view it is
		// cleared and created when the dialog is first needed.
		mDeviceSetttingsController=(mView!=null)?new DeviceSettingsController(mFuncs,mDevID,mView.getParentFrame()):null;
	}


	@Override
	public void exit() {
		// Stops a running acquisition before the base class shuts the controller down.
		if(mAcqControl!=null) {
			mAcqControl.abortAcq();
		}
		super.exit();
	}
	
	@Override
	public void start() {
		super.start(); 
		recreateToolsMenu();
		// The filter chain list is reloaded here because chains may have been added since the view
		// was created.
		mView.fillFilterChain(getFilterChainsNames());
		mView.setAcqParameters(mAcqViewParams);
	}

	@Override
	protected MpxDeviceView createView() {
		// Observers are registered right after construction and before the panel flags are
		// applied, so every handler is wired before the view can raise events.
		mView=new MpxDeviceView(0);
		registerPanelObservers();
		registerFileMenuObservers();
		registerAcqViewMenuObservers();
		registerDebugMenuObservers();
		registerOptionsMenuObservers();
		mView.setShowFilterPanel(mFilterPanelVisible);
		mView.setShowLogPanel(mLogPanelVisible);
		mView.setShowCommentPanel(mCommentPanelVisible);
		return mView;
	}
	
	/**
	 * Copies the controller state into the view; it also reads the suppress-masked flag from the
	 * device, so the view shows the hardware value rather than a stored one. Controls are enabled
	 * only when no acquisition is running.
	 */
	private void setViewParameters() {
		mSuppressMask=getSupressedMasked();
		mView.fillFilterChain(getFilterChainsNames());
		mView.setAcqParameters(mAcqViewParams);
		mView.setLogMessages("");
		mView.setAcqProgress(mAcqStatus);
		mView.setSuppressedMask(mSuppressMask);
		mView.setRefreshDacs(mRefreshDACs,mRefreshDACsFrames);
		mView.setLoadSaveDacsPixCfg(mLoadSaveDacsPixCfg);
		mView.setSaveSettingsBeforeAcq(mSaveSettingsBeforeAcq);
		mView.setRefreshPixCfg(mRefreshPixelCfg, mRefreshPixelCfgFrames);
		mView.setMpxType(mDeviceInfo.mpxType);
		mView.setAutoStart(mAutoStart);
		mView.setUiEnableState(mAcqControl==null);
		mView.setShowFilterPanel(mFilterPanelVisible);
		mView.setShowLogPanel(mLogPanelVisible);
		mView.setShowCommentPanel(mCommentPanelVisible);
		mView.setDevSpecificPanelVisible(mDevSpecificVisible);
	}

	@Override
	public void saveSettings() {
		// Values edited in the view are copied into fields first, so the settings written below
		// match what the user sees; the view must therefore exist.
		mAutoStart=mView.getAutoStart();
		mDevSpecificVisible=mView.getDevSpecificVisible();
		mAcqViewParams=mView.getAcqParameters();
		mAcqViewParams.saveToSettings(mSettings, STG_SECTION_ACQPARAMS);
		mAcqSettings.saveToSettings(mSettings, STG_SECTION_ACQSETTINGS);
		mDevAcqSettings.saveToSettings(mSettings, STG_SECTION_ACQ_DEVSETTINGS);
		// Top-level keys use a null section, while the parameter objects write into their own
		// named sections.
		mSettings.putBooleanValue(null, STG_REFRESH_DACS, mRefreshDACs);
		mSettings.putBooleanValue(null, STG_REFRESH_PIXCFG, mRefreshPixelCfg);
		mSettings.putIntegerValue(null, STG_REFRESH_DACS_FRAMES, mRefreshDACsFrames);
		mSettings.putIntegerValue(null, STG_REFRESH_PIXCFG_FRAMES, mRefreshPixelCfgFrames);
		mSettings.putBooleanValue(null, STG_LOADDACS_PIXCFG, mLoadSaveDacsPixCfg);
		mSettings.putBooleanValue(null, STG_SAVE_STG_BEFORE_ACQ, mSaveSettingsBeforeAcq);
		mSettings.putBooleanValue(null, STG_FILTER_PANEL_VISIBLE, mFilterPanelVisible);
		mSettings.putBooleanValue(null, STG_LOG_PANEL_VISIBLE, mLogPanelVisible);
		mSettings.putBooleanValue(null, STG_COMMENT_PANEL_VISIBLE, mCommentPanelVisible);
		mSettings.putBooleanValue(null, STG_DEVSPECIFIC_VISIBLE, mDevSpecificVisible);
		mTpSettings.saveSettings(mSettings, STG_SECTION_TESTPULSES);
		// The base class saves last, after all plugin keys are in mSettings.
		super.saveSettings();
	}	

	@Override
	public void loadSettings() {
		// Base settings load first; each getter below receives the field's current value as its
		// default, so a missing key leaves the field unchanged.
		super.loadSettings();
		mAcqViewParams.loadFromSettings(mSettings, STG_SECTION_ACQPARAMS, mFuncs);
		mAcqSettings.loadFromSettings(mSettings, STG_SECTION_ACQSETTINGS);
		mDevAcqSettings.loadFromSettings(mSettings, STG_SECTION_ACQ_DEVSETTINGS);
		mRefreshDACs=mSettings.getBooleanValue(null, STG_REFRESH_DACS, mRefreshDACs);
		mRefreshPixelCfg=mSettings.getBooleanValue(null, STG_REFRESH_PIXCFG, mRefreshPixelCfg);
		mRefreshDACsFrames=mSettings.getIntegerValue(null, STG_REFRESH_DACS_FRAMES, mRefreshDACsFrames);
		mRefreshPixelCfgFrames=mSettings.getIntegerValue(null, STG_REFRESH_PIXCFG_FRAMES, mRefreshPixelCfgFrames);
		mLoadSaveDacsPixCfg=mSettings.getBooleanValue(null, STG_LOADDACS_PIXCFG, mLoadSaveDacsPixCfg);
		mSaveSettingsBeforeAcq=mSettings.getBooleanValue(null, STG_SAVE_STG_BEFORE_ACQ, mSaveSettingsBeforeAcq);
		mLogPanelVisible=mSettings.getBooleanValue(null, STG_LOG_PANEL_VISIBLE, mLogPanelVisible);
		mFilterPanelVisible=mSettings.getBooleanValue(null, STG_FILTER_PANEL_VISIBLE, mFilterPanelVisible);
		mCommentPanelVisible=mSettings.getBooleanValue(null, STG_COMMENT_PANEL_VISIBLE, mCommentPanelVisible);
		mDevSpecificVisible=mSettings.getBooleanValue(null, STG_DEVSPECIFIC_VISIBLE, mDevSpecificVisible);
		mTpSettings.loadSettings(mSettings, STG_SECTION_TESTPULSES);
	}
	

	/**
	 * Returns DockViewInterface for this view to enable docking to other views.
	 * @return dock view
	 */
	public DockViewInterface getDevSpecificDockView() {
		return mDevSpecificDockView;
	}

	/**
	 * Device callbacks are forwarded only while this controller owns an acquisition; otherwise
	 * they are ignored.
	 */
	public void onAcqStarted() {
		if(mAcqControl!=null){
			mAcqControl.notifyAcqStart();
			// Disables the UI again in case the start was reported after the controls were
			// enabled.
			mView.setUiEnableState(false);
		}
		
	}

	public void onAcqCompleted() {
		if(mAcqControl!=null){
			mAcqControl.notifyAcqCompl();
		}
		
	}
	
	public void onAcqSerCompleted() {
		if(mAcqControl!=null){
			mAcqControl.notifyAcqSerCompl();
		}
	}
	
	public void onAcqPreread() {
		if(mAcqControl!=null){
			mAcqControl.notifyAcqPreread();
		}
	}

	public void onErrorInfoMessage() {
		// Single-element arrays serve as output parameters for the native call.
		int msgType[]=new int[1];
		String msg[]=new String[]{""};
		mFuncs.mpxCtrlGetInfoMsg(mDevID, msgType, msg);
		// Empty messages are skipped so the log gains no blank lines.
		if(!msg[0].equals("")){
			mMessageLog+=msg[0]+"\n";
			mView.setLogMessages(mMessageLog);
		}
		
	}
	
	private void startAcquisition() {
		// With the flag set, the controller settings, the settings file and the device's pixel and
		// chip configurations are saved before anything else, even if the overwrite check later
		// cancels the start.
		if(mSaveSettingsBeforeAcq){
			saveSettings();
			mSettings.saveToFile();
			mFuncs.mpxCtrlSavePixelsCfg(mDevID, null, false);
			mFuncs.mpxCtrlSaveMpxCfg(mDevID, null);
		}
		if(mAcqViewParams.fileOutputEnabled) {

			// The overwrite check runs only when bit 0x8000 of the output type is clear; a "No"
			// answer returns before any AcqControl exists, so the UI stays enabled.
			if((mAcqViewParams.fileOutputType&0x8000)==0 && !canOverwriteFiles(mAcqViewParams.fileOutput,mAcqViewParams.acqCount)) {
				return;
			}
		}
		// The filter chain name now shown in the view is resolved to an ID before the check.
		mAcqViewParams=mView.getAcqParameters();
		mAcqViewParams.filterChainID=getFilterChainIDByName(mAcqViewParams.filterChain);
		// An ID of 0 means no chain matched the selected name, so no filter output is written and
		// that overwrite check is skipped.
		if(mAcqViewParams.filterChainID!=0) {
			if((mAcqViewParams.filterOutputType&0x8000)==0 && !canOverwriteFiles(mAcqViewParams.filterOutput,mAcqViewParams.acqCount)) {
				return;
			}
		}
		// The parameters are read from the view once more so the AcqControl gets the current
		// values with a resolved filter chain ID.
		mAcqControl=new AcqControl(mFuncs,mDevID,mSettings);
		mAcqViewParams=mView.getAcqParameters();
		mAcqViewParams.filterChainID=getFilterChainIDByName(mAcqViewParams.filterChain);
		mAcqControl.setAcqParameters(mAcqViewParams);
		mAcqControl.setAcqSettings(mAcqSettings);
		mAcqControl.setTpSettings(mTpSettings);
		mAcqControl.setAcqObserver(new AcqControlObserver());
		mAcqControl.setRefreshDACs(mRefreshDACs, mRefreshDACsFrames);
		mAcqControl.setRefreshPixelsCfg(mRefreshPixelCfg, mRefreshPixelCfgFrames);
		// The timer is created before start so progress polling is already running when the first
		// frames arrive; it stops itself while mAcqControl is null.
		mAcqProgressTimer=new AcqProgressTimer();
		mView.setAcqParameters(mAcqViewParams);
		// Controls are disabled before the acquisition starts so the user cannot start a second
		// one; AcqControlObserver enables them again.
		mView.setUiEnableState(false);
		mAcqControl.start();
		if(mAcqStartedEventID!=-1) {
			mFuncs.setCBEvent(mAcqStartedEventID, mDevID);
		}
	}

	private List<String> getFilterChainsNames() {
		List<String> filterChains=new ArrayList<String>();
		// Names are taken in the order the interface lists the chains, and that order fills the
		// view's combo box.
		List<ExtFilterChainInfo> filterChainInfos=mFuncs.getFilterChainsList();
		for (ExtFilterChainInfo info : filterChainInfos) {
			filterChains.add(info.filterChainName);
		}
		return filterChains;
	}


	/**
	 * Linear search that returns the ID of the first chain whose name matches exactly; a null or
	 * unknown name gives 0.
	 */
	private long getFilterChainIDByName(String filterChainName){
		List<ExtFilterChainInfo> filterChains=mFuncs.getFilterChainsList();
		for(ExtFilterChainInfo info: filterChains){
			if(info.filterChainName.equals(filterChainName)){
				return info.filterChainID;
			}
		}
		return 0;
	}

	private boolean getSupressedMasked(){
		boolean suppress[]=new boolean[1];
		mFuncs.mpxCtrlGetSuppressMasked(mDevID, suppress);
		return suppress[0];
	}
	
	/**
	 * Reads polarity, hardware timer state and acquisition mode from the device into
	 * mDevAcqSettings so the settings dialog opens with live values.
	 */
	private void getDevAcqSettings(){
		boolean polarity[]=new boolean[1];
		int state[]=new int[1];
		int mode[]=new int[1];
		mFuncs.mpxCtrlGetPolarity(mDevID,polarity);
		mFuncs.mpxCtrlGetHwTimer(mDevID, state);
		mFuncs.mpxCtrlGetAcqMode(mDevID, mode);
		mDevAcqSettings.mode=mode[0];
		mDevAcqSettings.timer=state[0];
		// Polarity is stored inverted as an int: true becomes 0 and false becomes 1.
		mDevAcqSettings.polarity=polarity[0]?0:1;
	}
	
	/**
	 * Returns true when no file in the output set exists, or when the user confirms overwriting.
	 * Existing files are ignored when single-file output is set.
	 */
	private boolean canOverwriteFiles(String baseFileName, int acqCount) {
		// A single acquisition checks only the base name itself, with no index appended.
		if(acqCount==1) {
			if(new File(baseFileName).exists() && !mAcqViewParams.singleFile) {
				String message="File "+baseFileName+" already exists. Do you want to continue and overwrite it ?";
				return JOptionPane.showConfirmDialog(null, message,"Overwrite files",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION;
			} else {
				return true;
			}
		}
		//else
		int digits=SharedFuncs.getDigitsCount(acqCount-1);
		// At most 10000 indexed names are probed; for acqCount 50000 only indices 0 to 9999 are
		// checked.
		acqCount=Math.min(acqCount,10000);
		for (int i = 0; i < acqCount; i++) {
			// Builds the indexed file name for index i, padded to the computed digit count, with
			// empty extra strings and a 512-character limit.
			String fileName=SharedFuncs.getFileNameIdx(baseFileName,i,digits,"","",
					512);
			if(new File(fileName).exists() && !mAcqViewParams.singleFile) {
				String message=String.format("Some files with base file name %s already exist. Do you want to continue and overwrite them?", baseFileName, acqCount-1);
				// The first existing file triggers a single question for the whole set; the answer
				// is returned immediately.
				return JOptionPane.showConfirmDialog(null, message,"Overwrite files",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION;
			}
		}
		return true;	
	}
	
	private void recreateToolsMenu() {
		// Inserts the device's own menu into Tools, and the Utilities, Devices and Script menu
		// groups into the Utilities menu.
		PixelmanMenuHandler menHandler=new PixelmanMenuHandler(mFuncs);
		menHandler.insertDeviceMenu(mDevID, mView.getToolsMenu());
        menHandler.insertMenus(new String[] {"Utilities","Devices","Script"}, mView.getUtilitiesMenu());
	}
	
	// menu option observers ===================================================
	private void onDeviceSettingsDialog () {
		if(mDeviceSetttingsController==null){
			mDeviceSetttingsController=new DeviceSettingsController(mFuncs,mDevID,mView.getParentFrame());
		}
		// Device values are read again before every showing, so settings changed elsewhere are not
		// lost when the dialog is confirmed.
		getDevAcqSettings();
		mDeviceSetttingsController.setDevAcqSettings(mDevAcqSettings);
		DeviceSettingsController shown=mDeviceSetttingsController; // a reconnect from the dialog replaces the field
		if(shown.showDialog()){
			// Results are taken only when the dialog is confirmed; the custom name also updates
			// the view title and fires the settings-changed event.
			mDevAcqSettings=shown.getDevAcqSettings();
			mCustomName=shown.getCustomName();
			setViewTitle();
			if(mDevStgChangedEventID!=-1) {
				mFuncs.setCBEvent(mDevStgChangedEventID, mDevID);
			}
		}
	}
	
	private void onAcqSettingsDialog() {
		// The dialog edits mAcqSettings in place; no result is read back here.
		AcqSettingsDlg dialog=new AcqSettingsDlg(mView.getParentFrame());
		dialog.showDialog(mAcqSettings);
	}
	
	private void onMpx3SpecAcqDialog() {
		// Reads the parameters from the device, lets the dialog edit them, and writes them back
		// even if the dialog was cancelled.
		mFuncs.getMpx3AcqPars(mDevID, mMpx3AcqParams);
		Mpx3AcqSettingsDlg dialog=new Mpx3AcqSettingsDlg(mView.getParentFrame());
		dialog.showDialog(mMpx3AcqParams);
		mFuncs.setMpx3AcqPars(mDevID, mMpx3AcqParams);
	}
	
	private void onTestPulseDialog() {
		// The device info is passed in, and the dialog edits mTpSettings in place.
		TestPulseSettingsDlg dialog=new TestPulseSettingsDlg(mView.getParentFrame(),mDeviceInfo);
		dialog.showDialog(mTpSettings);
	}
	
	
	/**
	 * Visibility depends on where the view lives: when docked, the owning dock view answers; when
	 * not docked, or no dock view is found, the frame's own visibility is used.
	 */
	private boolean isCtrlUIVisible() {
		if(mView==null) {
			return false;
		}
		//else
		if(mView.isDocked()) {
			DockViewInterface dockView=getDevViewDockInterface(mView, mView.getDockViewID());
			if(dockView!=null) {
				return dockView.isDevViewVisible(mView);
			}
		}
		//else
		return mView.isFrameVisible();
	}
	
	private void showCtrlUiView() {
		showView(true);
	}
	
/**
 * Sets events that are fired on device settings changed, acquisition started and acquisition finished.
 * 
 * @param devStgChangedEventID  device settings changed
 * @param acqStartedEventID     acquisition started
 * @param acqFinishedEventID    acquisition completed
 */
	public void setEventsIDs(long devStgChangedEventID, long acqStartedEventID, long acqFinishedEventID) {
		// All three IDs are stored as given; -1 leaves the matching event unfired.
		mDevStgChangedEventID=devStgChangedEventID;
		mAcqStartedEventID=acqStartedEventID;
		mAcqFinishedEventID=acqFinishedEventID;
	}
	//inner classes ===========================================================
	class AcqControlObserver implements Observer<int[]>{

		@Override
		public void update(Observable<int[]> o, int[] arg) {
			// acquisition ended
			if(arg[0]==2){
				if(mAcqProgressTimer!=null){
					// stopTimer runs one final process() before cancelling, which still sees
					// mAcqControl, so it must come before the field is cleared.
					mAcqProgressTimer.stopTimer();
				}
				// Clearing the field marks the controller idle, so startAcquisitionAPI can start
				// again and getAcqProgress returns null.
				mAcqControl=null;
				mView.setUiEnableState(true);
				if(mAcqFinishedEventID!=-1) {
					mFuncs.setCBEvent(mAcqFinishedEventID, mDevID);
				}
			}
		}
		
	}
	
	
	private void registerPanelObservers() {
		mView.registerStartObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> o, Object arg) {
				startAcquisition();
			}
		});
		
		mView.registerAbortObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> o, Object arg) {
				if(mAcqControl!=null){
					// Aborts with false, the same as abortAcquisition; exit uses the no-argument
					// overload instead.
					mAcqControl.abortAcq(false);
				}
			}
		});
		
		mView.registerClearLogObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> o, Object arg) {
				mMessageLog="";
				mView.setLogMessages(mMessageLog);
			}
		});
		
		mView.registerAcqParamsObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> o, Object arg) {
				// Keeps mAcqViewParams in step with every view edit, so getAcqParams returns what
				// is shown.
				mAcqViewParams=mView.getAcqParameters();
			}
		});
		
		mView.registerCommentChangedObserver(new Observer<String>() {
			
			@Override
			public void update(Observable<String> o, String arg) {
				mFrameComment=arg;
			}
		});
		
		mView.registerFilterChainNeedRefreshObserver(new Observer<Object>() {
			
			@Override
			public void update(Observable<Object> o, Object arg) {
				// Reloads the chain names when the view asks, since chains may have been added
				// since the view was created.
				mView.fillFilterChain(getFilterChainsNames());
			}
		});
	}

	private void registerFileMenuObservers() {

		mView.registerMenuReconnectDevObserver(new Observer<Object>() {	
			@Override
			public void update(Observable<Object> observable, Object arg) {
				mFuncs.mpxCtrlReconnectMpx(mDevID);
			}
		});

		mView.registerMenuRestartDevObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> ob, Object arg) {
				mFuncs.mpxCtrlReviveMpxDevice(mDevID);
			}
		});

		mView.registerMenuLoadConfigObserver(new Observer<String>() {
			@Override
			public void update(Observable<String> ob, String arg) {
				// A null name means the file chooser was cancelled.
				if (arg != null) {
					mFuncs.mpxCtrlLoadMpxCfg(mDevID, arg);
					// A pixel configuration saved with the same name plus ".bpc" is loaded as well
					// when that file exists; the event fires after both loads.
					if (new File(arg + ".bpc").exists()) {
						mFuncs.mpxCtrlLoadPixelsCfg(mDevID, arg + ".bpc", false);
					}
					if(mDevStgChangedEventID!=-1) {
						mFuncs.setCBEvent(mDevStgChangedEventID, mDevID);
					}
				}
			}
		});

		mView.registerMenuSaveConfigObserver(new Observer<String>() {
			@Override
			public void update(Observable<String> ob, String arg) {
				if (arg != null) {
					mFuncs.mpxCtrlSaveMpxCfg(mDevID, arg);
					// Saving always writes both files, so the load observer can find the ".bpc"
					// companion.
					mFuncs.mpxCtrlSavePixelsCfg(mDevID, arg + ".bpc", false);
				}
			}	
		});

		mView.registerMenuSaveConfigDefObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> ob, Object arg) {
				mFuncs.mpxCtrlSaveMpxCfgAsDefault(mDevID);
			}
		});
		mView.registerMenuLoadBinPixCfgObserver(new Observer<String>() {	
			@Override
			public void update(Observable<String> ob, String arg) {
				if(arg!=null) {
					// The current load/save DACs flag is passed with binary pixel configuration
					// loads and saves.
					mFuncs.mpxCtrlLoadPixelsCfg(mDevID, arg, mLoadSaveDacsPixCfg);
				}
			}
		});
		mView.registerMenuSaveBinPixCfgObserver(new Observer<String>() {
			@Override
			public void update(Observable<String> ob, String arg) {
				if(arg!=null) {
					mFuncs.mpxCtrlSavePixelsCfg(mDevID, arg, mLoadSaveDacsPixCfg);
				}
			}	
		});
		
		mView.registerMenuLoadFramesObserver(new Observer<String>() {
			@Override
			public void update(Observable<String> ob, String arg) {
				if(arg!=null) {
					// The frame handle returned through the one-element array is discarded.
					mFuncs.loadFrame(new int[1], arg, 0);
				}	
			}
		});
		mView.registerMenuSaveFramesObserver(new Observer<Object[]>() {
			@Override
			public void update(Observable<Object[]> ob, Object arg[]) {
				if(arg!=null) {
					// arg[0] is the file name and arg[1] the Integer format flags; -1 is passed as
					// the fixed middle argument.
					mFuncs.mpxCtrlSaveFrame(mDevID, (String)arg[0], -1, (Integer)arg[1]);
				}	
			}
		});
		
		mView.registerMenuResetPixCfgObserver(new Observer<Integer>() {
			@Override
			public void update(Observable<Integer> ob, Integer index) {
				// index 0 resets the whole pixel configuration, others reset particular bits
				if(index==0){
					mFuncs.mpxCtrlResetPixelsCfg(mDevID,-1);
				} else {
					// Menu index 3, for example, resets bit group 2.
					SharedFuncsNative.resetPixCfgBits(index-1, mDevID);
				}
			}
		});
		
		mView.registerMenuSetModeObserver(new Observer<Integer>() {
			@Override
			public void update(Observable<Integer> ob, Integer index) {
				// Mode entries share resetPixCfgBits with the reset menu but start at offset 4, so
				// mode index 0 calls it with 4.
				SharedFuncsNative.resetPixCfgBits(index+4, mDevID);
				
			}
		});
		
		
		mView.registerMenuLoadAsciiObserver(new Observer<Object[]>() {
			@Override
			public void update(Observable<Object[]> ob, Object arg[]) {
				if(arg!=null) {
					String fileName=(String)arg[0];
					int index=(Integer)arg[1];
					// Only indices 0 to 5 are passed to the device; other values are silently
					// ignored.
					if(index>=0 && index<6) {
						mFuncs.mpxCtrlLoadPixelsCfgAscii(mDevID, fileName, index, mLoadSaveDacsPixCfg);
					}	
				}	
			}
		});
		mView.registerMenuSaveAsciiObserver(new Observer<Object[]>() {
			@Override
			public void update(Observable<Object[]> ob, Object arg[]) {
				if(arg!=null) {
					String fileName=(String)arg[0];
					int index=(Integer)arg[1];
					if(index>=0 && index<6) {
						mFuncs.mpxCtrlSavePixelsCfgAscii(mDevID, fileName, index, mLoadSaveDacsPixCfg);
					}
				}	
			}
		});
	}
	
	private void registerAcqViewMenuObservers() {
		mView.registerMenuTestPulsesObserver(new Observer<Object>() {
			@Override
			public void update(Observable o, Object arg) {
				onTestPulseDialog();
			}

		});
		mView.registerMenuShowFilterPanelObserver(new Observer<Boolean>() {
			@Override
			public void update(Observable o, Boolean arg) {
				// The field is updated even without a view, so the choice is applied by createView
				// and persisted by saveSettings.
				mFilterPanelVisible=arg;
				if(mView!=null) {
					mView.setShowFilterPanel(mFilterPanelVisible);
				}
			}
		});
		mView.registerMenuShowLogPanelObserver(new Observer<Boolean>() {
			@Override
			public void update(Observable o, Boolean arg) {
				mLogPanelVisible=arg;
				if(mView!=null) {
					mView.setShowLogPanel(mLogPanelVisible);
				}
			}
		});
		mView.registerMenuShowCommentPanelObserver(new Observer<Boolean>() {
			@Override
			public void update(Observable o, Boolean arg) {
				mCommentPanelVisible=arg;
				if(mView!=null) {
					mView.setShowCommentPanel(mCommentPanelVisible);
				}
			}
		});
	}
	
	private void registerDebugMenuObservers(){
		mView.registerMenuSwTriggerStartObsever(new Observer<Object>() {
			@Override
			public void update(Observable o, Object arg) {
				// The start menu item passes 1 to the trigger call and the stop item passes 2.
				mFuncs.mpxCtrlTrigger(mDevID,1);
			}
		});
		mView.registerMenuSwTriggerStopObserver(new Observer<Object>() {
			@Override
			public void update(Observable o, Object arg) {
				mFuncs.mpxCtrlTrigger(mDevID,2);
			}
		});
		mView.registerMenuAbortOperationObserver(new Observer<Object>() {
			@Override
			public void update(Observable o, Object arg) {
				// Calls the device-level abort directly, without going through AcqControl.
				mFuncs.mpxCtrlAbortOperation(mDevID);
			}
		});
	}
	
	private void registerOptionsMenuObservers() {
		mView.registerMenuDevSettingsObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> ob, Object arg) {
				onDeviceSettingsDialog();
			}	
		});
		mView.registerMenuAcqSettingsObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> ob, Object arg) {
				onAcqSettingsDialog();
			}	
		});
		mView.registerMenuSpecAcqSettingsObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> ob, Object arg) {
				onMpx3SpecAcqDialog();
			}	
		});
		
		mView.registerMenuRefreshDacsObserver(new Observer<Boolean>() {
			@Override
			public void update(Observable<Boolean> ob, Boolean arg) {
				mRefreshDACs=arg;
			}	
		});
		mView.registerMenuRefreshPixCfgObserver(new Observer<Boolean>() {
			@Override
			public void update(Observable<Boolean> ob, Boolean arg) {
				mRefreshPixelCfg=arg;
			}	
		});
		mView.registerMenuRefreshDacsFramesObserver(new Observer<Integer>() {
			@Override
			public void update(Observable<Integer> ob, Integer arg) {
				mRefreshDACsFrames=arg;
			}	
		});
		mView.registerMenuRefreshPixCfgFramesObserver(new Observer<Integer>() {
			@Override
			public void update(Observable<Integer> ob, Integer arg) {
				mRefreshPixelCfgFrames=arg;
				
			}	
		});
		
		mView.registerMenuLoadSaveDacsPixCfgObserver(new Observer<Boolean>() {
			@Override
			public void update(Observable<Boolean> ob, Boolean arg) {
				// Reads the state from the view instead of the notification argument.
				mLoadSaveDacsPixCfg=mView.getLoadSaveDacsPixCfg();
				
			}	
		});
		
		mView.registerMenuSaveSettingsBeforeAcq(new Observer<Boolean>() {
			
			@Override
			public void update(Observable<Boolean> ob, Boolean arg) {
				mSaveSettingsBeforeAcq=mView.getSaveSettingsBeforeAcq();
				
			}
		});
		
		mView.registerMenuSupressMaskedPixObserver(new Observer<Boolean>() {
			@Override
			public void update(Observable<Boolean> ob, Boolean arg) {
				mSuppressMask=mView.getSuppressedMask();
				// The new flag is written to the device at once, not deferred to the next
				// acquisition.
				mFuncs.mpxCtrlSetSuppressMasked(mDevID, mSuppressMask);
			}	
		});
		
		mView.registerMenuPreviewObserver(new Observer<Object>() {
			@Override
			public void update(Observable<Object> ob, Object arg) {
				if(mPreviewDockView!=null) {
					mPreviewDockView.showView(true);
				}
			}	
		});
		
		mView.registerDeviceSpecificHideObservable(new Observer<Boolean>() {

			@Override
			public void update(Observable<Boolean> observable, Boolean arg) {
				// The docked device-specific view is told first, then the visibility flag is
				// recorded so it is persisted and used by viewVisibleChanged.
				mDevSpecificDockView.notifyDevViewVisibleObservers(arg);
				mDevSpecificVisible=mView.getDevSpecificVisible();
			}
		});
	}
	
/**
 * Stops acquisition if there is one.
 */
	public void abortAcquisition() {
		if(mAcqControl!=null) {
			mAcqControl.abortAcq(false);
		}
	}
	
/**
 * Starts acquisition if no acquisition is in progress.
 * @return true if acquisition was started
 */
	public boolean startAcquisitionAPI() {
		// Refuses while an acquisition owned by this controller is running; true means only that
		// startAcquisition was called, which may still end early on an overwrite refusal.
		if(mAcqControl!=null) {
			return false;
		}
		//else 
		startAcquisition();
		return true;
	}


	/**
	 * Set acquisition parameters.
	 * @param acqType
	 * @param acqCount
	 * @param acqTime
	 */
	public void setAcqParams(int acqType, int acqCount, double acqTime) {
		// The values are written into the stored parameters and pushed to the view when one
		// exists; without a view they apply at the next acquisition start or view creation.
		mAcqViewParams.acqType=acqType;
		mAcqViewParams.acqCount=acqCount;
		mAcqViewParams.acqTime=acqTime;
		if(mView!=null){
			mView.setAcqParameters(mAcqViewParams);
		}
	}


	/**
	 * Set repeat acquisition parameters.
	 * @param repeatEnabled
	 * @param repeatCount
	 * @param repeatDelay
	 */
	public void setAcqRepeatParams(boolean repeatEnabled, int repeatCount, double repeatDelay) {
		mAcqViewParams.repeatCount=repeatCount;
		mAcqViewParams.repeatEnabled=repeatEnabled;
		mAcqViewParams.delay=repeatDelay;
		// delay, delayFrom and delayTo get the same value, so the API always sets a fixed repeat
		// delay, never a range.
		mAcqViewParams.delayFrom=repeatDelay;
		mAcqViewParams.delayTo=repeatDelay;
		if(mView!=null){
			mView.setAcqParameters(mAcqViewParams);
		}
	}


	/**
	 * Set raw output parameters.
	 * @param rawOutputEnabled
	 * @param outputType
	 * @param filePath
	 */
	public void setRawOutputParams(boolean rawOutputEnabled,
			int outputType,
			String filePath) {
		mAcqViewParams.fileOutputEnabled=rawOutputEnabled;
		mAcqViewParams.fileOutputType=outputType;
		mAcqViewParams.fileOutput=filePath;
		if(mView!=null) {
			mView.setAcqParameters(mAcqViewParams);
		}
	}


	/**
	 * Set filter output parameters.
	 * @param filterChainID
	 * @param outputType
	 * @param filePath
	 */
	public void setFiltOutputParams(int filterChainID, 
			int outputType,
			String filePath) {
		mAcqViewParams.filterChainID=filterChainID;
		ExtFilterChainInfo info=new ExtFilterChainInfo();
		// A return of 0 from getFilterChainInfo is treated as success and copies the name;
		// otherwise the name is cleared. getAcqParams later re-derives the ID from this name, so
		// an unknown ID 7 becomes 0 there.
		if(mFuncs.getFilterChainInfo(filterChainID,info) == 0){
			mAcqViewParams.filterChain=info.filterChainName;
		} else {
			mAcqViewParams.filterChain="";
		}
		mAcqViewParams.filterOutput=filePath;
		mAcqViewParams.filterOutputType=outputType;
		if(mView!=null) {
			mView.setAcqParameters(mAcqViewParams);
		}
	}


	/**
	 * Set image parameters.
	 * @param colorMap
	 * @param imageOutput
	 * @param frameRangeType
	 * @param integralRangeType
	 */
	public void setImgParams(int colorMap,
			int imageOutput,
			int frameRangeType,
			int integralRangeType) {
		// Image settings go only into mAcqSettings; the view is not updated because it does not
		// show them.
		mAcqSettings.colorMap=colorMap;
		mAcqSettings.imgOutputType=imageOutput;
		mAcqSettings.imgRangeFrame=frameRangeType;
		mAcqSettings.imgRangeIntegral=integralRangeType;
	}


	/**
	 * Set other output parameters.
	 * @param repeatType
	 * @param repeatDigits
	 * @param repeatStart
	 */
	public void setRepOutputParams(int repeatType,
			int repeatDigits,
			int repeatStart) {
		mAcqSettings.repOutput=repeatType;
		mAcqSettings.repDigits=repeatDigits;
		mAcqSettings.repStart=repeatStart;
	}

	/**
	 * Set image range parameters.
	 * @param rangeFrom
	 * @param rangeTo
	 * @param intRangeFrom
	 * @param intRangeTo
	 */
	public void setImgRanges(double rangeFrom,
			double rangeTo,
			double intRangeFrom,
			double intRangeTo) {
		// Casting to int truncates toward zero: 12.7 becomes 12 and -1.5 becomes -1.
		mAcqSettings.imgRangeFrameFrom=(int)rangeFrom;
		mAcqSettings.imgRangeFrameTo=(int)rangeTo;
		mAcqSettings.imgRangeIntFrom=(int)intRangeFrom;
		mAcqSettings.imgRangeIntTo=(int)intRangeTo;
	}

	/**
	 * Set include integral flag.
	 * @param integralOutput
	 */
	public void setIncIntegral(int integralOutput) {
		mAcqSettings.incIntegral=integralOutput;
	}

	/**
	 * Returns acquisition parameters.
	 * @return acquisition parameters
	 */
	public AcqParameters getAcqParams() {
		// The ID is recomputed from the chain name on each call, so a chain renamed or removed
		// since selection gives 0.
		mAcqViewParams.filterChainID=getFilterChainIDByName(mAcqViewParams.filterChain);
		return mAcqViewParams;
	}


	/**
	 * Returns acquisition settings.
	 * @return acquisition settings
	 */
	public AcqSettings getAcqSettings() {
		return mAcqSettings;
	}

	/**
	 * Returns actual acquisition status if acquisition is in progress and null otherwise.
	 * @return actual acquisition status or null
	 */
	public AcqStatus getAcqProgress() {
		// Returns the last snapshot only while an acquisition is running; after it ends, null is
		// returned even though mAcqStatus still holds the final values.
		return (mAcqControl!=null)?mAcqStatus:null;
	}


	/**
	 * Sets frame comment.
	 * @param  comment comment to write to output file with the frame
	 */
	public void setComment(String comment) {
		mFrameComment=comment;
		if(mView!=null) {
			// The view is updated so the comment panel shows text set through the API; view edits
			// reach mFrameComment through the comment observer.
			mView.setFrameComment(comment);
		}
	}

	/**
	 * Returns comment for the following acquisitions.
	 * @return  frame comment to be added to output file
	 */
	public String getComment(){
		return mFrameComment;
	}

	/**
	 * Returns single file flag.
	 * @return true if single file or separate files are set
	 */
	public boolean getSingleFile() {
		return mAcqViewParams.singleFile;
	}

	/**
	 * Sets single file flag.
	 * @param enabled if true the file output will be written in single file, if false intensities will be written to separate files for each frame
	 */
	public void setSingleFile(boolean enabled) {
		mAcqViewParams.singleFile=enabled;
		if(mView!=null) {
			mView.setAcqParameters(mAcqViewParams);
		}
	}

	
	protected List<DockViewInterface> getDockDevViewsList() {
		return null;
	}
	
	protected void onViewCloseAction() {
		// Notifies the observers added with registerCloseViewObserver, with no argument.
		mCloseViewObservable.notifyObservers();
		
	}

	@Override
	protected String getPluginShortName() {
		return PLUGIN_NAME;
	}

	@Override
	protected String getPluginLongName() {
		return PLUGIN_NAME_LONG;
	}

	@Override
	protected void showView(boolean focus) {
		super.showView(focus);		
	}

	@Override
	protected void viewVisibleChanged(boolean visible) {
		mViewVisible=visible;
		// The device-specific view follows the control view's visibility only when the
		// device-specific panel is enabled.
		if(mDevSpecificVisible && mDevSpecificDockView!=null) {
			mDevSpecificDockView.notifyDevViewVisibleObservers(visible);
		}
	}

	//inner classes ===========================================================

	class AcqProgressTimer extends Timer{
		
		private static final int REFRESH_PERIOD = 100;
		


		public AcqProgressTimer() {
			// The thread name carries the device ID so several devices' timers can be told apart.
			super("AcqProgressTimer"+mDevID);
			// First run is immediate and later runs follow every 100 ms at fixed delay until
			// cancel is called.
			schedule(new TimerTask() {
				@Override
				public void run() {
					process();
				}
			}, new Date(),REFRESH_PERIOD);
		}

		public void process() {
			// Ends quietly between the clearing of mAcqControl and cancellation, and if the view
			// or the progress is missing.
			if(mAcqControl==null){
				return;
			}
			mAcqStatus=mAcqControl.getProgress();
			if(mAcqStatus==null || mView==null){
				return;
			}
			mView.setAcqProgress(mAcqStatus);
		}
		
		public void stopTimer(){
			process(); // whole refresh period is cancelled so repaint covers last partial progress refresh period
			cancel();
		}
	}
	

	
	/**
	 * Dock view that places a device-specific view inside the control view's own panel instead of
	 * a separate window; it holds at most one docked view at a time.
	 */
	class DevSpecificPanelDockView implements DockViewInterface{
		
		boolean ignoreShowView=false; 
		
		public static final String DOCK_VIEW_ID="ctrluidevspecdock";
		/**
		 * Currently docked device specific view.
		 */
		private DevViewInterface mDevView;
		
		@Override
		public void addDevView(DevViewInterface view, String viewTitle) {
			// The panel is placed first; the docked view is told it is visible only when the
			// control UI is visible and the device-specific panel is enabled, and its menu bar is
			// shown in the control view.
			mView.setDevSpecificPanel(view);
			view.notifyVisibleObservers(isCtrlUIVisible() && mDevSpecificVisible);
			mView.setDevSpecificPanelMenuBar(view.getViewMenuBar());
			
			mDevView=view;
		}

		
		@Override
		public void removeDevView(DevViewInterface view) {
			// Clears the menu bar before the panel and forgets the view, so later visibility
			// notifications are not sent.
			mView.setDevSpecificPanelMenuBar(null);
			mView.setDevSpecificPanel(null);
			mDevView=null;
		}


		@Override
		public void setViewMenuBar(JMenuBar menuBar) {
			// dock view does not provide own menu bar
		}
		
		/**
		 * Does nothing when no device-specific view is docked.
		 */
		public void notifyDevViewVisibleObservers(boolean state) {
			if(mDevView!=null) {
				mDevView.notifyVisibleObservers(state);
			}
		}
		
		public void notifyDevViewCloseObservers() {
			if(mDevView!=null) {
				mDevView.notifyCloseObservers();
			}
		}

		@Override
		public void registerSelectedViewChangedObserver(Observer o) {
		}
		
		@Override
		public void registerUndockObserver(DevViewInterface devView, Observer<String> o) {
			// Undock requests from the embedded panel are routed through the control view; the
			// devView argument is not used.
			if(mView!=null) {
				mView.registerUndockObserver(o);
			}
		}

			
		@Override
		public String getDockViewID() {
			return DOCK_VIEW_ID;
		}

		@Override
		public String getDockViewName() {
			return VIEW_NAME;
		}

		@Override
		public Rectangle getViewBounds() {
			return null;	
		}

		@Override
		public void setViewBounds(Rectangle bounds) {
		}

		@Override
		public void focusView(DevViewInterface view) {
		}

		@Override
		public boolean isViewVisible() {
			return isCtrlUIVisible();

		}
		
		@Override
		public boolean isDevViewVisible(DevViewInterface devView) {
			// Every docked view shares the control UI's visibility, so the argument is not
			// checked.
			return isViewVisible();
		}

		@Override
		public void packView() {
		}

		@Override
		public void setViewTitle(String title) {
		}
		
		@Override
		public void showView(boolean force) {
			// Showing happens only when forced; the request is posted to the Swing thread and this
			// call returns without waiting.
			if(force) {
				SharedFuncs.runInSwingThreadWithoutWait(new Runnable() {
					@Override
					public void run() {
						showCtrlUiView();
					}
				});
			}
		}
		
	}
	
}
