/*
 * Drives a preview window for detector frames. It loads a frame from the device, a file or a frame
 * ID into an MpxFrame, works out the display range and histogram, and pushes the rendered picture
 * and its statistics to a PreviewView. User actions reach handlers through observers added in
 * registerObservers; each handler updates a field and then redraws. loadSettings fills the fields,
 * and both init paths push them to the view with setViewParameters before registering the
 * observers. A finished acquisition sets mRequestUpdate, which showLatesFrame consumes at once in
 * synchronous mode or from UpdateTimer otherwise. Two nested dock views embed other device panels
 * inside the preview window.
 */
package cz.renvelin.pixelman.jpreview;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.ByteBufferRef;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.multidevmgr.DevControllerWithView;
import cz.renvelin.pixelman.shared.multidevmgr.DevViewInterface;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;
import cz.renvelin.pixelman.shared.preview.JMpxPicture;
import cz.renvelin.pixelman.shared.preview.JMpxPictureObserverInterface;
import cz.renvelin.pixelman.shared.preview.MpxFrame;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PreviewController extends DevControllerWithView<PreviewView> {
	public static final String STG_SECTION_PREVIEW = "Preview";
	
	public static final String PLUGIN_NAME = "jpreview";
	public static final String VIEW_NAME = "Java Preview Window";
    /**
     * Auto range modes used by setAutoRange: full min to max, or the 1%/99% and 5%/95% fractiles
     * of the selected picture.
     */
    public static final int AUTORANGE_MINMAX = 0;
    public static final int AUTORANGE_FRACTILE_01 = 1;
    public static final int AUTORANGE_FRACTILE_05 = 2;

	public static final String SETTINGS_FILE_NAME_PREFIX = "jpreview";
	public static final String STG_SECTION_IMAGEPREF = "ImagePreferences";
	public static final String STG_AUTOUPDATE = "AutoUpdate";
	public static final String STG_AUTORANGE = "AutoRange";
	public static final String STG_COUNTRATE = "CountRate";
	public static final String STG_AUTORANGE_TYPE = "AutoRangeType";
	public static final String STG_SAVE_FRAME_RANGE = "SaveFrameRange";
	public static final String STG_LOAD_FRAME_RANGE = "LoadFrameRange";
	public static final String STG_INTERPOLATE_IMAGE = "InterpolateImage";
	public static final String STG_SHOW_GRID = "ShowGrid";
	public static final String STG_INSTANT_RANGE_UPDATE = "InstantRangeUpdate";
	public static final String STG_SYNCHRONOUS_UPDATE = "SyncUpdates";
	public static final String STG_IGNORE_MASKED_PIXELS = "IgnoreMaskedPixels";
	public static final String STG_REFRESH_PERIOD = "RefreshPeriod";
	public static final String STG_MIRROR_IMAGE = "Mirror";
	public static final String STG_ROTATE_IMAGE = "Rotation";
	public static final String STG_FILTER_CHAIN = "FilterChain";
	public static final String STG_COLOR_MAP = "ColorMap";
	public static final String STG_HISTOGRAM = "Histogram";
	public static final String STG_UNDERWARNING = "UnderWarning";
	public static final String STG_OVERWARNING = "OverWarning";
	public static final String STG_CTRLUI_HIDDEN = "CtrlUiHidden";
	public static final String STG_DACPANEL_HIDDEN = "DacPanelHidden";
	public static final String STG_AUTO_ASPECTRATIO = "AutoAspectRatio";
	public static final String STG_MIN_RANGE = "MinRange";
	public static final String STG_MAX_RANGE = "MaxRange";
	public static final String STG_DIALOG_DIR = "DialogDirectory";

	public static final String FILTER_CHAIN_NONE = "None";

    /**
     * Dock targets that embed another device's control UI and DAC panel inside this preview
     * window.
     */
    private PreviewCtrlUIDockView mPreviewDockView = new PreviewCtrlUIDockView();
    private PreviewDacPanelDockView mPreviewDacPanelDockView = new PreviewDacPanelDockView();
    

	/**
	 * Holds the loaded frame data; every display, statistics and save action reads it, so it must
	 * exist before any view observer fires.
	 */
	private MpxFrame mMpxFrame;
	/**
	 * Number of frames in the current acquisition or loaded file; showLatesFrame jumps to index
	 * mFramesCount - 1.
	 */
	private int mFramesCount;
	private boolean mUnderWarning = false;
	private boolean mOverWarning = false;
	private double mMinRange = 0.0;
	private double mMaxRange = 1.0;
	private boolean mSyncUpdate = true;
	/**
	 * Zero-based index of the shown frame; -1 means nothing is loaded yet, and showFrame ignores
	 * negative indexes.
	 */
	private int mCurrentFrame = -1;
	/**
	 * Set when a new acquisition or file is ready and cleared by showLatesFrame, so each completed
	 * acquisition is shown once.
	 */
	private boolean mRequestUpdate = false;
	private UpdateTimer mUpdateTimer = new UpdateTimer();
	/**
	 * Timer period in milliseconds; it must be one of the values in maxAutoUpdateToRefreshPeriod,
	 * otherwise the view shows the 200 ms entry.
	 */
	private int mRefreshPeriod = 200;
	private boolean mAutoUpdate = true;
	private boolean mAutoRange = true;
	private boolean mCountRate = false;
	private int mAutoRangeType = AUTORANGE_MINMAX;
	private boolean mInstantUpdates = true;
	private boolean mIgnoreMasked = false;

	private Point mPopupCoords;
	/**
	 * Live selection reported by the pictures; copied into mPopUpSelectedRegions when the popup
	 * opens.
	 */
	private ArrayList<Rectangle> mSelectedRegions = new ArrayList<>();
	private ArrayList<Rectangle> mPopUpSelectedRegions = new ArrayList<>();
	/**
	 * Frame IDs of the device service frames, indexed 1 to 6 by the service frame menu; index 0 is
	 * unused because menu entry 0 means the normal frame.
	 */
	private int[] mServiceFrames = new int[7];
	/**
	 * -1 while a normal frame is shown; otherwise the service frame index, which blocks automatic
	 * latest-frame updates.
	 */
	private int mCurrentServiceFrameIndex = -1;
	private boolean mSaveRange = true;
	private boolean mLoadRange = true;
	private boolean mHistogramEnabled = true;
	/**
	 * Filter chain ID passed to MpxFrame; -1 selects no chain.
	 */
	private long mFilterChainID = -1;
	/**
	 * Refreshed on each getFilterChainList call, so its positions match the names in the view's
	 * chain list minus the leading None entry.
	 */
	private List<ExtFilterChainInfo> mFilterChainList = null;
	private ImagePref mImagePref = new ImagePref();
	private boolean mInterpolateImage = false;
	private boolean mShowGrid = false;
	private boolean mMirrorImage = false;
	private int mRotation = 0;
	private int mColorMap = 0;
	/**
	 * Non-null while frames come from a file, which makes showFrame use loadMultiFrame instead of
	 * loadFrame.
	 */
	private String mFileName = null;
	private boolean mPopupMenuEnabled = true;
	private boolean mCtrlUiHidden = false;
	private boolean mDacPanelHidden = false;
	private boolean mAutoAspectRatio = true;

	private Observable<Integer> mOnCloseViewObservable = new Observable<Integer>();

	/**
	 * Auto start is on by default; mDockViewID is the key this controller's view is looked up by
	 * in mDockViews.
	 */
	public PreviewController() {
		super();
		this.mAutoStart = true;
		mDockViewID = "jpreviewdock";
	}

	/**
	 * Hiding applies only to an undocked view; a docked preview is left as it is.
	 */
	public void showPreview(boolean show) {
		if (show) {
			showView(true);
		} else {
			if (!mView.isDocked()) {
				mView.showView(false);
			}
		}

	}

	public DockViewInterface getCtrlUiPreviewDockView() {
		return mPreviewDockView;
	}

	public DockViewInterface getDacPreviewDockView() {
		return mPreviewDacPanelDockView;
	}

	/**
	 * Device variant: reads the device info first, because init uses its mpxType to choose service
	 * frames.
	 */
	public void initialize(PixelmanFuncsInterface pixelmanFuncs, int devID,
			String settingsFile) {
		Settings settings = new Settings(settingsFile);
		this.mSettings = settings;
		DevInfo devInfo = new DevInfo();
		pixelmanFuncs.mpxCtrlGetDevInfo(devID, devInfo);
		this.init(pixelmanFuncs, devID, devInfo);
		return;
	}

	/**
	 * Deviceless variant for showing a width by height frame: devID -1 and no device info, so
	 * service frames and the pixel popup stay disabled.
	 */
	public void initialize(PixelmanFuncsInterface pixelmanFuncs, int width,
			int height, String settingsFile) {
		Settings settings = new Settings(settingsFile);
		this.mSettings = settings;
		// super.init is called directly, bypassing this class's init, which would fetch service
		// frames for a device.
		super.init(pixelmanFuncs, -1, null);
		this.mView.setServiceFramesEnabled(false);
		this.mView.setFramePopupEnabled(false);
		mMpxFrame = new MpxFrame(pixelmanFuncs);
		mMpxFrame.setPicturesPanelInterface(this.mView.getPictures());
		mMpxFrame.initialize(width, height);
		this.setViewParameters();
		this.registerObservers();
		return;
	}

	public void setViewTitle(String title) {
		this.mView.setViewTitle(title);
		return;
	}

	public int showFrameInPreview(int frameID) {
		return showMpxFrame(frameID);
	}

	public boolean isPreviewWndVisible() {
		return isPreviewVisible();
	}

	public void registerOnCloseViewObserver(Observer<Integer> o) {
		mOnCloseViewObservable.addObserver(o);
		return;
	}

	/**
	 * Pushes the controller fields into MpxFrame and the view. The MpxFrame setters run before the
	 * null view check, so the frame is set up even without a view. The slider bounds start at 0 to
	 * 1 until a frame sets real bounds through setRange.
	 */
	private void setViewParameters() {
		mMpxFrame.setSaveRange(mSaveRange);
		mMpxFrame.setLoadRange(mLoadRange);
		// Only sub-frame 0 gets the color map here; onColorMapChanged later applies it to every
		// sub-frame.
		mMpxFrame.setColorMap(0, mColorMap);

		if (this.mView == null) {
			return;
		}

		this.mView.setAutoStart(this.mAutoStart);
		this.mView.setAutoUpdate(mAutoUpdate);
		this.mView.setCountRate(mCountRate);
		this.mView.setAutoRangeType(mAutoRangeType);
		this.mView.setAutoRangeEnabled(mAutoRange);
		this.mView.setMaxUpdate(refreshPeriodToMaxAutoUpdate(mRefreshPeriod));
		this.mView.setMinRange(0, 1.0);
		this.mView.setMaxRange(0, 1.0);
		this.mView.setMin(mMinRange);
		this.mView.setMax(mMaxRange);
		this.mView.setInstantUpdate(mInstantUpdates);
		this.mView.setAsyncUpdate(!mSyncUpdate);
		this.mView.setLoadRange(mLoadRange);
		this.mView.setSaveRange(mSaveRange);
		this.mView.setHistogramEnabled(mHistogramEnabled);
		this.mView.setFilterChains(getFilterChainList());
		this.mView.setInterpolation(mInterpolateImage);
		this.mView.setMirrored(mMirrorImage);
		this.mView.setColorMap(mColorMap);
		this.mView.setUnderWarning(mUnderWarning);
		this.mView.setOverWarning(mOverWarning);
		this.mView.setGridVisible(mShowGrid);
		this.mView.setRotation(mRotation);
		this.mView.setIgnoreMaskedPixels(mIgnoreMasked);

		// The per-frame bit mask is set first, then the whole service frame menu is switched on or
		// off by whether a device is attached.
		this.setServiceFramesEnable();
		this.mView.setServiceFramesEnabled(mDevID > -1);
		this.mView.setCtrlUiHidden(this.mCtrlUiHidden);
		this.mView.setDacPanelHidden(this.mDacPanelHidden);
		this.mView.setAutoAspectRatio(this.mAutoAspectRatio);

		if (this.mDeviceInfo != null) {
			this.mView.setChipsEnabled(this.mDeviceInfo.numberOfChips > 1);
		} else {
			this.mView.setChipsEnabled(false);
		}
		// The pixel popup only acts on a real device, because its actions call native pixel
		// configuration functions with mDevID.
		this.mPopupMenuEnabled =  mDevID > -1;
	}



	@Override
	protected PreviewView createView() {
		PreviewView view = new PreviewView();
		view.setCtrlUiHidden(this.mCtrlUiHidden);
		view.setDacPanelHidden(this.mDacPanelHidden);
		return view;
	}

	@Override
	public void init(PixelmanFuncsInterface pixelmanFuncs, int devID,
			DevInfo deviceInfo) {
		// super.init must run first, because the MpxFrame below takes the pictures panel from
		// mView and service frames use mFuncs and mDeviceInfo.
		super.init(pixelmanFuncs, devID, deviceInfo);
		mMpxFrame = new MpxFrame(pixelmanFuncs);
		mMpxFrame.setPicturesPanelInterface(this.mView.getPictures());
		mMpxFrame.initialize(devID);

		// Fetches service frame IDs 1 to 3 for every device. mpxType 3 gets frame 5 instead of 4,
		// and mpxType 4 also gets frame 6, which matches the bits enabled in
		// setServiceFramesEnable.
		if (devID > -1) {
			// A one-element array serves as the out parameter of getServiceFrame and is reused for
			// each call.
			int[] frameID = new int[1];
			mFuncs.getServiceFrame(devID, 1L, frameID);
			mServiceFrames[1] = frameID[0];

			mFuncs.getServiceFrame(devID, 2L, frameID);
			mServiceFrames[2] = frameID[0];

			mFuncs.getServiceFrame(devID, 3L, frameID);
			mServiceFrames[3] = frameID[0];

			if (mDeviceInfo.mpxType == 3) {
				mFuncs.getServiceFrame(devID, 5L, frameID);
				mServiceFrames[5] = frameID[0];
			} else {
				mFuncs.getServiceFrame(devID, 4L, frameID);
				mServiceFrames[4] = frameID[0];
			}

			if (mDeviceInfo.mpxType == 4) {
				mFuncs.getServiceFrame(devID, 6L, frameID);
				mServiceFrames[6] = frameID[0];
			}
		}

		this.setViewParameters();
		this.registerObservers();
		return;
	}

	@Override
	public void reconnect() {
		super.reconnect();
		// Reapplies the view parameters after a reconnect, since the device info may have been
		// refreshed.
		setViewParameters();
		return;
	}
	protected List<DockViewInterface> getDockDevViewsList() {
		return null;
	}

	protected void onViewCloseAction() {
		this.mOnCloseViewObservable.notifyObservers();
	}

	protected String getPluginShortName() {
		return PLUGIN_NAME;
	}

	protected String getPluginLongName() {
		return VIEW_NAME;
	}

	public String getSettingsFileNamePrefix() {
		return SETTINGS_FILE_NAME_PREFIX;
	}

	/**
	 * Each setting falls back to the current field value, so missing keys keep the defaults above.
	 */
	public void loadSettings() {
		super.loadSettings();
		mAutoUpdate = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_AUTOUPDATE, mAutoUpdate);
		mAutoRange = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_AUTORANGE, mAutoRange);
		mCountRate = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_COUNTRATE, mCountRate);
		mAutoRangeType = this.mSettings.getIntegerValue(STG_SECTION_PREVIEW,
				STG_AUTORANGE_TYPE, mAutoRangeType);
		mImagePref.loadFromSettings(this.mSettings, STG_SECTION_IMAGEPREF);
		mSaveRange = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_SAVE_FRAME_RANGE, mSaveRange);
		mLoadRange = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_LOAD_FRAME_RANGE, mLoadRange);
		mInterpolateImage = this.mSettings.getBooleanValue(
				STG_SECTION_PREVIEW, STG_INTERPOLATE_IMAGE, mInterpolateImage);
		mShowGrid = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_SHOW_GRID, mShowGrid);
		mInstantUpdates = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_INSTANT_RANGE_UPDATE, mInstantUpdates);
		mSyncUpdate = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_SYNCHRONOUS_UPDATE, mSyncUpdate);
		mIgnoreMasked = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_IGNORE_MASKED_PIXELS, mIgnoreMasked);
		mRefreshPeriod = this.mSettings.getIntegerValue(STG_SECTION_PREVIEW,
				STG_REFRESH_PERIOD, mRefreshPeriod);
		mMirrorImage= this.mSettings.getBooleanValue(
				STG_SECTION_PREVIEW, STG_MIRROR_IMAGE, mMirrorImage);
		mRotation= this.mSettings.getIntegerValue(
				STG_SECTION_PREVIEW, STG_ROTATE_IMAGE, mRotation);
		mColorMap= this.mSettings.getIntegerValue(
				STG_SECTION_PREVIEW, STG_COLOR_MAP, mColorMap);
		mHistogramEnabled= this.mSettings.getBooleanValue(
				STG_SECTION_PREVIEW, STG_HISTOGRAM, mHistogramEnabled);
		mUnderWarning = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_UNDERWARNING, mUnderWarning);
		mOverWarning = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_OVERWARNING, mOverWarning);
		mCtrlUiHidden = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_CTRLUI_HIDDEN, mCtrlUiHidden);
		mDacPanelHidden = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_DACPANEL_HIDDEN, mDacPanelHidden);
		mAutoAspectRatio = this.mSettings.getBooleanValue(STG_SECTION_PREVIEW,
				STG_AUTO_ASPECTRATIO, mAutoAspectRatio);
		mMinRange  = this.mSettings.getDoubleValue(
				STG_SECTION_PREVIEW, STG_MIN_RANGE, mMinRange);
		mMaxRange = this.mSettings.getDoubleValue(
				STG_SECTION_PREVIEW, STG_MAX_RANGE, mMaxRange);
		OpenSaveFileDialog.setLastDirectory(this.mSettings.getStringValue(STG_SECTION_PREVIEW,
				STG_DIALOG_DIR, null));
		return;
	}

	public void saveSettings() {
		super.saveSettings();

		// These three layout flags can change inside the view without a controller callback, so
		// they are read back before being stored.
		this.mCtrlUiHidden = this.mView.getCtrlUiHidden();
		this.mDacPanelHidden = this.mView.getDacPanelHidden();
		this.mAutoAspectRatio = this.mView.getAutoAspectRatio();
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_AUTOUPDATE,
				mAutoUpdate);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_AUTORANGE,
				mAutoRange);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_COUNTRATE,
				mCountRate);
		this.mSettings.putIntegerValue(STG_SECTION_PREVIEW, STG_AUTORANGE_TYPE,
				mAutoRangeType);
		mImagePref.saveToSettings(this.mSettings, STG_SECTION_IMAGEPREF);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW,
				STG_SAVE_FRAME_RANGE, mSaveRange);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW,
				STG_LOAD_FRAME_RANGE, mLoadRange);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW,
				STG_INTERPOLATE_IMAGE, mInterpolateImage);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_SHOW_GRID,
				mShowGrid);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW,
				STG_INSTANT_RANGE_UPDATE, mInstantUpdates);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW,
				STG_SYNCHRONOUS_UPDATE, mSyncUpdate);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW,
				STG_IGNORE_MASKED_PIXELS, mIgnoreMasked);
		this.mSettings.putIntegerValue(STG_SECTION_PREVIEW, STG_REFRESH_PERIOD,
				mRefreshPeriod);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_MIRROR_IMAGE,
				mMirrorImage);
		this.mSettings.putIntegerValue(STG_SECTION_PREVIEW, STG_ROTATE_IMAGE,
				mRotation);
		this.mSettings.putIntegerValue(STG_SECTION_PREVIEW, STG_COLOR_MAP,
				mColorMap);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_HISTOGRAM,
				mHistogramEnabled);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_UNDERWARNING,
				mUnderWarning);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_OVERWARNING,
				mOverWarning);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_CTRLUI_HIDDEN,
				mCtrlUiHidden);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_DACPANEL_HIDDEN,
				mDacPanelHidden);
		this.mSettings.putBooleanValue(STG_SECTION_PREVIEW, STG_AUTO_ASPECTRATIO,
				mAutoAspectRatio);
		this.mSettings.putDoubleValue(STG_SECTION_PREVIEW, STG_MIN_RANGE, mMinRange);
		this.mSettings.putDoubleValue(STG_SECTION_PREVIEW, STG_MAX_RANGE, mMaxRange);
		this.mSettings.putStringValue(STG_SECTION_PREVIEW, STG_DIALOG_DIR, OpenSaveFileDialog.getLastDirectory());
		return;
	}

	public void exit() {
		super.exit();
		return;
	}

	/**
	 * Forwards visibility to the panels docked inside this window, then runs the refresh timer
	 * only while the preview is visible.
	 */
	protected void viewVisibleChanged(boolean visible) {
		mPreviewDockView.notifyDevViewVisibleObservers(visible);
		mPreviewDacPanelDockView.notifyDevViewVisibleObservers(visible);
		// The timer runs only in asynchronous mode while the preview is visible.
		if (!mSyncUpdate) {
			if (visible) {
				mUpdateTimer.start(mRefreshPeriod);
			} else {
				mUpdateTimer.stop();
			}
		}
	}

	/**
	 * Editing a bound by hand turns auto range off, otherwise the next updateRange would overwrite
	 * the value; the histogram is redrawn over the new range.
	 */
	private void onMaxRangeChanged(double newValue) {
		mMaxRange = newValue;
		mAutoRange = false;
		this.mView.setAutoRangeEnabled(false);
		updatePicture();
		updateHistogram();
	}

	private void onMinRangeChanged(double newValue) {
		mMinRange = newValue;
		mAutoRange = false;
		this.mView.setAutoRangeEnabled(false);
		updatePicture();
		updateHistogram();
	}

	private void onUnderWarningChanged(boolean selected) {
		mUnderWarning = selected;
		updatePicture();
	}

	private void onOverWarningChanged(boolean selected) {
		mOverWarning = selected;
		updatePicture();
	}

	/**
	 * Applied to every sub-frame, so multi-chip or multi-picture frames share one color map.
	 */
	private void onColorMapChanged(int colorMap) {
		mColorMap = colorMap;
		for(int i = 0; i < mMpxFrame.getSubFramesCount(); i++){
			mMpxFrame.setColorMap(i, colorMap);
		}
		updatePicture();
	}

	/**
	 * The view sends a 1-based frame number, and the observer subtracts 1 before calling this.
	 */
	private void onUpdateButton(int frameIndex) {
		mCurrentFrame = frameIndex;
		showFrame(frameIndex);
	}

	/**
	 * The timer only matters in asynchronous mode; in synchronous mode onAcqCompleted shows frames
	 * directly.
	 */
	private void onAutoUpdateSelectedChanged(boolean update) {
		mAutoUpdate = update;
		if (!mAutoUpdate && !mSyncUpdate) {
			mUpdateTimer.stop();
		}

		if (mAutoUpdate && !mSyncUpdate) {
			mUpdateTimer.start(mRefreshPeriod);
		}
	}

	private void onAutoRangeSelectedChanged(boolean selected) {
		mAutoRange = selected;
		if (mAutoRange) {
			setAutoRange();
		}
		updatePicture();
	}

	/**
	 * Choosing a type also turns auto range on, so the new type takes effect at once.
	 */
	private void onAutoRangeTypeChanged(int newType) {
		mAutoRangeType = newType;
		mAutoRange = true;

		if (mAutoRange) {
			setAutoRange();
			updatePicture();
		}
	}

	/**
	 * Interval is the view's menu index; it is converted to milliseconds, and a running timer is
	 * rescheduled with the new period.
	 */
	private void onMaxAutoUpdateIntervalChanged(int interval) {
		mRefreshPeriod = maxAutoUpdateToRefreshPeriod(interval);
		if (mUpdateTimer.isRunnig()) {
			mUpdateTimer.restart(mRefreshPeriod);
		}
	}

	private void onRotationChanged(int rotation) {
		mRotation = rotation;
		this.mView.setRotation(rotation);
	}

	private void onMirrorImageChanged(boolean mirrored) {
		mMirrorImage = mirrored;
		this.mView.setMirrored(mirrored);
	}

	/**
	 * Switches MpxFrame normalization and reloads the frame so its data are rebuilt with the new
	 * setting.
	 */
	private void onCountRateSelectedChanged(boolean selected) {
		mMpxFrame.setAutoNormalize(selected);
		reloadFrame();
	}

	/**
	 * Resizes only the window width so the picture area matches the frame aspect ratio at the
	 * current height. Example: a 256x256 frame in a 600x400 picture gives wDiff = 600 -
	 * 256*(400/256) = 200, so the window narrows by 200 pixels.
	 */
	private void onEnsureAspectRatio() {
		int selectedPicture = this.mView.getPictures().getSelectedPicture();
		double width = mMpxFrame.getWidth(selectedPicture);
		double height = mMpxFrame.getHeight(selectedPicture);

		Dimension pic = this.mView.getPictureSize(selectedPicture);
		int wDiff = pic.width - (int) (width * (pic.height / height));
		// A docked view is resized through its dock container, an undocked one directly.
		if (this.mView.isDocked()) {
			DockViewInterface dockView = (DockViewInterface) mDockViews.get(this.mDockViewID);
			if (dockView != null) {
				Rectangle viewBounds = dockView.getViewBounds();
				dockView.setViewBounds(new Rectangle(viewBounds.x,
						viewBounds.y, viewBounds.width - wDiff,
						viewBounds.height));
			}
		} else {
			Rectangle viewBounds = this.mView.getViewBounds();
			this.mView.setViewBounds(new Rectangle(viewBounds.x, viewBounds.y,
					viewBounds.width - wDiff, viewBounds.height));
		}
	}

	/**
	 * An image extension saves the rendered picture using the image preference size and flags; any
	 * other name saves the raw frame data of the selected picture.
	 */
	private void onSavePicture(String fileName) {
		if (SharedFuncs.isImageExt(fileName)) {
			JMpxPicture picture = this.mView.getPictures().getPicture(
					this.mView.getPictures().getSelectedPicture());
			picture.saveImage(fileName, mImagePref.width, mImagePref.height,
					mImagePref.imageSize, mImagePref.getImageFlags());
		} else {
			mMpxFrame.saveFrame(fileName, this.mView.getPictures()
					.getSelectedPicture());
		}
	}

	private void onImagePreferences() {
		ImagePrefDialog dialog = new ImagePrefDialog();
		mImagePref = dialog.showDialog(mImagePref);
	}

	/**
	 * Synchronous mode stops the timer; asynchronous mode starts it if it is not already running.
	 */
	private void onAsyncUpdateChanged(boolean asyncUpdate) {
		mSyncUpdate = !asyncUpdate;
		if (mSyncUpdate && mUpdateTimer.isRunnig()) {
			mUpdateTimer.stop();
		}

		if (!mSyncUpdate && !mUpdateTimer.isRunnig()) {
			mUpdateTimer.start(mRefreshPeriod);
		}
	}

	/**
	 * The file name is stored first so showFrame reads the file frames through loadMultiFrame. On
	 * success it shows frame 0; the view counts frames from 1.
	 */
	private void onLoadPictureFromFile(String fileName) {
		this.mFileName = fileName;

		int res = mMpxFrame.loadFrameFromFile(fileName);

		if (res != 0) {
			JOptionPane.showMessageDialog(null, "Frame \""
					+ fileName + "\" could not be loaded.", "Error",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		mFramesCount = mMpxFrame.getMultiFrameCount();
		mCurrentFrame = 0;

		this.mView.setFrameCount(mFramesCount);
		mRequestUpdate = true;
		this.mView.setFrameIndex(mCurrentFrame + 1);
		showFrame(0);
	}

	/**
	 * Popup codes: 256 shifts THL, 512 opens the pixel configuration dialog, and any other value
	 * is a range bit mask for setPixelsMask, with bit 0x40 choosing mask rather than unmask.
	 */
	private void onPopupMenuActivated(int index) {
		if (index == 256) {
			shiftTHL();
		} else if (index == 512) {
			setPixelCfg();
		} else {
			setPixelsMask((index & 0x40) > 1, index);
		}
	}

	/**
	 * The argument is a list position, because the observer subtracts 1 so the leading None entry
	 * becomes -1. Example: choosing the third entry gives 1, and
	 * mFilterChainList.get(1).filterChainID is used. With no list loaded, the ID is not applied
	 * and the frame is not reloaded.
	 */
	private void onFilterChainChanged(int filterChainID) {
		if (filterChainID < 0) {
			mFilterChainID = -1;
		} else {
			mFilterChainID = filterChainID;
			if (mFilterChainList == null) {
				return;
			}

			ExtFilterChainInfo filterChain = mFilterChainList.get((int) mFilterChainID);
			if(filterChain != null) {
			    mFilterChainID = filterChain.filterChainID;
			}
		}
		mMpxFrame.setFilterChainID(mFilterChainID);
		reloadFrame();
	}

	/**
	 * The range is recomputed before drawing, so the newly selected picture is drawn with its own
	 * bounds.
	 */
	private void onSelectedPictureChanged() {
		this.updateRange();
		this.updatePicture();
		this.updateFrameInfo();
	}

	private void registerObservers() {

		// Each observer adapts a view event to a handler; integer menu values from the view are
		// 1-based where noted, for example the update button and filter chain.
		this.mView.registerMenuAutoStartObserver(new Observer<Boolean>() {
			public void update(Observable<Boolean> o, Boolean arg) {
				mAutoStart = arg;
			}
		});

		this.mView.registerMaxRangeObserver(new Observer<Double>() {
			public void update(Observable o, Double arg) {
				onMaxRangeChanged(arg);
			}
		});

		this.mView.registerMinRangeObserver(new Observer<Double>() {
			public void update(Observable o, Double arg) {
				onMinRangeChanged(arg);
			}
		});

		this.mView.registerUnderWarningObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				onUnderWarningChanged(arg);
			}
		});

		this.mView.registerOverWarningObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				onOverWarningChanged(arg);
			}
		});

		this.mView.registerColorMapObserver(new Observer<Integer>() {
			public void update(Observable o, Integer arg) {
				onColorMapChanged(arg);
			}
		});

		this.mView.registerUpdateButtonObserver(new Observer<Integer>() {
			public void update(Observable o, Integer arg) {
				onUpdateButton(arg - 1);
			}
		});

		this.mView.registerAutoUpdateSelectedObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				onAutoUpdateSelectedChanged(arg);
			}
		});

		this.mView.registerAutoRangeSelectedObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				onAutoRangeSelectedChanged(arg);
			}
		});

		this.mView.registerAutoRangeTypeObserver(new Observer<Integer>() {
			public void update(Observable o, Integer arg) {
				onAutoRangeTypeChanged(arg);
			}
		});

		this.mView.registerMenuAsyncUpdateObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				onAsyncUpdateChanged(arg);
			}
		});

		this.mView.registerMenuMaxAutoUpdateObserver(new Observer<Integer>() {
			public void update(Observable o, Integer arg) {
				onMaxAutoUpdateIntervalChanged(arg);
			}
		});

		this.mView
				.registerMenuInstantRangeUpdateObserver(new Observer<Boolean>() {
					public void update(Observable o, Boolean arg) {
						mInstantUpdates = arg;
					}
				});

		this.mView.registerPopUpMenuObserver(new Observer<Integer>() {
			public void update(Observable o, Integer arg) {
				onPopupMenuActivated(arg);
			}
		});

		this.mView.registerRotationObserver(new Observer<Integer>() {
			public void update(Observable o, Integer arg) {
				onRotationChanged(arg);
			}
		});

		this.mView.registerMenuMirrorImageObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				onMirrorImageChanged(arg);
			}
		});

		// Menu index 0 returns to the normal frame; 1 to 6 select entries of mServiceFrames.
		this.mView.registerMenuServiceFramesObserver(new Observer<Integer>() {
			public void update(Observable o, Integer arg) {
				showServiceFrame(arg);

			}
		});

		this.mView.registerFrameSizeObserver(new Observer<Integer>() {
			public void update(Observable o, Integer arg) {
				setFrameSize(arg);
			}
		});

		this.mView.registerMenuEnsureRatioObserver(new Observer<Object>() {
			public void update(Observable o, Object arg) {
				onEnsureAspectRatio();
			}
		});

		this.mView.registerMenuShowGridObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				mShowGrid = arg;
				mView.setGridVisible(arg);
			}
		});

		this.mView
				.registerMenuInterpolateImageObserver(new Observer<Boolean>() {
					public void update(Observable o, Boolean arg) {
						mInterpolateImage = arg;
						mView.setInterpolation(arg);
					}
				});

		this.mView.registerMenuShowChipsObserver(new Observer<Object>() {
			public void update(Observable o, Object arg) {
				mView.showChipNumbers(0);
			}
		});

		this.mView.registerMenuIgnoreMaskedPixObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				setIgnoreMaskedPixels(arg);
			}
		});

		this.mView.registerMenuLoadFrameRange(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				mLoadRange = arg;
				mMpxFrame.setLoadRange(arg);
			}
		});

		this.mView.registerMenuSaveFrameRangeObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				mSaveRange = arg;
				mMpxFrame.setSaveRange(arg);
			}
		});

		this.mView.registerCountRateObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				onCountRateSelectedChanged(arg);
			}
		});

		this.mView.registerHistogramObserver(new Observer<Boolean>() {
			public void update(Observable o, Boolean arg) {
				mHistogramEnabled = arg;
			}
		});

		// Switching pictures recomputes the range, picture and statistics for the new selection.
		this.mView.getPictures().registerSelectedPictureChangeObserver(
				new Observer<Integer>() {
					public void update(Observable o, Integer arg) {
						onSelectedPictureChanged();
					}
				});

		this.mView.registerSavePictureObserver(new Observer<String>() {
			public void update(Observable o, String arg) {
				onSavePicture(arg);
			}
		});

		this.mView.registerFilterChainOpenedObserver(new Observer<Object>() {
			public void update(Observable o, Object arg) {
				mView.setFilterChains(getFilterChainList());
			}
		});

		this.mView.registerFilterChainChangedObserver(new Observer<Integer>() {
			public void update(Observable o, Integer arg) {
				onFilterChainChanged(arg - 1);
			}
		});

		this.mView.registerMenuPreferencesObserver(new Observer<Object>() {
			public void update(Observable o, Object arg) {
				onImagePreferences();
			}
		});

		// A null name comes from a cancelled dialog and is ignored.
		this.mView.registerLoadPictureObserver(new Observer<String>() {
			public void update(Observable o, String arg) {
				if (arg != null) {
					onLoadPictureFromFile(arg);
				}
			}
		});


		// Mouse, zoom and selection events from the pictures go to MpxPictureObserver.
		this.mView.getPictures().setPicturesObserver(new MpxPictureObserver());

	}

	/**
	 * Re-reads the mask from service frame 1 when masked pixels are ignored. The frame buffer is
	 * locked with a 500 ms timeout, read as native-order 16-bit values and unlocked again. If the
	 * lock fails, the mask is not refreshed, but the frame is still reloaded.
	 */
	public void onPixCfgChanged() {
		ByteBufferRef buffer = new ByteBufferRef();
		long[] size = new long[1];

		int maskBitFrame = mServiceFrames[1];

		if (mIgnoreMasked) {
			if (mFuncs.getLockedFrameBuff(maskBitFrame, buffer, size, 500L) == 0) {
				ShortBuffer sBuffer = buffer.buffer.order(ByteOrder.nativeOrder())
						.asShortBuffer();
				mMpxFrame.setIgnoreMasked(true, sBuffer, sBuffer.capacity());
				mFuncs.unlockFrame(maskBitFrame);
			}
		}

		reloadFrame();
	}

	/**
	 * Called when an acquisition ends: acquisition types 0 and 1 report the filled frame count,
	 * and any other type counts as one frame. A nonzero result from the info call leaves
	 * everything unchanged.
	 */
	public void onAcqCompleted() {
		int[] acqType = new int[1];
		long[] frameFilled = new long[1];

		if (mFuncs.mpxCtrlGetAcqInfo(mDevID, null, null, acqType, frameFilled) != 0) {
			return;
		}

		if (acqType[0] == 0) {
			mFramesCount = (int) frameFilled[0];
		} else if (acqType[0] == 1) {
			mFramesCount = (int) frameFilled[0];
		} else {
			mFramesCount = 1;
		}

		this.mView.setFrameCount(mFramesCount);
		mRequestUpdate = true;

		// In asynchronous mode the UpdateTimer picks up mRequestUpdate on its next tick.
		if (mSyncUpdate) {
			this.showLatesFrame();
		}
	}

	/**
	 * Loads frame frameNumber from the file or the device, then applies a range stored with the
	 * frame if enabled. With auto range on, updateRange then replaces those loaded bounds. A
	 * failed load leaves the previous picture on screen.
	 */
	private void showFrame(int frameNumber) {
		if (frameNumber < 0) {
			return;
		}

		int res = 0;

		if (mFileName != null) {
			res = mMpxFrame.loadMultiFrame(frameNumber);
		} else {
			res = mMpxFrame.loadFrame(frameNumber);
		}

		if (res != 0) {
			return;
		}

		if (mLoadRange && mMpxFrame.isRangeLoaded()) {
			double[] range = mMpxFrame.getLoadedRange();
			setMinRangeValue(range[0]);
			setMaxRangeValue(range[1]);
		}

		this.updateRange();
		this.updatePicture();
		this.updateFrameInfo();
		if (mMpxFrame.isTimeValid()) {
			this.mView.setTime(mMpxFrame.getTime());
		}
	}

	/**
	 * Same display steps as showFrame for an arbitrary frame ID; returns 0 on success and -1 if
	 * loading fails.
	 */
	private int showMpxFrame(int frameID) {
		int res = mMpxFrame.loadMpxFrame(frameID);

		if (res != 0) {
			return -1;
		}

		if (mLoadRange && mMpxFrame.isRangeLoaded()) {
			double[] range = mMpxFrame.getLoadedRange();
			setMinRangeValue(range[0]);
			setMaxRangeValue(range[1]);
		}

		this.updateRange();
		this.updatePicture();
		this.updateFrameInfo();
		if (mMpxFrame.isTimeValid()) {
			this.mView.setTime(mMpxFrame.getTime());
		}

		return 0;
	}

	/**
	 * Service frames get fixed display bounds from 0 instead of auto range. Example: index 3 on
	 * mpxType 4 gives 0 to 31, on mpxType 3 it gives 0 to 15, and on other types 0 to 7.
	 */
	private void showServiceFrame(int serviceFrameIndex) {
		if (serviceFrameIndex == 0) {
			mCurrentServiceFrameIndex = -1;
			this.showFrame(mCurrentFrame);
			return;
		}

		if (mMpxFrame.loadMpxFrame(mServiceFrames[serviceFrameIndex]) != 0) {
			return;
		}

		// loadMpxFrame has left the file mode of the frame, so the controller leaves it too.
		mFileName = null;
		mCurrentServiceFrameIndex = serviceFrameIndex;
		mMinRange = 0;

		switch (serviceFrameIndex) {
		case 1:
		case 2:
		case 6:
			mMaxRange = 1.0;
			break;
		case 3:
			if (mDeviceInfo.mpxType == 3) {
				mMaxRange = 15;
			} else if (mDeviceInfo.mpxType == 4){
				mMaxRange = 31;

			} else {
				mMaxRange = 7;
			}
			break;
		case 4:
			mMaxRange = mDeviceInfo.mpxType == 4 ? 31 : 7;
			break;
		case 5:
			mMaxRange = 3.0;
			break;
		}
		// Slider bounds and values are set to the same 0 to max span, so the whole value range of
		// the service frame is visible.
		this.mView.setMinRange(0, mMaxRange);
		this.mView.setMaxRange(0, mMaxRange);
		this.mView.setMin(mMinRange);
		this.mView.setMax(mMaxRange);
		this.updateHistogram();
		this.updatePicture();
		this.updateFrameInfo();
	}

	/**
	 * Synchronized because the UpdateTimer's task on the event thread and onAcqCompleted can both
	 * call it; the check-then-clear of mRequestUpdate must not interleave.
	 */
	private synchronized void showLatesFrame() {
		if (!mAutoUpdate) {
			return;
		}

		if (!mRequestUpdate) {
			return;
		}

		if (mCurrentServiceFrameIndex > -1) {
			return;
		}

		// The request is cleared before the visibility check, so a hidden preview drops the update
		// but still moves mCurrentFrame to the latest frame.
		mRequestUpdate = false;
		mFileName = null;
		mCurrentFrame = mFramesCount - 1;
		if (!isPreviewVisible()) {
			return;
		}
		this.mView.setFrameIndex(mCurrentFrame + 1);
		showFrame(mCurrentFrame);
	}

	/**
	 * Renders the selected picture between mMinRange and mMaxRange, marking values outside it when
	 * the warnings are on.
	 */
	private void updatePicture() {
		int selectedPicture = this.mView.getPictures().getSelectedPicture();
		mMpxFrame.updatePicture(selectedPicture, mMinRange, mMaxRange,
				mUnderWarning, mOverWarning);
	}

	private void updateFrameInfo() {
		int selectedPicture = this.mView.getPictures().getSelectedPicture();
		// frame info fields: 2 min, 3 max, 4 total, 5 mean, 6 std. deviation, 7 comment
		this.mView.setFrameInfoDoubleValue(3,
				mMpxFrame.getMax(selectedPicture));
		this.mView.setFrameInfoDoubleValue(2,
				mMpxFrame.getMin(selectedPicture));
		this.mView.setFrameInfoDoubleValue(4,
				mMpxFrame.getTotal(selectedPicture));
		this.mView.setFrameInfoDoubleValue(5,
				mMpxFrame.getMean(selectedPicture));
		this.mView.setFrameInfoDoubleValue(6,
				mMpxFrame.getStdDeviation(selectedPicture));
		this.mView.setFrameInfoValue(7,
				mMpxFrame.getFrameComment());
	}

	/**
	 * Builds 256 bins spanning the current display range of the selected picture.
	 */
	private void updateHistogram() {
		if (!mHistogramEnabled) { return; }

		int selectedPicture = this.mView.getPictures().getSelectedPicture();
		double[] histData = mMpxFrame.getHistogram(selectedPicture, mMinRange,
				mMaxRange, 256);

		this.mView.setHistogramData(mMinRange, mMaxRange, histData);
	}

	/**
	 * Slider bounds always follow the frame's data; the displayed values follow them only with
	 * auto range on.
	 */
	private void updateRange() {
		this.setRange();
		if (mAutoRange) {
			this.setAutoRange();
		}
	}

	/**
	 * Redraws whatever source is current after a setting that changes frame data, so a service
	 * frame stays shown.
	 */
	private void reloadFrame() {
		if (mCurrentServiceFrameIndex > -1) {
			this.showServiceFrame(mCurrentServiceFrameIndex);
		} else {
			this.showFrame(mCurrentFrame);
		}
	}

	/**
	 * An unknown type leaves the range unchanged. Example: AUTORANGE_FRACTILE_05 sets min to the
	 * 5% fractile and max to the 95% fractile, cutting 5% of the values at each end.
	 */
	private void setAutoRange() {
		int selectedPicture = this.mView.getPictures().getSelectedPicture();

		switch (mAutoRangeType) {
		case AUTORANGE_MINMAX:
			setMinRangeValue(mMpxFrame.getMin(selectedPicture));
			setMaxRangeValue(mMpxFrame.getMax(selectedPicture));
			break;
		case AUTORANGE_FRACTILE_01:
			setMinRangeValue(mMpxFrame.getFractile(selectedPicture, 0.01));
			setMaxRangeValue(mMpxFrame.getFractile(selectedPicture, 0.99));
			break;
		case AUTORANGE_FRACTILE_05:
			setMinRangeValue(mMpxFrame.getFractile(selectedPicture, 0.05));
			setMaxRangeValue(mMpxFrame.getFractile(selectedPicture, 0.95));
			break;
		}
	}

	/**
	 * Each setter updates the field and view and redraws the histogram, so the histogram is drawn
	 * twice when both bounds change.
	 */
	private void setMinRangeValue(double value) {
		mMinRange = value;
		this.mView.setMin(value);
		updateHistogram();
	}

	private void setMaxRangeValue(double value) {
		mMaxRange = value;
		this.mView.setMax(value);
		updateHistogram();
	}

	/**
	 * Sets the slider bounds to the data minimum and maximum of the selected picture.
	 */
	private void setRange() {
		double min = mMpxFrame.getMin(this.mView.getPictures().getSelectedPicture());
		double max = mMpxFrame.getMax(this.mView.getPictures().getSelectedPicture());

		this.mView.setMinRange(min, max);
		// A flat frame would give an empty max slider, so it gets one extra unit; for example, min
		// = max = 5 gives a max range of 5 to 6.
		if (min == max) {
			this.mView.setMaxRange(min, max + 1.0);
		} else {
			this.mView.setMaxRange(min, max);
		}
		updateHistogram();
	}

	// range bits: 1 pixel, 2 column, 4 row, 8 whole matrix, 0x10 selected regions, 0x20 pixel count
	private void setPixelsMask(boolean mask, int range) {

		// Each set bit is applied on its own, so one mask can cover several ranges. Ranges are
		// half-open, for example x to x + 1 is the popup pixel's column. mask true writes 0 and
		// false writes 1.
		if ((range & 1) == 1) {
			SharedFuncsNative.setPixCfgBits(mPopupCoords.x, mPopupCoords.x + 1,
											mPopupCoords.y, mPopupCoords.y + 1,
											0, mask ? 0 : 1, mDevID,
											mMpxFrame.getWidth(0),
											mMpxFrame.getHeight(0));
		}

		if ((range & 2) == 2) {
			SharedFuncsNative.setPixCfgBits(mPopupCoords.x, mPopupCoords.x + 1,
											0, mMpxFrame.getHeight(0),
											0, mask ? 0 : 1, mDevID,
											mMpxFrame.getWidth(0),
											mMpxFrame.getHeight(0));
		}

		if ((range & 4) == 4) {
			SharedFuncsNative.setPixCfgBits(0, mMpxFrame.getWidth(0),
											mPopupCoords.y, mPopupCoords.y + 1,
											0, mask ? 0 : 1, mDevID,
											mMpxFrame.getWidth(0),
											mMpxFrame.getHeight(0));

		}

		if ((range & 8) == 8) {
			SharedFuncsNative.setPixCfgBits(0, mMpxFrame.getWidth(0), 0,
					mMpxFrame.getHeight(0), 0,
					mask ? 0 : 1, mDevID, mMpxFrame.getWidth(0),
					mMpxFrame.getHeight(0));
		}

		if ((range & 0x10) == 0x10) {
			// An empty selection returns at once, so a 0x20 bit in the same call is not applied
			// either.
			if (mPopUpSelectedRegions.size() == 0) {
				return;
			}

			for (int i = 0; i < mPopUpSelectedRegions.size(); i++) {
				Rectangle rect = mPopUpSelectedRegions.get(i);
				SharedFuncsNative.setPixCfgBits(rect.x, rect.x + rect.width,
											rect.y, rect.y + rect.height,
											0,	mask ? 0 : 1, mDevID,
											mMpxFrame.getWidth(0),
											mMpxFrame.getHeight(0));
			}
		}

		if ((range & 0x20) == 0x20) {
			int count = this.mView.getMaskPixelCount();
			// A negative count from the view skips the count-based masking.
			if (count >= 0) {
				SharedFuncsNative.setPixCfgBitsCount(0,
						mMpxFrame.getWidth(0), 0, mMpxFrame.getHeight(0),
						0, mask ? 0 : 1, mDevID,
						mMpxFrame.getWidth(0), mMpxFrame.getHeight(0),
						mMpxFrame.getData(), count);
			}
		}
	}

	/**
	 * Opens one configuration dialog per selected region, or one for the single pixel under the
	 * popup when nothing is selected.
	 */
	private void setPixelCfg() {
		if (mPopUpSelectedRegions.size() == 0) {
			Rectangle rect = new Rectangle(mPopupCoords.x, mPopupCoords.y, 1, 1);
			new PixelCfgDialog().showPixCfgDialog(mDeviceInfo, mDevID, rect, mSettings);
		} else {
			for (int i = 0; i < mPopUpSelectedRegions.size(); i++) {
				new PixelCfgDialog().showPixCfgDialog(mDeviceInfo, mDevID, mPopUpSelectedRegions.get(i), mSettings);
			}
		}
	}

	/**
	 * Uses sub-frame 0 size and the loaded frame data; a negative count from the view skips the
	 * shift.
	 */
	private void shiftTHL() {
		int count = this.mView.getShiftTHLCount();
		if (count >= 0) {
			SharedFuncsNative
					.shiftTHL(mDevID, mMpxFrame.getWidth(0),
							mMpxFrame.getHeight(0), mMpxFrame.getData(), count);
		}
	}

	private void setServiceFramesEnable() {
		if (mDeviceInfo == null) {
			return;
		}
		// bits 1, 2 and 4 (service frames 1 to 3) are always available
		int enabled = 7;

		// Bit 1 << (i - 1) enables service frame i: 0x20 is frame 6 for mpxType 4, 0x10 is frame 5
		// for mpxType 3, and 8 is frame 4 otherwise, matching the frames fetched in init.
		if(mDeviceInfo.mpxType == 4) {
			enabled |= 0x20;
		}

		if (mDeviceInfo.mpxType == 3) {
			enabled |= 0x10;
		} else {
			enabled |= 8;
		}

		this.mView.setServiceFramesEnabled(enabled);
	}

	/**
	 * Resizes the window so the picture shows the frame at the given zoom, keeping the current
	 * border around the picture. Example: a 256-wide frame at zoom 2 in a 540-wide view with a
	 * 512-wide picture gives a border of 28 and a new width of 540.
	 */
	private void setFrameSize(int zoom) {
		int selectedPicture = this.mView.getPictures().getSelectedPicture();
		int width = mMpxFrame.getWidth(selectedPicture);
		int height = mMpxFrame.getHeight(selectedPicture);

		Dimension pic = this.mView.getPictureSize(selectedPicture);
		// Border sizes are taken from pic, which was measured before the zoom changes.
		this.mView.setZoom(selectedPicture, zoom);

		if (this.mView.isDocked()) {
			DockViewInterface dockView = (DockViewInterface) mDockViews.get(this.mDockViewID);
			if (dockView != null) {
				Rectangle viewBounds = dockView.getViewBounds();
				int xBorder = viewBounds.width - pic.width;
				int yBorder = viewBounds.height - pic.height;

				dockView.setViewBounds(new Rectangle(viewBounds.x,
						viewBounds.y, width * zoom + xBorder, height * zoom
								+ yBorder));
			}
		} else {
			Rectangle viewBounds = this.mView.getViewBounds();
			int xBorder = viewBounds.width - pic.width;
			int yBorder = viewBounds.height - pic.height;
			this.mView.setViewBounds(new Rectangle(viewBounds.x, viewBounds.y,
					width * zoom + xBorder, height * zoom + yBorder));
		}
	}

	/**
	 * Turning the option off clears the mask in MpxFrame; turning it on reloads the mask through
	 * onPixCfgChanged.
	 */
	private void setIgnoreMaskedPixels(boolean ignore) {
		mIgnoreMasked = ignore;
		if (!mIgnoreMasked) {
			mMpxFrame.setIgnoreMasked(ignore, null, 0);
		}

		onPixCfgChanged();
	}

	/**
	 * Builds the names shown in the view, with None at position 0, so view position i maps to
	 * mFilterChainList position i - 1.
	 */
	private List<String> getFilterChainList() {
		ArrayList<String> list = new ArrayList<String>();

		mFilterChainList = mFuncs.getFilterChainsList();

		list.add(FILTER_CHAIN_NONE);
		for (ExtFilterChainInfo filterChain : mFilterChainList) {
			list.add(filterChain.filterChainName);
		}
		return list;
	}

	/**
	 * Maps the view's max update menu index to a timer period in milliseconds; unknown indexes
	 * give 200 ms. refreshPeriodToMaxAutoUpdate is its exact inverse for the six listed values.
	 */
	private int maxAutoUpdateToRefreshPeriod(int maxUpdate) {
		switch (maxUpdate) {
		case 0: return 1000;
		case 1: return 500;
		case 2: return 200;
		case 3: return 100;
		case 4: return 50;
		case 5: return 1;

		}
		return 200;
	}

	private int refreshPeriodToMaxAutoUpdate(int refreshPeriod) {
		switch (refreshPeriod) {
		case 1000: return 0;
		case 500: return 1;
		case 200: return 2;
		case 100: return 3;
		case 50: return 4;
		case 1: return 5;

		}
		return 2;
	}

	/**
	 * Only showing is handled; dock containers cannot hide the preview through this.
	 */
	private void showPreviewView(boolean show) {
		if (show) {
			this.showView(true);
		}
	}

	/**
	 * A docked view asks its dock container, because the frame of a docked view may not report the
	 * real visibility.
	 */
	private boolean isPreviewVisible() {

		if (this.mView == null) {
			return false;
		}

		if (this.mView.isDocked()) {
			DockViewInterface dockView = this.getDevViewDockInterface(this.mView, this.mView.getDockViewID());
			if (dockView != null) {
				return dockView.isDevViewVisible(this.mView);
			}
		}

		return this.mView.isFrameVisible();
	}

	/**
	 * Receives events from the picture panels and keeps the controller's region, selection,
	 * coordinate display and statistics in step with them.
	 */
	class MpxPictureObserver implements JMpxPictureObserverInterface {

		private ExponentialFormat mExpFormat = new ExponentialFormat(3, 3);

		public MpxPictureObserver() {

		}

		/**
		 * Restricts the frame to the zoomed region and recomputes the range, statistics and
		 * histogram for it.
		 */
		public void zoomChanged(JMpxPicture sender, Rectangle rect) {
			mMpxFrame.setRegion(sender.getPictureID(), rect);
			PreviewController.this.updateRange();
			PreviewController.this.updateFrameInfo();
			PreviewController.this.updateHistogram();
		}

		/**
		 * Records the click point and takes a copy of the current selection, so the popup action
		 * later works on what was selected when the menu opened.
		 */
		public void popupMenuActivated(JMpxPicture sender,
				List<Rectangle> rects, int x, int y) {
			if (mPopupMenuEnabled) {
				mView.showPopup(true);
				mPopupCoords = new Point(x, y);
				mPopUpSelectedRegions.clear();
				mPopUpSelectedRegions.addAll(mSelectedRegions);
			}
		}

		public void rectanglesChanged(JMpxPicture sender,
				List<Rectangle> rects) {

			mSelectedRegions.clear();
			if (rects != null) {
				mSelectedRegions.addAll(rects);
			}
		}

		/**
		 * Mouse coordinates are always shown, but the count field is only filled from the picture
		 * that is selected.
		 */
		public void coordinatesChanged(JMpxPicture sender, Point coords) {
			PreviewController.this.mView.setFrameInfoMouseCoords(coords);

			int index = PreviewController.this.mView.getPictures().getSelectedPicture();
			if(index == sender.getPictureID()){
			PreviewController.this.mView.setFrameInfoDoubleValue(
					1,
					PreviewController.this.mMpxFrame.getCount(sender.getPictureID(), coords.x, coords.y));
			}
		}


		/**
		 * Coordinates are shown 1-based, so pixel (0, 0) appears as [1, 1].
		 */
		public String getToolTip(JMpxPicture sender, Point coords) {
			double count = mMpxFrame.getCount(sender.getPictureID(), coords.x, coords.y);
			return "<html>[" + String.valueOf(coords.x + 1) + ", " + String.valueOf(coords.y + 1) + "]" +
			"=" + mExpFormat.format(count) + "</html>";
		}
	}

	/**
	 * Embeds another device's control UI in the preview window. Bounds, title, menu bar and focus
	 * calls do nothing, because the preview window owns the layout.
	 */
	class PreviewCtrlUIDockView implements DockViewInterface{
		public static final String DOCK_VIEW_ID = "previewctrluidock";
		private DevViewInterface mDevView;

		/**
		 * The embedded view is told the current preview visibility at once, because it will only
		 * hear later changes through notifyDevViewVisibleObservers.
		 */
		public void addDevView(DevViewInterface devView, String viewTitle) {
			mView.setCtrlUI(devView);
			mView.reLayout();
			devView.notifyVisibleObservers(isPreviewVisible());
			mView.setCtrlUiMenuBar(devView.getViewMenuBar());
			mDevView = devView;
		}

		public void removeDevView(DevViewInterface devView) {
			mView.setCtrlUiMenuBar(null);
			mView.setCtrlUI(null);
			mView.reLayout();
			mDevView = null;
		}

		public String getDockViewID() {
			return DOCK_VIEW_ID;
		}

		public void setViewMenuBar(JMenuBar menuBar) {

		}

		public void registerSelectedViewChangedObserver(Observer observer) {

		}

		public void setViewBounds(Rectangle viewBounds) {

		}

		public Rectangle getViewBounds() {
			return null;
		}

		public void showView(boolean show) {
			showPreviewView(show);
		}

		public void focusView(DevViewInterface devView) {

		}

		public void setViewTitle(String frameTitle) {

		}

		public String getDockViewName() {
			return VIEW_NAME;
		}

		public boolean isViewVisible() {
			return isPreviewVisible();
		}

		public boolean isDevViewVisible(DevViewInterface devView) {
			return this.isViewVisible();
		}

		public void packView() {

		}

		public void notifyDevViewVisibleObservers(boolean visible) {
			if(mDevView != null){
				mDevView.notifyVisibleObservers(visible);
			}
		}

		public void registerUndockObserver(DevViewInterface devView,
				Observer<String> observer) {
			if(mView != null){
				mView.registerUndockObserver(observer);
			}
		}

	}

	/**
	 * Same embedding as PreviewCtrlUIDockView, but for the DAC panel slot of the view.
	 */
	class PreviewDacPanelDockView implements DockViewInterface{
		public static final String DOCK_VIEW_ID = "previewdacdock";
		private DevViewInterface mDevView;

		public void addDevView(DevViewInterface devView, String viewTitle) {
			mView.setDacPanel(devView);
			mView.reLayout();
			devView.notifyVisibleObservers(isPreviewVisible());
			mView.setDacPanelMenuBar(devView.getViewMenuBar());
			mDevView = devView;
		}

		public void removeDevView(DevViewInterface devView) {
			mView.setDacPanelMenuBar(null);
			mView.setDacPanel(null);
			mView.reLayout();
			mDevView = null;
		}

		public String getDockViewID() {
			return DOCK_VIEW_ID;
		}

		public void setViewMenuBar(JMenuBar menuBar) {

		}

		public void registerSelectedViewChangedObserver(Observer observer) {

		}

		public void setViewBounds(Rectangle viewBounds) {

		}

		public Rectangle getViewBounds() {
			return null;
		}

		public void showView(boolean show) {
			showPreviewView(show);
		}

		public void focusView(DevViewInterface devView) {

		}

		public void setViewTitle(String frameTitle) {

		}

		public String getDockViewName() {
			return VIEW_NAME;
		}

		public boolean isViewVisible() {
			return isPreviewVisible();
		}

		public boolean isDevViewVisible(DevViewInterface devView) {
			return this.isViewVisible();
		}

		public void packView() {

		}

		public void notifyDevViewVisibleObservers(boolean visible) {
			if(mDevView != null){
				mDevView.notifyVisibleObservers(visible);
			}
		}

		public void registerUndockObserver(DevViewInterface devView,
				Observer<String> observer) {
			if(mView != null){
				mView.registerDacPanelUndockObserver(observer);
			}
		}

	}

	/**
	 * Runs showLatesFrame every period in asynchronous mode using one java.util.Timer thread that
	 * lives as long as the controller.
	 */
	class UpdateTimer {

		private Timer mTimer;
		private boolean mRunning = false;
		private TimerTask mTimerTask = null;

		public UpdateTimer() {
			mTimer = new Timer("UpdateTimer");
		}

		/**
		 * A new UpdateTask is created on each start, because a cancelled TimerTask cannot be
		 * scheduled again. Starting at new Date() runs the first update immediately.
		 */
		public void start(long period) {
			if (mRunning) {
				this.stop();
			}
			mTimer.schedule(mTimerTask = new UpdateTask(), new Date(), period);
			mRunning = true;
		}

		/**
		 * Only the task is cancelled; the Timer thread stays alive so start can schedule again.
		 */
		public void stop() {
			if (mRunning) {
				if (mTimerTask != null) {
					mTimerTask.cancel();
				}
				mRunning = false;
			}

		}

		public boolean isRunnig() {
			return mRunning;
		}

		public void restart(long period) {
			this.stop();
			this.start(period);
		}

		class UpdateTask extends TimerTask {
			@Override
			public void run() {
				// Shown on the Swing event thread, where the user's range and update actions also
				// load frames, so the two never run at once.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						PreviewController.this.showLatesFrame();
					}
				});
			}
		}
	}

}
