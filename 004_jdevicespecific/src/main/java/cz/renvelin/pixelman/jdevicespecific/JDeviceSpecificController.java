/*
 * Keeps a per-device settings panel in step with a detector device whose type code is 2 or 3, and
 * passes the user's edits back to the hardware. init picks a readout kind from the interface name,
 * sizes the DAC buffer and wires view observers. Those observers write hardware info items or DACs
 * and then read the value back into the view. Device event callbacks refresh the view only while
 * it is visible. Writes that need the device lock try it once; if the device is busy, they store a
 * pending request that acqCompleted replays. Both the flags and the pending values are guarded by
 * a reentrant lock.
 */
package cz.renvelin.pixelman.jdevicespecific;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.mpxutils.HwInfoItemMgr;
import cz.renvelin.pixelman.shared.multidevmgr.DevControllerWithView;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class JDeviceSpecificController extends DevControllerWithView<JDeviceSpecificView> {

    /**
     * Keys of the hardware info items read and written through mHwInfos; the first group serves
     * real readouts, the second the file device.
     */
    private static final String TPX_CLOCK = "Timepix clock";
    private static final String BIAS = "HV";
    private static final String MPX_POWER = "MpxPower";
    private static final String LOG_JUST_ERR = "LogErrs";
    private static final String NAMESN = "Name+SN";

    private static final String FILE_NAME = "Data file name";
    private static final String NEXT_FILE = "File counter";
    private static final String NEXT_FRAME = "Frame in file counter";
    private static final String STOP_ON_LAST = "Stop on last";

    /**
     * Readout kind codes kept in mReadoutType; USB is also the default when no interface name
     * matches.
     */
    private static final int USB = 0;
    private static final int FITPIX = 1;
    private static final int FILEDEV = 2;
    private static final int DUMMY = 3;
    private DockViewInterface mCtrlUIDockView = null;
    private HwInfoItemMgr mHwInfos;
    /**
     * Reentrant because methods that hold it, such as acqCompleted and getDacValues, call others
     * that lock it again.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private short mDacs[] = null;
    private int mThlDacIndex = 0;
    private int mReadoutType = 0;
    /**
     * Stays -1 when init returns early, which makes start do nothing.
     */
    private int mMpxType = -1;
    private boolean mViewVisible = true;
    private boolean mShowAdvancedPanel = false;
    private boolean mGetDacsRequested = false;
    private boolean mSetDacsRequested = false;
    private double mNewBiasValue = 0;
    private boolean mChangeBias = false;
    private double mNewTpxClock = 0;
    private boolean mChangeTpxClock = false;
    private boolean mRunning = false;

    public JDeviceSpecificController() { mDockViewID = "ctrluidevspecdock"; }

    public void init(PixelmanFuncsInterface pixelmanFuncs, int devID, DevInfo deviceInfo) {
        // Any other detector type hides the panel and skips all setup.
        if ((deviceInfo.mpxType != 3) && (deviceInfo.mpxType != 2)) { this.mViewVisible = false; return; }
        // Returning here leaves mMpxType at -1 and skips super.init, so no view or observers exist
        // for a chipless device.
        if (deviceInfo.numberOfChips == 0) { return; }
        if (deviceInfo.ifaceName.equals("filedevice")) { this.mReadoutType = FILEDEV; }
        if (deviceInfo.ifaceName.equals("dummy")) { this.mReadoutType = DUMMY; }
        if (deviceInfo.ifaceName.equals("USB")) { this.mReadoutType = USB; }
        if (deviceInfo.ifaceName.equals("USB2")) { this.mReadoutType = FITPIX; }
        // Set before super.init because createView passes mReadoutType and mMpxType to the view
        // constructor.
        this.mMpxType = deviceInfo.mpxType;
        super.init(pixelmanFuncs, devID, deviceInfo);
        this.mHwInfos = new HwInfoItemMgr(this.mFuncs, devID);
        this.mView.setGuiEnabledState(false);
        switch (this.mReadoutType) {
            // The file device needs no DAC buffer or clock limit, so mDacs stays null; dacChanged
            // and acqCompleted return before touching it for this readout.
            case FILEDEV: 
                this.registerObserversFileDevice();
                return;
            case FITPIX:
                this.mView.setMaxClock(96);
                break;
            case USB:
                this.mView.setMaxClock(80);
                break;
            default:
                break;
        }
        // Type 2 holds 15 DACs and type 3 holds 14, with the threshold DAC at index 6 in both.
        switch (this.mMpxType) {
            case 2:
                this.mDacs = new short[15];
                this.mThlDacIndex = 6;
            break;
            case 3:
                this.mDacs = new short[14];
                this.mThlDacIndex = 6;
            break;
        }
        this.registerObservers();
    }

    public void start() {
        // Nothing was set up in init, so there is nothing to read.
        if (this.mMpxType == -1) { return; }
        if (this.mReadoutType == FILEDEV) { this.getHwValuesFileDevice(); }
        else {
            this.getHwValues();
            this.getDacValues();
            this.pixCfgChanged();
        }
    }

    public void setCtrlUI(DockViewInterface dockView) {
        this.mCtrlUIDockView = dockView;
        addDockView(dockView);
    }

    public void dacChanged() {
        if (this.mViewVisible == false) { return; }
        if (this.mReadoutType == FILEDEV) { return; }
        this.mLock.lock();
        try { this.getDacValues(); }
        finally { this.mLock.unlock(); }
    }

    /**
     * Replays every write or read that an earlier call deferred because the device lock was taken.
     * Each replay clears its flag only if it gets the lock this time, so a request can wait for
     * several acquisitions.
     */
    public void acqCompleted() {
        if (this.mViewVisible == false) { return; }
        if (this.mReadoutType == FILEDEV) {
            this.getHwValuesFileDevice(); return;
        }
        this.mLock.lock();
        try {
            if (this.mSetDacsRequested) { this.setDacValues(); }
            if (this.mGetDacsRequested) { this.getDacValues(); }
            if (this.mChangeBias) { this.setBias(this.mNewBiasValue); }
            if (this.mChangeTpxClock) { this.setTimepixClock(this.mNewTpxClock); }
        }
        finally { this.mLock.unlock(); }
    }

    public void acqSerCompleted() {
        // Cleared before the visibility check so viewVisibleChanged later restores the correct
        // enabled state.
        this.mRunning = false;
        if (this.mViewVisible == false) { return; }
        if (this.mView != null) { this.mView.setGuiEnabledState(false); }
        this.acqCompleted();
    }

    public void acqStarted() {
        this.mRunning = true;
        if (this.mViewVisible == false) { return; }
        if (this.mView != null) { this.mView.setGuiEnabledState(true); }
    }

    public void devStgChanged() {
        if (this.mViewVisible == false) { return; }
        this.refreshHwItems();
    }

    /**
     * Reads the 65536-byte pixel configuration and sums it up in the view. It reports the number
     * of pixels with bit 0 clear, the shared threshold bits or -1 if they differ, and the shared
     * mode or 4 if modes differ. On a nonzero status the view is left unchanged.
     */
    public void pixCfgChanged() {
        if (this.mViewVisible == false) { return; }
        ByteBuffer pixBuff = ByteBuffer.allocateDirect(256 * 256);
        pixBuff.order(ByteOrder.nativeOrder());
        if (this.mFuncs.mpxCtrlGetPixelsCfg(this.mDevID, pixBuff, 256 * 256, 0) != 0) { return; }
        long masked = 0;
        boolean pixThlEqual = true;
        boolean modeEqual = true;
        int thlEqualValue = -1;
        // Type 3 takes threshold bits 2 to 5, values 0 to 15; other types take bits 2 to 4, values
        // 0 to 7.
        int thlMask = (this.mMpxType == 3)? 0b111100 : 0b011100;
        int modeMask = 0b11000000;
        int firstModeValue = (pixBuff.get(0) & modeMask) >> 6;
        int modeValue = firstModeValue;
        for (int i = 0; i < pixBuff.capacity(); i++) {
            // The byte is sign-extended, but every mask reads only the low eight bits. For
            // example, byte 0xD5 gives threshold 5, mode 3, and is not masked.
            int val = pixBuff.get(i) & 0xFFFF;
            int tmp = (val & thlMask) >> 2;
            modeValue = (val & modeMask) >> 6;
            if ((val & 1) == 0) { masked++; }
            if (modeValue != firstModeValue) { modeEqual = false; }
            // thlEqualValue starts at -1, so the first pixel only records its value; any later
            // difference marks the bits as mixed.
            if (tmp != thlEqualValue) {
                if (thlEqualValue != -1) { pixThlEqual = false; }
                thlEqualValue = tmp;
            }
        }
        this.mView.setMaskBits((int) masked);
        this.mView.setThlBits(pixThlEqual? thlEqualValue : -1);
        // Mode is reported only for type 3; other types show -1 when all pixels agree.
        if (this.mMpxType != 3) { modeValue = -1; }
        this.mView.setMode(modeEqual? modeValue : 4);
    }

    /**
     * On success the DACs are written, the pending flag is cleared and the processing indicator is
     * turned off. On failure the flag is set so acqCompleted retries, and the indicator stays on.
     */
    public void setDacValues() {
        this.mLock.lock();
        try {
            boolean[] lockSuccess = new boolean[1];
            this.mFuncs.mpxCtrlTryLockDevice(this.mDevID, lockSuccess, 0);
            if (lockSuccess[0]) {
                this.mFuncs.mpxCtrlSetDACs(this.mDevID, this.mDacs, this.mDacs.length, 0);
                this.mFuncs.mpxCtrlReleaseDevice(this.mDevID);
                this.setSetDacRequested(false);
                this.mView.setDacProcessing(false);
            } else { this.setSetDacRequested(true); }
        } finally { this.mLock.unlock();  }
    }

    public void setGetDacRequested(boolean value) {
        this.mLock.lock();
        try { this.mGetDacsRequested = value; }
        finally { this.mLock.unlock(); }
    }

    public void setSetDacRequested(boolean value) {
        this.mLock.lock();
        try { this.mSetDacsRequested = value; }
        finally { this.mLock.unlock();  }
    }

    /**
     * Fills mDacs from the device and shows the threshold DAC. If the device is busy it flags a
     * retry, and the view keeps its old value.
     */
    public void getDacValues() {
        this.mLock.lock();
        try {
            boolean[] lockSuccess = new boolean[1];
            this.mFuncs.mpxCtrlTryLockDevice(this.mDevID, lockSuccess, 0);
            if (lockSuccess[0]) {
                this.mFuncs.mpxCtrlGetDACs(this.mDevID, this.mDacs, this.mDacs.length, 0);
                this.mFuncs.mpxCtrlReleaseDevice(this.mDevID);
                this.mView.setThlDac(this.mDacs[this.mThlDacIndex]);
                this.setGetDacRequested(false);
            } else { this.setGetDacRequested(true); }
        } finally { this.mLock.unlock(); }
    }

    /**
     * Writes the bias, then shows the value read back from the device rather than the requested
     * one. If the device is busy, the value is saved for acqCompleted. The catch sits inside the
     * locked branch, so the device is released even when the write or parse fails.
     */
    public void setBias(double newValue) {
        this.mLock.lock();
        try {
            boolean[] lockSuccess = new boolean[1];
            this.mFuncs.mpxCtrlTryLockDevice(this.mDevID, lockSuccess, 0);
            if (lockSuccess[0]) {
                this.mChangeBias = false;
                try {
                    this.mHwInfos.setHwInfoItem(BIAS, String.valueOf(newValue));
                    this.mView.setBias(Double.valueOf(this.mHwInfos.getHwInfoItem(BIAS)));
                } catch (Exception ex) {}
                this.mFuncs.mpxCtrlReleaseDevice(this.mDevID);
            } else {
                this.mNewBiasValue = newValue;
                this.mChangeBias = true;
            }
        }
        finally { this.mLock.unlock(); }
    }

    /**
     * Same deferral scheme as setBias, used for the chip clock.
     */
    public void setTimepixClock(double newValue) {
        this.mLock.lock();
        try {
            boolean[] lockSuccess = new boolean[1];
            this.mFuncs.mpxCtrlTryLockDevice(this.mDevID, lockSuccess, 0);
            if (lockSuccess[0]) {
                this.mChangeTpxClock = false;
                try {
                    if (this.mReadoutType == USB) {
                        // USB stores the clock as a base-2 exponent of MHz divided by 10, with
                        // integer division first. For example, 80 gives 8, exponent 3, read back
                        // as 80, while 55 gives 5, log2 of about 2.32, rounded to 2, shown as 40.
                        int value = (int) Math.round(Math.log((int) newValue/10)/Math.log(2));
                        this.mHwInfos.setHwInfoItem(TPX_CLOCK, String.valueOf(value));
                        this.mView.setTpxClock(
                                Math.pow(2, Integer.valueOf(this.mHwInfos.getHwInfoItem(TPX_CLOCK))) * 10);
                    } else {
                        this.mHwInfos.setHwInfoItem(TPX_CLOCK, String.valueOf(newValue));
                        this.mView.setTpxClock(Double.valueOf(this.mHwInfos.getHwInfoItem(TPX_CLOCK)));
                    }
                } catch (Exception ex) {}
                this.mFuncs.mpxCtrlReleaseDevice(this.mDevID);
            } else {
                this.mNewTpxClock = newValue;
                this.mChangeTpxClock = true;
            }
        }
        finally { this.mLock.unlock(); }
    }

    @Override
    protected JDeviceSpecificView createView() {
        return new JDeviceSpecificView(this.mReadoutType, this.mMpxType, this.mShowAdvancedPanel); }

    /**
     * Returns null; this controller supplies no dock list.
     */
    protected List<DockViewInterface> getDockDevViewsList() { return null; }

    protected void onViewCloseAction() {}

    protected String getPluginShortName() { return "jdevicespecific"; }

    protected String getPluginLongName() { return "Device Specific Settings"; }

    /**
     * Events are ignored while the panel is hidden, so showing it reloads every value. The panel
     * is then enabled only if an acquisition series is running.
     */
    protected void viewVisibleChanged(boolean visible) {
        this.mViewVisible = visible;
        if (visible) {
            if (this.mReadoutType == FILEDEV) { this.getHwValuesFileDevice(); }
            else {
                this.getHwValues();
                this.getDacValues();
                this.pixCfgChanged();
            }
            this.mView.setGuiEnabledState(this.mRunning);
        }
    }

    public boolean hasCtrlUI() { return this.mCtrlUIDockView != null; }

    @Override
    public void loadSettings() {
        super.loadSettings();
        // Only the advanced panel flag is persisted; createView passes it to the view.
        this.mShowAdvancedPanel = this.mSettings.getBooleanValue(
                "DevSpecific", "ShowAdvancedPanel", this.mShowAdvancedPanel); }

    @Override
    public void saveSettings() {
        super.saveSettings();
        this.mSettings.putBooleanValue(
                "DevSpecific", "ShowAdvancedPanel", this.mShowAdvancedPanel); }

    /**
     * The result is 0 in every case.
     */
    public int refreshHwItems() {
        if (this.mReadoutType == FILEDEV) { this.getHwValuesFileDevice(); }
        else { this.getHwValues(); }
        return 0;
    }

    /**
     * Any missing or unparsable item throws, and the catch drops all the reads after it silently.
     * For example, a bad bias string leaves the log, serial, clock and burst fields stale.
     */
    private void getHwValues() {
        try {
            if (this.mReadoutType == FITPIX) {
                // Only the FITPIX readout has a chip power switch.
                this.mView.setMpxPower(this.mHwInfos.getHwInfoItem(MPX_POWER).equals("TRUE")
                ); }
            this.mView.setBias(Double.valueOf(this.mHwInfos.getHwInfoItem(BIAS)));
            // LogErrs is inverted in the view: "FALSE", meaning not errors only, shows the full
            // log as on.
            this.mView.setLogFile(this.mHwInfos.getHwInfoItem(LOG_JUST_ERR).equals("FALSE")
            );
            this.mView.setDevSerNumber(this.getDevSerNum());
            // The chip clock exists only for type 3.
            if (this.mMpxType == 3) {
                if (this.mReadoutType == USB) {
                    this.mView.setTpxClock(
                            Math.pow(2, Integer.valueOf(this.mHwInfos.getHwInfoItem(TPX_CLOCK))) * 10
                    );
                } else {
                    this.mView.setTpxClock(Double.valueOf(this.mHwInfos.getHwInfoItem(TPX_CLOCK)));
                }
            }
            // Burst mode is shown only for FITPIX.
            if (this.mReadoutType != FITPIX) { return; }
            int[] mode = new int[1];
            if (this.mFuncs.mpxCtrlGetAcqMode(this.mDevID, mode) == 0) {
                // Bit 12 of the acquisition mode, value 4096, is the burst flag that BurstHandler
                // toggles.
                this.mView.setBurstMode((mode[0] & 0b1000000000000) > 0);
            }
        }
        catch (Exception ex) {}
    }

    private void getHwValuesFileDevice() {
        this.mView.setFileDir(this.mHwInfos.getHwInfoItem(FILE_NAME));
        this.mView.setNextFile(this.mHwInfos.getHwInfoItem(NEXT_FILE));
        this.mView.setNextFrame(this.mHwInfos.getHwInfoItem(NEXT_FRAME));
        String stopOnLast = this.mHwInfos.getHwInfoItem(STOP_ON_LAST);
        // A null item leaves the checkbox as it was.
        if (stopOnLast != null) {
            this.mView.setStopOnLast(stopOnLast.equals("TRUE"));
        }
    }

    /**
     * Takes the text after the first ": " of the name item; FITPIX also keeps just its first
     * space-separated word. For example, "Dev: A1 B2" gives "A1 B2", or "A1" for FITPIX. A null
     * item or a missing separator gives "".
     */
    private String getDevSerNum() {
        try {
            String serInfo = this.mHwInfos.getHwInfoItem(NAMESN);
            serInfo = serInfo.split(": ")[1];
            if (this.mReadoutType == FITPIX) { serInfo = serInfo.split(" ")[0]; }
            return serInfo;
        } catch (Exception ex) { return ""; }
    }

    /**
     * Each observer writes the user's value and then shows what the device reports back. Changing
     * the file name refreshes all four file fields.
     */
    private void registerObserversFileDevice() {
        this.mView.registerFileDir(new Observer<String>() {
            @Override
            public void update(Observable<String> observable, String arg) {
                mHwInfos.setHwInfoItem(FILE_NAME, String.valueOf(arg));
                try { getHwValuesFileDevice(); }
                catch (Exception ex) {}
            }
        });
        this.mView.registerNextFile(new Observer<String>() {
            @Override
            public void update(Observable<String> observable, String arg) {
                mHwInfos.setHwInfoItem(NEXT_FILE, String.valueOf(arg));
                try { mView.setNextFile(mHwInfos.getHwInfoItem(NEXT_FILE)); }
                catch (Exception ex) {}
            }
        });
        this.mView.registerNextFrame(new Observer<String>() {
            @Override
            public void update(Observable<String> observable, String arg) {
                mHwInfos.setHwInfoItem(NEXT_FRAME, String.valueOf(arg));
                try { mView.setNextFrame(mHwInfos.getHwInfoItem(NEXT_FRAME)); }
                catch (Exception ex) {}
            }
        });
        this.mView.registerStopOnLast(new Observer<Boolean>() {
            @Override
            public void update(Observable<Boolean> observable, Boolean arg) {
                mHwInfos.setHwInfoItem(STOP_ON_LAST, String.valueOf(arg));
                try { mView.setStopOnLast(mHwInfos.getHwInfoItem(STOP_ON_LAST).equals("TRUE")); }
                catch (Exception ex) {}
            }
        });
    }

    /**
     * Observers for the hardware readouts; each edit goes to the device and the view shows the
     * read-back value.
     */
    private void registerObservers() {
        this.mView.registerBiasObserver(new Observer<Double>() {
            @Override
            public void update(Observable<Double> observable, Double arg) { setBias(arg); }
        });
        this.mView.registerTpxClockObserver(new Observer<Double>() {
            @Override
            public void update(Observable<Double> observable, Double arg) {
                // Clock edits from other detector types are ignored.
                if (mMpxType != 3) { return; }
                setTimepixClock(arg);
            }
        });
        this.mView.registerMpxPowerObserver(new Observer<Boolean>() {
            @Override
            public void update(Observable<Boolean> observable, Boolean arg) {
                try {
                    mHwInfos.setHwInfoItem(MPX_POWER, arg? "TRUE" : "FALSE");
                    mView.setMpxPower(mHwInfos.getHwInfoItem(MPX_POWER).equals("TRUE"));
                } catch (Exception ex) {}
            }
        });
        this.mView.registerLogFileObserver(new Observer<Boolean>() {
            @Override
            public void update(Observable<Boolean> observable, Boolean arg) {
                try {
                    // The checkbox is inverted into LogErrs: checked stores "FALSE".
                    mHwInfos.setHwInfoItem(LOG_JUST_ERR, arg? "FALSE" : "TRUE");
                    mView.setLogFile(mHwInfos.getHwInfoItem(LOG_JUST_ERR).equals("FALSE"));
                } catch (Exception ex) {}
            }
        });
        this.mView.registerThlDacObserver(new Observer<Double>() {
            @Override
            public void update (Observable<Double> observable, Double arg) {
                // The slider's double is cut to a short and stored at the threshold index of the
                // current DAC set. The indicator turned on here is cleared only once setDacValues
                // gets the device lock.
                double val = arg;
                mDacs[mThlDacIndex] = (short) val;
                mView.setDacProcessing(true);
                setDacValues();
            }
        });
        this.mView.registerShowAdvancedObserver(new Observer<Boolean>() {
            @Override
            public void update(Observable<Boolean> observable, Boolean arg) {
                // Kept in the field so saveSettings persists the latest choice.
                mShowAdvancedPanel = arg;
                mView.showAdvancedPanel(mShowAdvancedPanel);
            }
        });
        this.mView.registerBurstObserver(new BurstHandler());
        this.mView.registerDigitalTestObserver(new DigitalTestHandler());
    }

    /**
     * Flips only bit 12 of the current acquisition mode and leaves the other bits as read. It then
     * sets the polarity to the value just read from the device. Each step stops on a nonzero
     * status, and the handler does nothing for readouts other than FITPIX.
     */
    class BurstHandler implements Observer<Boolean> {
        public void update(Observable obs, Boolean burstOn) {
            if (mReadoutType != FITPIX) {  return; }
            int[] mode = new int[1];
            if (mFuncs.mpxCtrlGetAcqMode(mDevID, mode) != 0) { return; }
            if (burstOn) { mode[0] |= (1 << 12); }
            else { mode[0] &= ~(1 << 12); }
            if (mFuncs.mpxCtrlSetAcqMode(mDevID, mode[0]) != 0) { return; }
            boolean[] polarity = new boolean[1];
            if (mFuncs.mpxCtrlGetPolarity(mDevID, polarity) != 0) { return; }
            mFuncs.mpxCtrlSetPolarity(mDevID, polarity[0]);
        }
    }

    /**
     * Runs the device digital test and shows good and bad pixel counts with percentages of the
     * device pixel count. For example, 65000 good of 65536 gives 99.18% good and 536 bad at 0.82%.
     * Nothing is shown when the test returns a nonzero status.
     */
    class DigitalTestHandler implements Observer<Object> {
        public void update(Observable obs, Object arg) {
            long[] goodPixels = new long[1];
            int[] frameID = new int[1];
            frameID[0] = 0;
            goodPixels[0] = 0;
            int totalPixels = mDeviceInfo.pixCount;
            if (mFuncs.mpxCtrlPerformDigitalTest(mDevID, goodPixels, frameID,
                    true, 0.0) == 0) {
                double goodPerc = 100.0 * goodPixels[0] / totalPixels; //long to double
                String result =
                        String.format("Good: %d \t(%.2f%%),  ", goodPixels[0], goodPerc) +
                                String.format("Bad: %d \t(%.2f%%)",
                                        (totalPixels - goodPixels[0]), 100.0 - goodPerc);
                mView.setDigTestResult(result);
            }
        }
    }
}
