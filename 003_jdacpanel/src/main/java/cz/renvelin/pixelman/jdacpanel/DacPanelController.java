/*
 * Shows and edits the DAC settings of every chip on one device through a dockable panel, and reads
 * the device's analog thresholds to show effective threshold values. On first view display,
 * initDacPanel builds the DAC list from the DacsController, finds the threshold and feedback DACs
 * by name, applies the saved visibility and sense count, and then reads the digital and analog
 * values into the view. Observers registered on the view write the user's edits back to the
 * device, switch the shown chip, or open the settings dialog. Every device access is guarded by a
 * non-blocking device try-lock, and the shared fields are guarded by one reentrant lock. A read or
 * write that finds the device busy is recorded as a request, and acqCompleted retries it.
 */
package cz.renvelin.pixelman.jdacpanel;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.mpxutils.DacsController;
import cz.renvelin.pixelman.shared.multidevmgr.DevControllerWithView;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class DacPanelController extends DevControllerWithView<DacPanelView> {

    public static final String PLUGIN_NAME 		= "jdacpanel";
	public static final String VIEW_NAME 		= "Java DAC Control Panel";
    public static final String STG_PLUGIN_NAME  = "jdacpanel";

    public static final String STG_ACTIVE_DACS = "ActiveDacs";
    public static final String STG_RELATIVE = "Relative";
    public static final String STG_SENSECOUNT = "SenseCount";

    private static final String FBK_NAME = "FBK";
    private static final String THL_NAME = "THL";
    private static final String THH_NAME = "THH";
    private static final String TRESHOLD1_NAME = "Threshold0";
    private static final String TRESHOLD2_NAME = "Threshold1";

    private static final String TH1_MPX = "THL-FBK:";
    private static final String TH2_MPX = "THH-FBK:";
    private static final String TH1_MPX3 = "Threshold0:";
    private static final String TH2_MPX3 = "Threshold1:";

    /**
     * One entry per chip DAC in controller order, plus one final "Ext DAC" entry at index
     * mDacsCount; built in getDacsInfo.
     */
    private List<DacInfo> mDacsInfo;
    //Dialog and its settings
    private DacSettingsDialog mDialog = new DacSettingsDialog();
    /**
     * Number of chip DACs, not counting the Ext DAC entry; it is also the stride of mDacVals per
     * chip.
     */
    private int mDacsCount = 0;


    private boolean mRelative = false;
    private int mSenseCount = 1;
    //mpx stuff
    private DacsController mDacController = null;

    private DockViewInterface mPreviewDockView = null;

    /**
     * Flat array of DAC values for all chips, laid out chip by chip: DAC d of chip c is at c *
     * mDacsCount + d.
     */
    private short[] mDacVals = null;

    /**
     * Request flags set when the device try-lock fails; acqCompleted consumes them.
     */
    private boolean mGetDacsRequested = false;
    private boolean mSetDacsRequested = false;

    private int mExtDacIndex = -1;
    private double mExtDacValue = -1; //its state ... set from plugin or loaded from gui

    private int mChipIndex = 0;

    private ReentrantLock mLock = new ReentrantLock();

    /**
     * Positions in mDacsInfo of the threshold and feedback DACs, resolved by name; -1 means not
     * found, and the matching analog read is skipped.
     */
    private int mTh1Index = -1;
    private int mTh2Index = -1;
    private int mFbkIndex = -1;

    /**
     * Per-chip analog readings, sized to the chip count in initDacPanel and filled by
     * getAnalogValues.
     */
    private double[] mTh1Value = null;
    private double[] mTh2Value = null;
    private double[] mFbkValue = null;

    private ExponentialFormat mFormat = new ExponentialFormat(4, 3);

    /**
     * Set at the end of initDacPanel; the observers and the read methods do nothing until it is
     * true.
     */
    private boolean mInitialized = false;

    /**
     * The view status becomes 1 while a read is pending and 0 once it is cleared.
     */
    public void setGetDacRequested(boolean value) {
        mLock.lock();
        mGetDacsRequested = value;
        mView.setStatusType(value ? 1 : 0);
        mLock.unlock();
    }
    /**
     * The view status becomes 2 while a write is pending and 0 once it is cleared.
     */
    public void setSetDacRequested(boolean value) {
        mLock.lock();
        mSetDacsRequested = value;
        mView.setStatusType(value ? 2 : 0);
        mLock.unlock();
    }

    /**
     * Reads every DAC of every chip (chip argument -1), then the analog thresholds, then updates
     * the view. A zero timeout makes the try-lock return at once; if the device is busy, the read
     * is deferred to acqCompleted.
     */
    public void getDacValues() {
        if (!mInitialized) return;
        mLock.lock();
        boolean[] lockSuccess = new boolean[1];
        mFuncs.mpxCtrlTryLockDevice(mDevID, lockSuccess, 0);
        if (lockSuccess[0]) {
            mDacController.loadDacsValues(-1);
            mDacVals = mDacController.getDacsValues();
            getAnalogValues();
            setDacsToGUI();
            mFuncs.mpxCtrlReleaseDevice(mDevID);
            setGetDacRequested(false);
        } else {
            setGetDacRequested(true);
        }
        mLock.unlock();
    }

    /**
     * Reads the external DAC selection and value. Unlike getDacValues, a busy device sets no retry
     * request here.
     */
    public void getExtDacValue() {
        if (!mInitialized) return;
        mLock.lock();
        boolean[] lockSuccess = new boolean[1];
        mFuncs.mpxCtrlTryLockDevice(mDevID, lockSuccess, 0);
        if (lockSuccess[0]) {
            mDacController.loadExtDacIndexAndValue();
            mExtDacIndex = mDacController.getExtDacIndex();
            mExtDacValue = mDacController.getExtDacValue();
            getAnalogValues();
            setDacsToGUI();
            mFuncs.mpxCtrlReleaseDevice(mDevID);
        }
        mLock.unlock();
    }

    /**
     * Writes the whole cached mDacVals array and the external DAC to the device. This method does
     * not check mInitialized, so it relies on mDacVals and mDacController having been set up.
     */
    public void setDacValues() {
        mLock.lock();
        boolean[] lockSuccess = new boolean[1];
        mFuncs.mpxCtrlTryLockDevice(mDevID, lockSuccess, 0);
        if (lockSuccess[0]) {
            mDacController.setDacsValues(mDacVals, -1);
            mDacController.setExtDac(mExtDacIndex, mExtDacValue);
            mFuncs.mpxCtrlReleaseDevice(mDevID);
            setSetDacRequested(false);
        } else {
            setSetDacRequested(true);
        }
        mLock.unlock();
    }

    /**
     * Retries any deferred write before any deferred read, so the values read back include the
     * pending write. The lock is reentrant, so the nested calls take it again without blocking.
     */
    public void acqCompleted() {
        mLock.lock();
        if(mSetDacsRequested) {
            setDacValues();
        }
        if(mGetDacsRequested) {
            getDacValues();
            getExtDacValue();
        }
        mLock.unlock();
    }

    public void dacChanged() {
        mLock.lock();
        getDacValues();
        mLock.unlock();
    }

    public void extDacChanged() {
        mLock.lock();
        getExtDacValue();
        mLock.unlock();
    }

    /**
     * Remembers the preview dock view and also adds it to the managed dock views; hasPreview
     * reports whether one was set.
     */
    public void setPreview(DockViewInterface previewDockView) {
        mPreviewDockView = previewDockView;
        addDockView(previewDockView);
    }
    public boolean hasPreview() {
        return (mPreviewDockView != null);
    }


    public DacPanelController() {

    }

    @Override
    public void init(PixelmanFuncsInterface pixelmanFuncs, int devID, DevInfo deviceInfo) {
        super.init(pixelmanFuncs, devID, deviceInfo);
        registerObservers();
    }

    @Override
    public void saveSettings() {

        // Only the relative flag is stored here; the active DACs and the sense count are stored by
        // saveDacsSettings when the dialog is confirmed.
        mSettings.putBooleanValue(null, STG_RELATIVE, mRelative);

        super.saveSettings();
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        mRelative = mSettings.getBooleanValue(null, STG_RELATIVE, mRelative);
    }

    @Override
    public void reconnect() {
        super.reconnect();
        mDacController = null;
        mInitialized = false;
        initDacPanel();
    }

    @Override
    public void exit() {
        super.exit();
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    protected DacPanelView createView() {
        DacPanelView view = new DacPanelView();
        return view;
    }

    protected List<DockViewInterface> getDockDevViewsList() {
        return null;
    }

    protected void onViewCloseAction() {

    }

    protected String getPluginShortName() {
        return PLUGIN_NAME;
    }

    protected String getPluginLongName() {
        return VIEW_NAME;
    }

    public String getSettingsFileNamePrefix() {
        return STG_PLUGIN_NAME;
    }

    @Override
    protected void showView(boolean focus) {
        super.showView(focus);
    }



    /**
     * Initialization is deferred until the view is first shown; later calls return at once because
     * of mInitialized.
     */
    protected void viewVisibleChanged(boolean visible) {
        if (visible) {
            initDacPanel();
        }
    }


    /**
     * With an existing controller, only the DAC names are reloaded. The order of steps matters:
     * the DAC list must exist before the index lookup, and the per-chip arrays must exist before
     * the first analog read.
     */
    private void initDacPanel() {
        if (mInitialized)
            return;
        if (mDacController == null) {
            mDacController = new DacsController(mFuncs, mDevID);
        } else {
            mDacController.loadDacsNames();
        }
        getDacsInfo();
        mTh1Value = new double[mDeviceInfo.numberOfChips];
        mTh2Value = new double[mDeviceInfo.numberOfChips];
        mFbkValue = new double[mDeviceInfo.numberOfChips];
        getSpecDacIndexes();
        loadDacsSettings(mSettings);
        mView.setChipCount(mDeviceInfo.numberOfChips);
        mView.setDacInfo(mDacsInfo);
        mView.setRelative(mRelative);
        mInitialized = true;

        //Then read the current values (run directly on the calling thread)
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getDacValues();
                getExtDacValue();
            }
        });

        // getDacValues runs under the device try-lock, so a busy device leaves a pending request
        // here instead of blocking initialization.
        thread.run();

    }

    /**
     * The range of each chip DAC comes from its bit precision, as (1 << precision) - 1; a 10-bit
     * DAC gives 0..1023. The Ext DAC entry is a double-valued DAC in 0..5 and is not locked across
     * chips.
     */
    private void getDacsInfo() {
        ArrayList<DacInfo> dacs = new ArrayList<DacInfo>();

        List<String> dacNames = mDacController.getDacsNames();
        int[] precisions = mDacController.getDacsPrecisions();

        for (int i = 0; i < dacNames.size(); i++) {
            DacInfo di = new DacInfo();
            di.dacName = dacNames.get(i);
            di.from = 0;
            di.to = (1 << precisions[i]) - 1;
            di.lock = true;
            di.doubleDac = false;
            di.dacIndex = i;
            di.visible = true;

            dacs.add(di);
        }
        DacInfo di = new DacInfo();
        di.dacName = "Ext DAC";
        di.from = 0;
        di.to = 5;
        di.lock = false;
        di.doubleDac = true;
        di.dacIndex = dacNames.size();
        di.visible = true;

        dacs.add(di);

        mDacsInfo = dacs;
        mDacsCount = dacNames.size();
    }

    /**
     * Writes to whichever Settings object is passed, so the same code serves both the plugin
     * settings and the defaults file.
     */
    private void saveDacsSettings(Settings settings, long activeDacs, int senseCount){
        settings.putIntegerValue(null, STG_SENSECOUNT, senseCount);
        settings.putLongValue(null, STG_ACTIVE_DACS, activeDacs);
    }
    private void loadDacsSettings(Settings settings) {
        // Values missing here come from the file "Save as default" writes, else the current ones.
        Settings defaults = new Settings(SharedFuncs.getFilePath(settings.getFileName()) + "/" + getSettingsFileNamePrefix() + ".ini");
        mSenseCount = settings.getIntegerValue(null, STG_SENSECOUNT, defaults.getIntegerValue(null, STG_SENSECOUNT, mSenseCount));
        // getActiveDacs is called here after getDacsInfo has marked every entry visible, so the
        // last fallback is all bits set; for 3 DACs plus the Ext DAC that is 0b1111 = 15.
        long activeDacs = settings.getLongValue(null, STG_ACTIVE_DACS, defaults.getLongValue(null, STG_ACTIVE_DACS, getActiveDacs()));
        fillDacVisibilityByActiveDacs(activeDacs);
    }

    /**
     * Bit i of the mask makes entry i visible, the Ext DAC included at bit mDacsCount; a mask of 5
     * shows entries 0 and 2 only.
     */
    private void fillDacVisibilityByActiveDacs(long activeDacs) {
        for (int i = 0; i < mDacsInfo.size(); i++)
            mDacsInfo.get(i).visible = (activeDacs & (1 << i)) > 0;
    }

    /**
     * Inverse of fillDacVisibilityByActiveDacs; returns 0 before the DAC list exists.
     */
    public long getActiveDacs() {
        long activeDacs = 0;
        if(mDacsInfo == null) return 0;
        for (int i = 0; i < mDacsInfo.size(); i++) {
            if (mDacsInfo.get(i).visible)
                activeDacs |= (1 << i);
        }
        return activeDacs;
    }

    /**
     * Shows the cached values of the chip selected by mChipIndex only; no device access happens
     * here.
     */
    private void setDacsToGUI() {
        if (mDacsInfo == null) return;
        if (mView == null) return;
        for (int i = 0; mDacVals != null && i < mDacsCount; i++) {
            mView.setDacValue(i, mDacVals[mChipIndex * mDacsCount + i]);
        }
        mView.setDacValue(mDacsCount, mExtDacValue);
        mView.setExtDac(mExtDacIndex);

        setEffectiveThresholdToGui();
    }

    /**
     * If the cache is empty, a device read is tried first; if the device stays busy, the edit is
     * dropped.
     */
    private void setDacValue(int dacIndex, short value, boolean locked) {
        if (mDacVals == null || mDacController.getDacsValues() == null) {
            getDacValues();
            getExtDacValue();
        }
        if (mDacVals != null && mDacController.getDacsValues() != null) {
            //If locked is set, then apply the change to all chips (relative or absolute)
            if (locked) {
                // In relative mode the other chips move by the same step. For example, if the
                // current chip goes from 100 to 110 (diff 10), another chip at 1020 with a top of
                // 1023 reaches 1030 and is clamped to 1023.
                int diff = value - mDacVals[mChipIndex * mDacsCount + dacIndex];
                for (int i = 0; i < mDeviceInfo.numberOfChips; i++) {
                    //the current chip gets its value below
                    if (i != mChipIndex) {
                        short val = mDacVals[i * mDacsCount + dacIndex];
                        if (mRelative) { //if relative, change value by relative amount
                            val += diff;
                            //but do not let value to exceed limits
                            if (val < 0)
                                val = 0;
                            else if (val > mDacsInfo.get(dacIndex).to)
                                val = (short) mDacsInfo.get(dacIndex).to;
                        }else {//if abs, all chips has the same value
                            val = value;
                        }
                        mDacVals[i * mDacsCount + dacIndex] = val;
                    }
                }
            }
            // The edited chip is set last, after diff has been taken from its old value.
            mDacVals[mChipIndex * mDacsCount + dacIndex] = value;
        }
    }


    /**
     * The device fills a buffer of two slots per chip. With a sense count above 1, the per-chip
     * values are copied from offset numberOfChips rather than from 0; with 4 chips and a sense
     * count of 3, elements 4..7 are used.
     */
    private void getAnalogValues() {
        //Load all important analog values
        double[] dacVals = new double[mDeviceInfo.numberOfChips * 2];
        int position = (mSenseCount > 1) ? mDeviceInfo.numberOfChips : 0;
        if (mTh1Index > -1) {
            mFuncs.mpxCtrlGetSingleDACAnalog(mDevID, dacVals, dacVals.length, mTh1Index, -1, mSenseCount);
            //Threshold 1
            System.arraycopy(dacVals, position, mTh1Value, 0, mDeviceInfo.numberOfChips);
        }
        //Threshold 2 (not read for mpx type 3)
        if (mDeviceInfo.mpxType != 3 &&
                mTh2Index > -1) {
            mFuncs.mpxCtrlGetSingleDACAnalog(mDevID, dacVals, dacVals.length, mTh2Index, -1, mSenseCount);
            System.arraycopy(dacVals, position, mTh2Value, 0, mDeviceInfo.numberOfChips);
        }
        //FBK
        if (mDeviceInfo.mpxType != 4 &&
                mFbkIndex > -1) {
            mFuncs.mpxCtrlGetSingleDACAnalog(mDevID, dacVals, dacVals.length, mFbkIndex, -1, mSenseCount);
            System.arraycopy(dacVals, position, mFbkValue, 0, mDeviceInfo.numberOfChips);
        }

    }

    /**
     * mpxType 4 uses the Threshold0/Threshold1 names and has no FBK; other types use THL, FBK and
     * THH, with THH skipped for type 3. If a name repeats, the last match wins.
     */
    private void getSpecDacIndexes() {

        if (mDeviceInfo.mpxType == 4) {
            for (int i = 0; i < mDacsInfo.size(); i++) {
                if (mDacsInfo.get(i).dacName.equals(TRESHOLD1_NAME)) {
                    mTh1Index = i;
                }
                if (mDacsInfo.get(i).dacName.equals(TRESHOLD2_NAME)) {
                    mTh2Index = i;
                }
            }
        } else {
            for (int i = 0; i < mDacsInfo.size(); i++) {
                if (mDacsInfo.get(i).dacName.equals(THL_NAME)) {
                    mTh1Index = i;
                }
                if (mDacsInfo.get(i).dacName.equals(FBK_NAME)) {
                    mFbkIndex = i;
                }
                if (mDeviceInfo.mpxType != 3 && mDacsInfo.get(i).dacName.equals(THH_NAME)) {
                    mTh2Index = i;
                }
            }
        }
    }

    /**
     * Type 4 shows the raw thresholds. Other types show the threshold minus FBK; for example, 0.5
     * - 0.3 = 0.2, and with a sense count above 1 the shown spread is sqrt(0.25 + 0.09) ≈ 0.583.
     * For type 3 the second label is set, but no value is written to it.
     */
    private void setEffectiveThresholdToGui() {

        if (mDeviceInfo.mpxType == 4) {
            mView.setTresholdLabel(true, TH1_MPX3);
            mView.setTresholdLabel(false, TH2_MPX3);
            mView.setTresholdValues(true, mFormat.format(mTh1Value[mChipIndex]));
            mView.setTresholdValues(false, mFormat.format(mTh2Value[mChipIndex]));
        } else {
            mView.setTresholdLabel(true, TH1_MPX);
            mView.setTresholdLabel(false, TH2_MPX);
            double val = mTh1Value[mChipIndex] - mFbkValue[mChipIndex];
            //in case that we're adding some values
            if (mSenseCount > 1) {
                //sigma is sqrt(x^2 + x^2) for simple "subtraction"
                double sigma = Math.sqrt(mTh1Value[mChipIndex] * mTh1Value[mChipIndex]
                        + mFbkValue[mChipIndex] * mFbkValue[mChipIndex]);
                mView.setTresholdValues(true, mFormat.format(val) +
                        " (" + mFormat.format(sigma) + ")");
            } else
                mView.setTresholdValues(true, mFormat.format(val));
            if (mDeviceInfo.mpxType != 3) {
                val = mTh2Value[mChipIndex] - mFbkValue[mChipIndex];
                if (mSenseCount > 1) {
                    double sigma = Math.sqrt(mTh2Value[mChipIndex] * mTh2Value[mChipIndex]
                            + mFbkValue[mChipIndex] * mFbkValue[mChipIndex]);
                    mView.setTresholdValues(false, mFormat.format(val) +
                            " (" + mFormat.format(sigma) + ")");
                } else
                    mView.setTresholdValues(false, mFormat.format(val));
            }
        }
    }

    private void registerObservers() {
        //DacPanel  -- DacChange

        mView.setDacsPanelObvers(new JDacsPanelObserver() {
            @Override
            public void dacValueChanged(int dacIndex, double value, boolean locked) {
                if (!mInitialized)
                    return;
                if (dacIndex == mDacsCount) {
                    mExtDacValue = value;
                } else
                    setDacValue(dacIndex, (short) value, locked);
                //do it... set new value
                setDacValues();
                //it's used to prepare effective treshold values
                setEffectiveThresholdToGui();
            }
        });
        //Settings -- showDialog
        mView.registerSettingsObserver(new Observer<Object>() {
            @Override
            public void update(Observable o, Object arg) {
                if (!mInitialized)
                    return;
                // The dialog's active-DAC mask and sense count are read whether or not it was
                // confirmed. They are applied and stored only when res is true.
                boolean res = mDialog.showDialog(mDacsInfo, mSenseCount);
                long activeDacs = mDialog.getActiveDacs();
                int senseCount = mDialog.getSenseCount();

                if (res) {
                    fillDacVisibilityByActiveDacs(activeDacs);
                    saveDacsSettings(mSettings, activeDacs, senseCount);
                    mView.relayoutDacs(mDacsInfo);
                    mSenseCount = senseCount; //save to actual variable <- do not break settings
                }
                // The defaults file is written whenever the save-default option is set, with the
                // dialog's values, independent of res.
                if (mDialog.getSaveDefault()) {
                    //create new settings loader

                    String fileName = SharedFuncs.getFilePath(mSettings.getFileName());
                    fileName +="/"+getSettingsFileNamePrefix() + ".ini";
                    Settings settings = new Settings(fileName);
                    saveDacsSettings(settings, activeDacs, senseCount);
                    settings.saveToFile();
                }
            }
        });
        //ExtDac -- getExtDac
        mView.registerExtDacObserver(new Observer<Integer>() {
            @Override
            public void update(Observable o, Integer arg) {
                if (!mInitialized)
                    return;
                // Stores the selected external DAC and pushes it, together with all DAC values, to
                // the device.
                mExtDacIndex = arg;
                setDacValues();
                setEffectiveThresholdToGui();
            }
        });
        //ChipNumber -- getChip
        mView.registerChipNumberObserver(new Observer<Integer>() {
            @Override
            public void update(Observable o, Integer arg) {
                if (!mInitialized)
                    return;

                // Only switches which chip's cached values are shown; the device is not read
                // again.
                mChipIndex = arg;
                setDacsToGUI();
            }
        });
        //RelativeDacs -- isRelative
        mView.registerRelativeObserver(new Observer<Boolean>() {
            @Override
            public void update(Observable o, Boolean arg) {
                if (!mInitialized)
                    return;
                // Affects only later locked edits in setDacValue, and is persisted by
                // saveSettings.
                mRelative = arg;
            }
        });
    }


}
