/*
 * Builds and drives the Swing control window for one device: an acquisition form, a progress
 * panel, optional filter, comment, log and device-specific panels, a mini layout, and a menu bar
 * of file, acquisition, option, view and debug commands. The class does no device work itself;
 * most user actions become a notification on an Observable field or on an observable menu item,
 * and whoever subscribed through the register methods at the end carries them out. Data comes back
 * in through setAcqParameters, fillFilterChain, setAcqProgress, setLogMessages and
 * setUiEnableState, and getAcqParameters reads the form into the shared AcqParameters object.
 * setAcqParameters and fillFilterChain pause mAcqParamsObservable so their own widget changes are
 * not reported as user edits. layoutFrame rebuilds the main panel from the view style and the View
 * menu check states, so code that changes those states calls it afterwards.
 */
package cz.renvelin.pixelman.jmpxctrlui;

import cz.renvelin.pixelman.jmpxctrlui.data.AcqParameters;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqStatus;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.dialogs.SaveFrameDialog;
import cz.renvelin.pixelman.shared.gui.Colors;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.ObservableJChbMenuItem;
import cz.renvelin.pixelman.shared.gui.ObservableJMenuItem;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.gui.TitledPanel;
import cz.renvelin.pixelman.shared.gui.validation.DecimalRangeValidator;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.multidevmgr.DevView;
import cz.renvelin.pixelman.shared.multidevmgr.DevViewInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

/**
 * Device view with two layouts chosen by the inherited mViewStyle: 0 shows the full form and
 * status panels, 1 shows only a progress bar, a summary label and a second Start/Abort button.
 * mFrame, mParentFrame, mViewStyle and mDockingMenu are not declared here and come from DevView.
 */
public class MpxDeviceView extends DevView {
// <editor-fold desc="Constants">        

    public static final String FILTER_CHAIN_NONE = "None";
    //button text
    public static final String BTN_START_STARTTXT = "Start";
    /**
     * The Start button's caption doubles as its state: onBtnStartClicked compares jBtnStart's text
     * with BTN_START_STARTTXT to choose between the start and abort notifications, so the two
     * captions must stay different strings.
     */
    public static final String BTN_START_ABORTTXT = "Abort";
    //frame types
    public static final int FRAMETYPE_SEPARATE_WINDOW = 0;
    public static final int FRAMETYPE_JUST_PANEL = 1;
    //mpx modes
    public static final int MENU_MODE_MEDIPIX = 0;
    /**
     * Payloads of mMenuSetModeObservable, one per item of the Set Mode submenu, wrapped in an
     * Integer by the item's action listener.
     */
    public static final int MENU_MODE_TIMEOVER = 1;
    public static final int MENU_MODE_TIMEPIXHIT = 2;
    public static final int MENU_MODE_TIMEPIX = 3;
    //mpx pix config reset modes    
    public static final int MENU_ALL = 0;
    /**
     * Pixel configuration part codes: the Reset submenu sends one alone through
     * mMenuResetPixCfgObservable, and the ASCII load and save submenus send one as the second
     * element of a {fileName, Integer} pair. MENU_ALL is used only by the reset items and
     * MENU_MODE only by load and save of the mode mask.
     */
    public static final int MENU_MASKED = 1;
    public static final int MENU_TEST = 2;
    public static final int MENU_THL = 3;
    public static final int MENU_THH = 4;
    public static final int MENU_MODE = 5;
    //constants used for check if value is correctly inserted
    public static final double MIN_DELAY_VAL = 0;
    /**
     * Bounds handed to the DecimalRangeValidator instances in initComponents: the delay field gets
     * 0 to 1e9 and the acquisition time field 1e-9 to 1e9.
     */
    public static final double MAX_DELAY_VAL = 1e9;
    public static final double MIN_ACQ_TIME = 1e-9;
    public static final double MAX_ACQ_TIME = 1e9;
    //status messages
    private static final String ACQ_ABORTED = "Acquisition aborted.";    
    /**
     * Two captions for the same count label; changeAcqType shows COUNT_LIMIT_TEXT for acquisition
     * type index 2 ("Int. count lim.") and ACQ_COUNT_TEXT for every other type.
     */
    private static final String ACQ_COUNT_TEXT = "Acq. count:";
    private static final String COUNT_LIMIT_TEXT = "Count limit:";
    /**
     * The dash is also the initial text of every progress value label and matches the text
     * getValidText returns for a negative value, so "no data yet" and "invalid value" look the
     * same.
     */
    public static final String ACQ_STAT_READY = "-";
    public static final String ACQ_STAT_DACS = "DACs...";
    public static final String ACQ_STAT_PIXCFG = "Pix.Cfg...";
    public static final String ACQ_STAT_ACQ = "Acquiring...";
    public static final String ACQ_STAT_WAITING = "Waiting...";
    public static final String ACQ_STAT_READING = "Reading...";
    public static final String ACQ_STAT_ERROR = "Error !";

    /**
     * Indexed directly by AcqStatus.status, so a position is a status code: 0 is ready and 6 is
     * error. setAcqProgress also tests status == 6 for the red colour, so reordering this list
     * breaks both; a status outside 0..6 throws ArrayIndexOutOfBoundsException in setAcqProgress.
     */
    private static final String[] ACQ_STATS = { //list used for setting status according to current acq status
        ACQ_STAT_READY,
        ACQ_STAT_DACS,
        ACQ_STAT_PIXCFG,
        ACQ_STAT_ACQ,
        ACQ_STAT_WAITING,
        ACQ_STAT_READING,
        ACQ_STAT_ERROR};
// </editor-fold>
// <editor-fold desc="Private data">    

    private ExponentialFormat mExpFormat = new ExponentialFormat();
    /**
     * The % in the suffix makes DecimalFormat multiply by 100, so a fraction of 0.425 prints as
     * "42.5 %"; mTimeFormat prints seconds with one decimal, e.g. 3.14159 becomes "3.1 s".
     */
    private DecimalFormat mPerCentFormat = new DecimalFormat("#0.0 %");
    private DecimalFormat mTimeFormat = new DecimalFormat("#0.0 s");
    //<editor-fold defaultstate="collapsed" desc=" Observables ">
    private javax.swing.SpinnerModel mRepeatSpinnerModel = new javax.swing.SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1);
    /**
     * Both spinner models start at 0, step by 1 and allow 0 to Integer.MAX_VALUE, so the spinners
     * hold Integer values, which getAcqParameters casts to Integer directly.
     */
    private javax.swing.SpinnerModel mAcqCountSpinnerModel = new javax.swing.SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1);
    /**
     * Filled by createMenu and installed on mFrame there; getMainMenuBar exposes the same
     * instance.
     */
    private JMenuBar mMenuBar = new javax.swing.JMenuBar();
    /**
     * Compared in setUiEnableState: exactly 3 enables the Set Mode submenu and the mode mask load
     * and save items, 4 or more enables Specific Acq. Settings. setMpxType only stores it, so the
     * menus follow at the next setUiEnableState call.
     */
    private int mMpxType = 2;
    /**
     * Number of acquisitions between refreshes, 0 meaning off; the matching "each Xth acq"
     * check-box item is kept selected exactly when the stored count is above 0.
     */
    private int mRefreshDACsFrames = 0;
    private int mRefreshPixCfgFrames = 0;
    /**
     * Replaced by setAcqParameters and filled in place by getAcqParameters, so each
     * getAcqParameters call returns the same object until the next setAcqParameters, and earlier
     * references see later values.
     */
    private AcqParameters mAcqParams = new AcqParameters();
    //device specific panel
    private DevViewInterface mDevSpecificPanel = null;
    /**
     * Whether the device-specific frame shows its content; toggled by the frame's hide button and
     * set by setDevSpecificPanelVisible, and read by layoutFrame to decide whether an extra
     * growing row is reserved.
     */
    private boolean mDevSpecificPanelVisible = false;

    //observables
    private Observable<Object> mStartObservable = new Observable();
    /**
     * Every Observable here is fired only from this class's listeners and handlers; subscribers
     * attach through the register methods at the end of the class, and the generic type names the
     * payload each one carries.
     */
    private Observable<Object> mAbortObservable = new Observable();
    private Observable<Object> mClearLogObservable = new Observable();
    private Observable<Integer> mMenuSetModeObservable = new Observable();
    private Observable<Integer> mMenuResetPixCfgObservable = new Observable();
    private Observable<Object[]> mMenuLoadAsciiObservable = new Observable();
    private Observable<Object[]> mMenuSaveAsciiObservable = new Observable();
    /**
     * Fires with no payload whenever a value of the acquisition form changes, so the values have
     * to be read back through getAcqParameters; paused while setAcqParameters, setFilterChain and
     * fillFilterChain change widgets themselves.
     */
    private Observable<Object> mAcqParamsObservable = new Observable();
    private Observable<String> mCommentChangeObservable = new Observable();
    /**
     * Fires when the filter-chain popup is about to open and at the end of setAcqParameters; it is
     * exposed as registerFilterChainNeedRefreshObserver, and fillFilterChain is the entry point
     * for a new list of chain names.
     */
    private Observable<Object> mFilterChainOpenedObservable = new Observable();
    /**
     * Carry the count entered in the refresh dialogs, sent only when the input parsed as an
     * integer.
     */
    private Observable<Integer> mRefreshDacsFramesObservable = new Observable();
    private Observable<Integer> mRefreshPixCfgFramesObservable = new Observable();
    private Observable<String> mDevSpecificUndockObservable = new Observable();
    /**
     * Carries the new visibility after each press of the device-specific frame's hide button.
     */
    private Observable<Boolean> mDevSpecificHideObservable = new Observable();
// </editor-fold>

// </editor-fold>
// <editor-fold desc="Constructor">    

    public MpxDeviceView(int frameType) {
        // Order matters: createMenu fills and installs the menu bar, initComponents creates the
        // panels including jPnlDevSpecificFrame and lays them out, and only then can addHandlers
        // attach listeners to that frame, which would still be null before initComponents.
        super();
        this.mFrame.setResizable(true);

        createMenu();
        initComponents();

        addHandlers();

        // Sizes the frame to the panels just laid out; layoutFrame packs again every time it
        // rebuilds the layout.
        mFrame.pack();
    }

// </editor-fold>
// <editor-fold desc="Essential methods"> 
    
    protected JPanel getMainPanel() {
        // Returns the panel that layoutFrame empties and refills, so its content changes with the
        // view style and the View menu.
        return jPnlMainPanel;
    }

    protected JMenuBar getMainMenuBar() {
        return mMenuBar;
    }

    /**
     * Keeps exactly one of the Dock and Undock items enabled: when isDocked() reports the view as
     * docked only Undock can be chosen, otherwise only Dock.
     */
    @Override
    public void setDockViewID(String dockViewID) {
        super.setDockViewID(dockViewID);
        boolean docked = isDocked();
        jMitDocked.setEnabled(!docked);
        jMitUnDocked.setEnabled(docked);
    }

    /**
     * mViewStyle selects the branch in layoutFrame (0 normal, 1 mini), so the frame is rebuilt
     * right after the new style is stored.
     */
    @Override
    public void setViewStyle(int viewStyle) {
        super.setViewStyle(viewStyle);
        layoutFrame();
    }

    /**
     * binds DevViewInterface to device view
     * @param view DevViewInterface - object implementing device specific view panel
     */
    public void setDevSpecificPanel(DevViewInterface view) {
        // The view style is pushed to the view before its panel is fetched, so the panel obtained
        // already matches the current style. Passing null clears both the panel and the frame
        // title; layoutFrame then leaves the device-specific frame out of the layout.
        mDevSpecificPanel = view;
        if (view != null) {
            view.setViewStyle(mViewStyle);
        }
        jPnlDevSpecificPanel = (view != null) ? view.getViewPanel() : null;
        jPnlDevSpecificFrame.setTitle((view != null) ? view.getViewTitle() : null);
        layoutFrame();
    }

// </editor-fold>
// <editor-fold desc="Event handlers / triggers">    

    private void onChbRepeatClicked(ActionEvent evt) {
        // Enable states are recomputed from the check box first, so the form is consistent when
        // observers are told the repeat setting changed.
        adjustGuiRepeatEnabled();
        mAcqParamsObservable.notifyObservers();
    }

    /**
     * The path field, its selector button, the format combo and Single file follow the check box
     * before observers hear of the change.
     */
    private void onChbFileOutputClicked(java.awt.event.ActionEvent evt) {
        adjustGuiFileOutputEnabled();
        mAcqParamsObservable.notifyObservers();
    }

    /**
     * Shows the file dialog in save mode (first argument false, as in the other save handlers); a
     * null result, as from a cancelled dialog, leaves the path text unchanged and sends nothing.
     */
    private void onBtnFileOutputSelClicked(java.awt.event.ActionEvent evt) {

        String fileName = OpenSaveFileDialog.showDialog(false, jPnlMainPanel, "File output", OpenSaveFileDialog.ALL_FILES);
        if (fileName != null) {
            jEdtFileOutput.setText(fileName);
            mAcqParamsObservable.notifyObservers();
        }

    }

    /**
     * Shared by both Start buttons and by the Start and Abort menu items: which observable fires
     * depends only on jBtnStart's current caption, not on the trigger. For example, after
     * setUiEnableState(false) the caption is "Abort", so any of the four triggers notifies
     * mAbortObservable.
     */
    private void onBtnStartClicked(java.awt.event.ActionEvent evt) {
        if (jBtnStart.getText().equals(BTN_START_STARTTXT)) {
            mStartObservable.notifyObservers();
        } else {
            mAbortObservable.notifyObservers();
        }
    }

    /**
     * JComboBox sends an item event for the deselected and for the newly selected item, so this
     * can run twice per change; the filter output controls are updated before each notification.
     */
    private void onCmbFilterChainChanged(ItemEvent ie) {
        adjustGuiFilterChain();
        mAcqParamsObservable.notifyObservers();
    }

    /**
     * Same pattern as the file output selector, but fills the filter output path.
     */
    private void onBtnFileNameClicked(java.awt.event.ActionEvent evt) {
        String fileName = OpenSaveFileDialog.showDialog(false, jPnlMainPanel, "Filter output", OpenSaveFileDialog.ALL_FILES);
        if (fileName != null) {
            jEdtFilterOutput.setText(fileName);
            mAcqParamsObservable.notifyObservers();
        }
    }

    /**
     * Open-mode dialog limited to configuration files; the chosen path is sent as a String through
     * the menu item's own observable, and nothing is sent when the dialog returns null.
     */
    private void onLoadConfig() {

        String fileName = OpenSaveFileDialog.showDialog(true, jPnlMainPanel, "Open config", OpenSaveFileDialog.MPX_CONFIG_FILTER);
        if (fileName != null) {
            jMitLoadConfig.getObservable().notifyObservers(fileName);
        }

    }

    /**
     * Save-mode counterpart of onLoadConfig, using the same file filter.
     */
    private void onSaveConfig() {
        String fileName = OpenSaveFileDialog.showDialog(false, jPnlMainPanel, "Save config", OpenSaveFileDialog.MPX_CONFIG_FILTER);
        if (fileName != null) {
            jMitSaveConfig.getObservable().notifyObservers(fileName);
        }
    }

    /**
     * Binary pixel configuration load; same null-means-nothing rule as the other dialogs.
     */
    private void onLoadBinPixCfg() {
        String fileName = OpenSaveFileDialog.showDialog(true, jPnlMainPanel, "Load binary config", OpenSaveFileDialog.MPX_BINARY_FILTER);
        if (fileName != null) {
            jMitLoadBinPixCfg.getObservable().notifyObservers(fileName);
        }
    }

    /**
     * Save-mode counterpart of onLoadBinPixCfg.
     */
    private void onSaveBinPixCfg() {
        String fileName = OpenSaveFileDialog.showDialog(false, jPnlMainPanel, "Save binary config", OpenSaveFileDialog.MPX_BINARY_FILTER);
        if (fileName != null) {
            jMitSaveBinPixCfg.getObservable().notifyObservers(fileName);
        }
    }

    /**
     * Loads a frame through the frame-description filter; the path is the only payload.
     */
    private void onLoadFrames() {
        String fileName = OpenSaveFileDialog.showDialog(true, jPnlMainPanel, "Load frame", OpenSaveFileDialog.MPX_FRAMEDSC_FILTER);
        if (fileName != null) {
            jMitLoadFrames.getObservable().notifyObservers(fileName);
        }
    }

    /**
     * Uses SaveFrameDialog instead of the generic file dialog so the file flags chosen in it
     * travel with the name: the payload is {fileName, Integer flags}, matching the Object[] type
     * of jMitSaveFrames.
     */
    private void onSaveFrames() {
        SaveFrameDialog dialog = new SaveFrameDialog();
        String fileName = dialog.show(mParentFrame);

        if (fileName != null) {
            jMitSaveFrames.getObservable().notifyObservers(new Object[]{fileName, new Integer(dialog.getFileFlags())});
        }
    }

    /**
     * showInputDialog returns null on Cancel, and Integer.parseInt throws NumberFormatException
     * for null or non-numeric text; the exception is swallowed, so the old count stays and nothing
     * is notified. Entering "5" stores and notifies 5 and leaves the item checked; entering "0"
     * stores and notifies 0 and leaves it unchecked.
     */
    private void onRefreshDACsFrames() {
        String value = JOptionPane.showInputDialog(mFrame, "Insert number of acq. after which DACs will be refreshed (0 = off):", mRefreshDACsFrames);
        try {
            mRefreshDACsFrames = Integer.parseInt(value);
            mRefreshDacsFramesObservable.notifyObservers(mRefreshDACsFrames);
        } catch (Exception ex) {

        }
        //we need to recheck checbox because when user selects "Cancel" button then original
        //value must be restored
        jMitRefreshDACsFrames.setSelected(mRefreshDACsFrames > 0);

    }

    /**
     * Same flow as onRefreshDACsFrames, using the pixel configuration count, its observable and
     * its check-box item.
     */
    private void onRefreshPixCfgFrames() {
        String value = JOptionPane.showInputDialog(mFrame, "Insert number of acq. after which Pixel Configuration will be refreshed (0 = off):", mRefreshPixCfgFrames);
        try {
            mRefreshPixCfgFrames = Integer.parseInt(value);
            mRefreshPixCfgFramesObservable.notifyObservers(mRefreshPixCfgFrames);
        } catch (Exception ex) {

        }
        //we need to recheck checbox because when user selects "Cancel" button then original
        //value must be restored
        jMitRefreshPixCfgFrames.setSelected(mRefreshPixCfgFrames > 0);

    }

    /**
     * index is one of the MENU_* part codes; observers receive {fileName, Integer index}, e.g. a
     * path paired with 1 for Load Mask Bits.
     */
    private void onLoadAsciiConfigChange(int index) {
        String fileName = OpenSaveFileDialog.showDialog(true, jPnlMainPanel, "Open Pixel configuration", OpenSaveFileDialog.MPX_ASCII_FILTER);
        if (fileName != null) {
            mMenuLoadAsciiObservable.notifyObservers(new Object[]{fileName, new Integer(index)});
        }
    }

    /**
     * Save-mode counterpart of onLoadAsciiConfigChange with the same {fileName, Integer index}
     * payload.
     */
    private void onSaveAsciiConfigChange(int index) {
        String fileName = OpenSaveFileDialog.showDialog(false, jPnlMainPanel, "Save Pixel configuration", OpenSaveFileDialog.MPX_ASCII_FILTER);
        if (fileName != null) {
            mMenuSaveAsciiObservable.notifyObservers(new Object[]{fileName, new Integer(index)});
        }
    }
// </editor-fold>
// <editor-fold desc="Implementation">

    private void adjustGuiRepeatEnabled() {
        // Ties the delay and repeat inputs to both the Repeat check box and the acquisition time
        // field: setUiEnableState disables jEdtAcqTime while acquiring or for acquisition type 3,
        // and then these inputs stay disabled even with Repeat checked.
        jEdtDelay.setEnabled(jChbRepeat.isSelected() && jEdtAcqTime.isEnabled());
        jSpnRepeat.setEnabled(jChbRepeat.isSelected() && jEdtAcqTime.isEnabled());
    }

    /**
     * Looks only at the check box; the acquisition type and running state, which setUiEnableState
     * also weighs, are not considered here.
     */
    private void adjustGuiFileOutputEnabled() {
        jEdtFileOutput.setEnabled(jChbFileOutput.isSelected());
        jBtnFileOutputSel.setEnabled(jChbFileOutput.isSelected());
        jCmbFileOutput.setEnabled(jChbFileOutput.isSelected());
        jChbSingleFile.setEnabled(jChbFileOutput.isSelected());

    }

    /**
     * Index 0 is "None", so the format combo, path field and selector button are usable only while
     * a real chain is selected.
     */
    private void adjustGuiFilterChain() {
        jCmbFilterOutputType.setEnabled(jCmbFilterChain.getSelectedIndex() > 0);
        jEdtFilterOutput.setEnabled(jCmbFilterChain.getSelectedIndex() > 0);
        jBtnFilterOutputSel.setEnabled(jCmbFilterChain.getSelectedIndex() > 0);
    }

    /**
     * Selects a chain by name, falling back to item 0 ("None") when getIndexOf finds nothing (it
     * returns -1, also for a null name) or the lookup throws. Notifications are paused around the
     * change so the selection is not reported as a user edit.
     */
    private void setFilterChain(String filterChain) {
        mAcqParamsObservable.pauseNotifications(true);
        try {          //try to found desired filter in current list
            int index = ((DefaultComboBoxModel) jCmbFilterChain.getModel()).getIndexOf(filterChain);
            jCmbFilterChain.setSelectedIndex((index >= 0) ? index : 0);
        } catch (Exception e) { //on error select "none"
            jCmbFilterChain.setSelectedIndex(0);
        }
        mAcqParamsObservable.pauseNotifications(false);
    }

    /**
     * Shows the formatted text only for a non-negative raw value; e.g. totalTime -1 gives "-"
     * instead of "-1.0 s", while 0 still gives "0.0 s".
     */
    private String getValidText(String text, double numberThatShouldBePositive) {
        //this way problem in device is shown
        return (numberThatShouldBePositive < 0) ? "-" : text;
    }

    /**
     * Index 2 is "Int. count lim." in strAcqType, where the spinner holds a limit rather than a
     * count. setUiEnableState(true) recomputes every type-dependent enable state (index 3 disables
     * time, count and file output) and also sets both buttons to "Start" and enables the idle
     * menus.
     */
    private void changeAcqType(int index) {
        if (index == 2) {
            jLblAcqCount.setText(COUNT_LIMIT_TEXT);
        } else {
            jLblAcqCount.setText(ACQ_COUNT_TEXT);
        }
        setUiEnableState(true); //-to set right enable state for new acq type
    }

    /**
     * Flips the stored visibility, applies it to the frame, rebuilds the layout so the growing row
     * is added or removed, then reports the new state.
     */
    private void onDevSpecificPanelHideButtonClicked() {
        mDevSpecificPanelVisible = !mDevSpecificPanelVisible;
        jPnlDevSpecificFrame.setContentVisible(mDevSpecificPanelVisible);
        layoutFrame();
        mDevSpecificHideObservable.notifyObservers(mDevSpecificPanelVisible);
    }
// </editor-fold>    
// <editor-fold desc="Public methods">

    public void setAcqParameters(AcqParameters parameters) {

        // Each indexed setter is wrapped so a failing value selects index or value 0 instead of
        // aborting the whole update; e.g. acqType 7 with four types makes setSelectedIndex throw
        // IllegalArgumentException and "Frames" is selected. The enable-state helpers run at the
        // end, after the check boxes they read have been set.
        mAcqParamsObservable.pauseNotifications(true);
        mAcqParams = parameters;
        // set values to components
        try { //try to set value
            jCmbAcqType.setSelectedIndex(parameters.acqType);
        } catch (Exception ex) {
            //on error set 0
            jCmbAcqType.setSelectedIndex(0);
        }
        try { //try to set value
            jSpnAcqCount.setValue(parameters.acqCount);
        } catch (Exception ex) {
            //on error set 0
            jSpnAcqCount.setValue(0);
        }
        try { //try to set value
            jCmbFileOutput.setSelectedIndex(SharedFuncs.getIndexFromFileFlags(parameters.fileOutputType));
        } catch (Exception ex) {
            //on error set 0
            jCmbFileOutput.setSelectedIndex(0);
        }
        try { //try to set value
            jSpnRepeat.setValue(parameters.repeatCount);
        } catch (Exception e) {
            //on error set 0
            jSpnRepeat.setValue(0);
        }
        try { //try to set value
            jCmbFilterOutputType.setSelectedIndex(SharedFuncs.getIndexFromFileFlags(parameters.filterOutputType));
        } catch (Exception e) {
            //on error set 0
            jCmbFilterOutputType.setSelectedIndex(0);
        }
        // A null or empty name selects by the stored filterChainID; a name goes through
        // setFilterChain, which falls back to "None" when that chain is no longer in the list.
        if (parameters.filterChain == null || parameters.filterChain.equals("")) {
            jCmbFilterChain.setSelectedIndex((int) parameters.filterChainID);
        } else {
            setFilterChain(parameters.filterChain);
        }
        mFilterChainOpenedObservable.notifyObservers(); //call to notify which filter chain should be selected from list
        // Times are shown with the same ExponentialFormat that getAcqParameters parses and that
        // the formatted fields were created with.
        jEdtAcqTime.setText(mExpFormat.format(parameters.acqTime));
        jChbFileOutput.setSelected(parameters.fileOutputEnabled);
        jEdtFileOutput.setText(parameters.fileOutput);
        jChbRepeat.setSelected(parameters.repeatEnabled);
        jChbSingleFile.setSelected(parameters.singleFile);
        jEdtDelay.setText(mExpFormat.format(parameters.delay));
        jEdtFilterOutput.setText(parameters.filterOutput);
        adjustGuiRepeatEnabled();
        adjustGuiFileOutputEnabled();
        adjustGuiFilterChain();
        mAcqParamsObservable.pauseNotifications(false);
    }

    /**
     * Reads every widget into the held mAcqParams and returns that object. Time and delay text is
     * upper-cased and parsed from position 0. The single delay is copied into delayFrom and
     * delayTo.
     */
    public AcqParameters getAcqParameters() {
        mAcqParams.acqType = jCmbAcqType.getSelectedIndex();
        mAcqParams.acqCount = ((Integer) jSpnAcqCount.getValue());
        mAcqParams.acqTime = mExpFormat.parse(jEdtAcqTime.getText().toUpperCase(), 0).doubleValue();
        mAcqParams.fileOutputEnabled = jChbFileOutput.isSelected();
        mAcqParams.fileOutputType = SharedFuncs.getFileFlagsFromIndex(jCmbFileOutput.getSelectedIndex());
        mAcqParams.fileOutput = jEdtFileOutput.getText();
        mAcqParams.repeatCount = (Integer) jSpnRepeat.getValue();
        mAcqParams.repeatEnabled = jChbRepeat.isSelected();
        mAcqParams.singleFile = jChbSingleFile.isSelected();
        mAcqParams.delay = mExpFormat.parse(jEdtDelay.getText().toUpperCase(), 0).doubleValue();
        mAcqParams.delayFrom = mAcqParams.delay;
        mAcqParams.delayTo = mAcqParams.delay;
        // For index 0 this stores the literal "None"; a later setAcqParameters with that name goes
        // through setFilterChain and selects index 0 again.
        mAcqParams.filterChain = (String) jCmbFilterChain.getSelectedItem();
        mAcqParams.filterOutputType = SharedFuncs.getFileFlagsFromIndex(jCmbFilterOutputType.getSelectedIndex());
        mAcqParams.filterOutput = jEdtFilterOutput.getText();
        mAcqParams.filterChainID = jCmbFilterChain.getSelectedIndex();
        // Filter output follows the chain selection alone: index 0 gives false, any other index
        // true, whatever the path field holds.
        mAcqParams.filterOutputEnabled = (mAcqParams.filterChainID > 0);

        return mAcqParams;
    }

    /**
     * A null list is ignored and keeps the current items. Otherwise the model is rebuilt as "None"
     * followed by the given names, in order, and the previous selection is restored by name. E.g.
     * with "B" selected and the new list [A, C], the items become None, A, C and None is selected.
     */
    public void fillFilterChain(List<String> filterChains) {
        if (filterChains == null) {
            return;
        }
        mAcqParamsObservable.pauseNotifications(true);
        DefaultComboBoxModel filterChainModel = (DefaultComboBoxModel) jCmbFilterChain.getModel();
//save filter name that was selected before refreshing
        String selectedFilterChain = (String) jCmbFilterChain.getSelectedItem();
        filterChainModel.removeAllElements();
        filterChainModel.addElement(FILTER_CHAIN_NONE); //always use element with name "none"
        for (String item : filterChains) {
            filterChainModel.addElement(item);
        }
        setFilterChain(selectedFilterChain); //restores filter name that was selected before refreshing
        mAcqParamsObservable.pauseNotifications(false);
    }

    /**
     * Every value goes through getValidText with its raw number, so any negative field shows as
     * "-". Example: totalProgress 0.25 prints "25.0 %", acqIndex 3 with acqCount 10 prints "3/10",
     * and acqIndex -1 prints "-".
     */
    public void setAcqProgress(AcqStatus acqStatus) {
        jLblStatTotalProg.setText(getValidText(mPerCentFormat.format(acqStatus.totalProgress), acqStatus.totalProgress));
        jLblStatTotalTime.setText(getValidText(mTimeFormat.format(acqStatus.totalTime), acqStatus.totalTime));
        jLblStatAcq.setText(getValidText(String.format("%d/%d", acqStatus.acqIndex, acqStatus.acqCount), acqStatus.acqIndex));
        jLblStatAcqProg.setText(getValidText(mPerCentFormat.format(acqStatus.acqProgress), acqStatus.acqProgress));
        jLblStatWaitTime.setText(getValidText(mTimeFormat.format(acqStatus.waitTime), acqStatus.waitTime));
        // A repeatCount of 0 or less means no known total, so repeatIndex 4 shows "4/-"; a
        // negative repeatIndex takes the second branch, where getValidText turns it into "-".
        if ((acqStatus.repeatCount <= 0 && acqStatus.repeatIndex >= 0)) {
            jLblStatRepetition.setText(getValidText(String.format("%d/-", acqStatus.repeatIndex), acqStatus.repeatIndex));
        } else {
            jLblStatRepetition.setText(getValidText(String.format("%d/%d", acqStatus.repeatIndex, acqStatus.repeatCount), acqStatus.repeatIndex));
        }
        // While a trigger is awaited the run time is replaced by a fixed message.
        if (acqStatus.triggerWaiting) {
            jLblStatAcqTime.setText("Trig. waiting.");
        } else {
            jLblStatAcqTime.setText(getValidText(mTimeFormat.format(acqStatus.acqRunTime), acqStatus.acqRunTime));
        }
        //--Smaller version (mini view style)
        if (mViewStyle == 1) {
            // Mini view only: the progress bar runs from 0 to 100, so the fraction is scaled and
            // truncated, e.g. 0.256 becomes 25. The label joins total time (T) and acquisition
            // index/count (A) with the same dash rule.
            jPrbProgress.setValue((int) (acqStatus.totalProgress * 100));
            jLblProgress.setText(" T: " + getValidText(mTimeFormat.format(acqStatus.totalTime), acqStatus.totalTime)
                    + ", " + " A:" + getValidText(String.format("%d/%d ", acqStatus.acqIndex, acqStatus.acqCount), acqStatus.acqIndex));
        }

        // The status code is used as the index into ACQ_STATS.
        jLblAcqStatus.setText(ACQ_STATS[acqStatus.status]);

        // Code 6 is the last ACQ_STATS entry ("Error !"); every other status sets black again, so
        // a past error does not leave the label red.
        if (acqStatus.status == 6) { //error status
            jLblAcqStatus.setForeground(Colors.DARK_RED);
        } else {
            jLblAcqStatus.setForeground(Color.BLACK);
        }
    }

    /**
     * true means idle: controls and idle menus enabled, Abort disabled, "Start" shown; false means
     * acquiring: the reverse, with most inputs disabled. Acquisition type index 3 also disables
     * time, count, file output and Single file, mode items need mMpxType 3, and Specific Acq.
     * Settings needs 4 or more.
     */
    public void setUiEnableState(boolean enabled) {
        jMitStartAcq.setEnabled(enabled);
        jMitAbortAcq.setEnabled(!enabled);
        jMitDevSettings.setEnabled(enabled);
        jMitAcqSettings.setEnabled(enabled);
        jMitTestPulses.setEnabled(enabled);
        jMitLoadConfig.setEnabled(enabled);
        jMitSaveConfig.setEnabled(enabled);
        jMitLoadFrames.setEnabled(enabled);
        jMitSaveFrames.setEnabled(enabled);
        jMenLoadAsciiPixCfg.setEnabled(enabled);
        jMenSaveAsciiPixCfg.setEnabled(enabled);
        jMenResetPixCfg.setEnabled(enabled);
        jMitSaveBinPixCfg.setEnabled(enabled);
        jMitLoadBinPixCfg.setEnabled(enabled);
        jMitSaveConfigDef.setEnabled(enabled);
        jMitSpecAcqSettings.setEnabled(enabled && (mMpxType >= 4));
        jMenSetMode.setEnabled(enabled && (mMpxType == 3));
        jMitSaveMode.setEnabled(enabled && (mMpxType == 3));
        jMitLoadMode.setEnabled(enabled && (mMpxType == 3));
        setStartButtonText(enabled);
        jEdtAcqTime.setEnabled(enabled && (jCmbAcqType.getSelectedIndex() < 3));
        jEdtDelay.setEnabled(enabled && jChbRepeat.isSelected());
        jEdtFileOutput.setEnabled(enabled && jChbFileOutput.isSelected() && (jCmbAcqType.getSelectedIndex() < 3));
        jEdtFilterOutput.setEnabled(enabled && (jCmbFilterChain.getSelectedIndex() > 0));
        jSpnAcqCount.setEnabled(enabled && (jCmbAcqType.getSelectedIndex() < 3));
        jSpnRepeat.setEnabled(enabled && jChbRepeat.isSelected());
        jCmbAcqType.setEnabled(enabled);
        jCmbFileOutput.setEnabled(enabled && jChbFileOutput.isSelected() && (jCmbAcqType.getSelectedIndex() < 3));
        jCmbFilterChain.setEnabled(enabled);
        jCmbFilterOutputType.setEnabled(enabled && (jCmbFilterChain.getSelectedIndex() > 0));
        jChbFileOutput.setEnabled(enabled && (jCmbAcqType.getSelectedIndex() < 3));
        // The check box is enabled unconditionally, whatever value is passed in.
        jChbRepeat.setEnabled(true); //allow change also during acq
        jBtnFileOutputSel.setEnabled(enabled && jChbFileOutput.isSelected() && (jCmbAcqType.getSelectedIndex() < 3));
        jBtnFilterOutputSel.setEnabled(enabled && (jCmbFilterChain.getSelectedIndex() > 0));
        jChbSingleFile.setEnabled(enabled && (jCmbAcqType.getSelectedIndex() < 3));
    }

    /**
     * The text update is handed to SharedFuncs.runInSwingThreadWithoutWait rather than applied
     * directly. If the log panel is hidden, it is checked for any non-empty text unless that text
     * ends with "Acquisition aborted." and a newline, so an abort alone does not bring the panel
     * up. The whole log is replaced, not appended.
     */
    public void setLogMessages(final String messages) {

        SharedFuncs.runInSwingThreadWithoutWait(new Runnable() {
            @Override
            public void run() {
                //brings log panel to attention
                if (!jMitShowLogPanel.isSelected()) {
                    if (!messages.equals("") && !messages.endsWith(ACQ_ABORTED + "\n")) {
                        jMitShowLogPanel.setSelected(true);
                    }
                }
                jTxtLog.setText(messages);
            }
        });
    }

    /**
     * Sets Start/Abort text of the main and mini view start buttons
     *
     * @param start whether Start or Abort text should be set
     */
    public void setStartButtonText(boolean start) {
        // Both buttons must read alike, because onBtnStartClicked decides start versus abort from
        // jBtnStart's caption only.
        String text = (start) ? BTN_START_STARTTXT : BTN_START_ABORTTXT;
        jBtnStart.setText(text);
        jBtnStartMini.setText(text);
    }

    public void setAutoStart(boolean value) {
        jMitAutoStart.setSelected(value);
    }

    public boolean getAutoStart() {
        // Reports the check state of the Autostart item; the matching setter changes only that
        // state.
        return jMitAutoStart.isSelected();
    }

    public boolean getLoadSaveDacsPixCfg() {
        return jMitLoadSaveDacPixCfg.isSelected();
    }

    public void setLoadSaveDacsPixCfg(boolean value) {
        jMitLoadSaveDacPixCfg.setSelected(value);
    }

    public boolean getSaveSettingsBeforeAcq() {
        return jMitSaveSettingsBeforeAcq.isSelected();
    }

    public void setSaveSettingsBeforeAcq(boolean value) {
        jMitSaveSettingsBeforeAcq.setSelected(value);
    }

    public boolean getSuppressedMask() {
        return jMitSupressMaskedPix.isSelected();
    }

    public void setSuppressedMask(boolean value) {
        jMitSupressMaskedPix.setSelected(value);
    }

    /**
     * The per-start flag and the per-count number are set independently; the count item mirrors
     * frames > 0, e.g. frames 0 leaves it unchecked even when value is true. Nothing is notified,
     * unlike the dialog path.
     */
    public void setRefreshDacs(boolean value, int frames) {
        jMitRefreshDACs.setSelected(value);
        mRefreshDACsFrames = frames;
        jMitRefreshDACsFrames.setSelected(mRefreshDACsFrames > 0);
    }

    /**
     * Same as setRefreshDacs for the pixel configuration items.
     */
    public void setRefreshPixCfg(boolean value, int frames) {
        jMitRefreshPixCfg.setSelected(value);
        mRefreshPixCfgFrames = frames;
        jMitRefreshPixCfgFrames.setSelected(mRefreshPixCfgFrames > 0);
    }

    public void setPreviewVisible(boolean value) {
        jMitPreview.setSelected(value);
    }

    public JFrame getParentFrame() {
        return mParentFrame;
    }

    /**
     * Stored only; the menu enable states pick it up at the next setUiEnableState call.
     */
    public void setMpxType(int mpxType) {
        mMpxType = mpxType;
    }

    /**
     * Each show setter updates the View menu item and then rebuilds the layout, since layoutFrame
     * builds its rows from these check states.
     */
    public void setShowFilterPanel(boolean show) {
        jMitShowFilterPanel.setSelected(show);
        layoutFrame();

    }

    public void setShowLogPanel(boolean show) {
        jMitShowLogPanel.setSelected(show);
        layoutFrame();

    }

    public void setShowCommentPanel(boolean show) {
        jMitShowCommentPanel.setSelected(show);
        layoutFrame();

    }

    public JMenu getToolsMenu() {
        return mToolsMenu;
    }

    public JMenu getUtilitiesMenu() {
        return mUtilitiesMenu;
    }

    /**
     * Applies the flag to the frame without calling layoutFrame or notifying
     * mDevSpecificHideObservable, so the row reserved for the panel changes only at the next
     * layout rebuild.
     */
    public void setDevSpecificPanelVisible(boolean visible) {
        mDevSpecificPanelVisible = visible;
        jPnlDevSpecificFrame.setContentVisible(mDevSpecificPanelVisible);
    }

    /**
     * null empties the menu holder; a non-null bar is added without removing bars added before.
     * The holder is revalidated and the frame repainted so the change shows at once.
     */
    public void setDevSpecificPanelMenuBar(JMenuBar menubar) {
        if (menubar == null) {
            jPnlDevSpecificPanelMenu.removeAll();
        } else {
            jPnlDevSpecificPanelMenu.add(menubar);
        }

        jPnlDevSpecificPanelMenu.revalidate();
        mFrame.repaint();
    }

    /**
     * Sets the text without notifying mCommentChangeObservable, which fires only when the comment
     * area loses focus.
     */
    public void setFrameComment(String comment) {
        jTxtComment.setText(comment);

    }

    public boolean getDevSpecificVisible() {
        return mDevSpecificPanelVisible;

    }

    public boolean isFrameVisible() {
        return mFrame.isVisible();
    }

// </editor-fold>
// <editor-fold desc="Generated GUI">    

    private void initComponents() {
        // Creates the container panels with their MigLayout grids, fixes the widths of the narrow
        // inputs, installs the range validators, fills the sub-panels and runs the first
        // layoutFrame. jPnlMainPanel starts on mDefaultLayout, but layoutFrame sets a new layout
        // for view styles 0 and 1.
        jPnlMainPanel = new JPanel(mDefaultLayout);
        mFrame.getContentPane().add(jPnlMainPanel);

        //layout columns / rows
        jPnlAcqControl = new JPanel(new MigLayout(
                "",
                "r [grow, fill] [grow, fill] [fill] r",
                "r [] " + "r [] 6:: []" + " rel" + "[] 8::" + " [] " + "r [] r"));
        //layout columns / rows
        jPnlAcqStatus = new JPanel(new MigLayout("", " [] [grow, fill] r", "r []  []  []  []  []  []  []" + " [] [] r"));
        jPnlFilter = new JPanel(new MigLayout("", "r [] [] [grow, fill] r [] r", "r [] r [] r"));//layout columns / rows
        jPnlLog = new JPanel(new MigLayout("", "r [grow, fill] [] [] r", " r [] r [grow, fill] r"));//layout columns / rows
        jPnlComment = new JPanel(new MigLayout("", "r [grow, fill] r", " r [] r [grow, fill] r"));//layout columns / rows
        jPnlFileOutput = new JPanel(new MigLayout("", "0 [grow, fill] r [] 0 ", "0 [] 0"));//layout columns / rows
        jPnlAcqControl.setBorder(new TitledBorder("Acquisition control"));
        jPnlAcqStatus.setBorder(new TitledBorder("Progress"));
        jPnlFilter.setBorder(new TitledBorder("Filtered output"));
        jPnlDevSpecificFrame = new TitledPanel("Device Specific Parameters", new MigLayout("", "0[grow, fill]0", "0[fill]0[grow, fill]0"));
        jPnlDevSpecificPanelMenu = new JPanel(new MigLayout("", "0 [grow, fill] 0", "0 [] 0"));

        // Narrow inputs get a fixed minimum and preferred width of 100 px when SharedFuncs.isMac()
        // is true and 70 px otherwise; the file output combo gets 25 more, so 125 or 95.
        int MINWIDTH = (SharedFuncs.isMac()) ? 100 : 70;
        jCmbAcqType.setMinimumSize(new Dimension(MINWIDTH, jCmbAcqType.getMinimumSize().height));
        jCmbAcqType.setPreferredSize(new Dimension(MINWIDTH, jCmbAcqType.getPreferredSize().height));
        jSpnAcqCount.setMinimumSize(new Dimension(MINWIDTH, jSpnAcqCount.getMinimumSize().height));
        jSpnAcqCount.setPreferredSize(new Dimension(MINWIDTH, jSpnAcqCount.getPreferredSize().height));
        jCmbFileOutput.setMinimumSize(new Dimension(MINWIDTH + 25, jCmbFileOutput.getMinimumSize().height));
        jCmbFileOutput.setPreferredSize(new Dimension(MINWIDTH + 25, jCmbFileOutput.getPreferredSize().height));
        jSpnRepeat.setMinimumSize(new Dimension(MINWIDTH, jSpnRepeat.getMinimumSize().height));
        jSpnRepeat.setPreferredSize(new Dimension(MINWIDTH, jSpnRepeat.getPreferredSize().height));
        jChbFileOutput.setBorder(BorderFactory.createEmptyBorder());
        jChbRepeat.setBorder(BorderFactory.createEmptyBorder());
// text fields validation        
        jEdtAcqTime.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtAcqTime, MIN_ACQ_TIME, MAX_ACQ_TIME));
        // Each validator gets the field and its bounds from the MIN_ and MAX_ constants, with
        // mParentFrame as the owner.
        jEdtDelay.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtDelay, MIN_DELAY_VAL, MAX_DELAY_VAL));

// layout components

        layoutPanels();
        // layoutPanels fills each sub-panel once; layoutFrame only chooses which whole panels the
        // main panel holds, so it can be rerun freely.
        layoutFrame();
    }

    /**
     * Layouts are different for mini and normal view - in mini view only a few
     * components are visible
     */
    private void layoutFrame() {
        // Runs through SharedFuncs.runInSwingThread and rebuilds jPnlMainPanel from scratch. In
        // normal view the row spec grows with the shown panels, e.g. filter and log shown, comment
        // and device panel hidden give "r [] 0 [] 0 [fill, grow] 8". Acquisition control and
        // progress share the first row; each optional panel spans both columns on its own row.
        SharedFuncs.runInSwingThread(new Runnable() {
            @Override
            public void run() {
                if (mViewStyle == 0) { //normal view
                    jPnlMainPanel.removeAll();
                    String layoutY = "r [] ";
                    if (jMitShowFilterPanel.isSelected()) {
                        layoutY += "0 [] ";
                    }
                    if (jMitShowCommentPanel.isSelected()) {
                        layoutY += "0 [fill] ";
                    }
                    if (jMitShowLogPanel.isSelected()) {
                        layoutY += "0 [fill, grow] ";
                    }
                    // A growing row is reserved for the device-specific frame only when a panel is
                    // bound and visible.
                    if (mDevSpecificPanelVisible && (jPnlDevSpecificPanel != null)) {
                        layoutY += "0 [fill, grow] ";
                    }
                    layoutY += "8";

                    // main Layout
                    jPnlMainPanel.setLayout(new MigLayout("", "8 [fill, grow] 8 [fill, grow] 8",
                            layoutY));
                    //add components in grid
                    //adds panels containing controls and extra sorage for modules
                    jPnlMainPanel.add(jPnlAcqControl);
                    jPnlMainPanel.add(jPnlAcqStatus, "wrap, grow y");
                    if (jMitShowFilterPanel.isSelected()) {
                        jPnlMainPanel.add(jPnlFilter, "span 2, grow x, wrap");
                    }
                    if (jMitShowCommentPanel.isSelected()) {
                        jPnlMainPanel.add(jPnlComment, "span 2, grow x, wrap");//wrap instruction after
                    }
                    if (jMitShowLogPanel.isSelected()) {
                        jPnlMainPanel.add(jPnlLog, "span 2, grow x, wrap");//wrap instruction after
                    }
                    // The frame is added whenever a panel is bound; its content visibility follows
                    // mDevSpecificPanelVisible, so the hide button stays reachable.
                    if (jPnlDevSpecificPanel != null) {
                        jPnlDevSpecificFrame.addContent(jPnlDevSpecificPanel, "");
                        jPnlDevSpecificFrame.setContentVisible(mDevSpecificPanelVisible);
                        jPnlMainPanel.add(jPnlDevSpecificFrame, "span 2, grow x");
                    }
                }

                // The mini view drops every panel and shows only the progress bar (at least 30 px
                // wide), the summary label and the mini Start button on mMiniLayout.
                if (mViewStyle == 1) { //mini view
                    jPnlMainPanel.removeAll();
                    jPnlMainPanel.setLayout(mMiniLayout);
                    jPnlMainPanel.add(jPrbProgress, "w 30::");
                    jPnlMainPanel.add(jLblProgress);
                    jPnlMainPanel.add(jBtnStartMini);
                }
                // pack resizes the window to the new preferred size and revalidate lays out the
                // rebuilt panel, for either view style.
                mFrame.pack();
                jPnlMainPanel.revalidate();
            }
        });
    }

    /**
     * Called once from initComponents; later layoutFrame calls add or remove these panels whole
     * without refilling them.
     */
    private void layoutPanels() {
        layoutAcqCtrlPanel();
        layoutAcqStatusPanel();
        layoutFilterPanel();
        layoutCommentPanel();
        layoutLogPanel();
    }

    /**
     * Six rows in a three-column grid: captions; type, count and time inputs; file output check
     * box, format combo and Single file; the path field with its selector in a nested panel
     * spanning three columns; Repeat with the Delay caption; repeat spinner, delay field and
     * Start. jLblAcqCount is the caption changeAcqType retitles.
     */
    private void layoutAcqCtrlPanel() {

        jPnlAcqControl.add(jLblAcqType, "");
        jPnlAcqControl.add(jLblAcqCount, ""); //not only label, layout depends on the selected acq. type
        jPnlAcqControl.add(jLblAcqTime, "wrap");
        jPnlAcqControl.add(jCmbAcqType, "");
        jPnlAcqControl.add(jSpnAcqCount, "");
        jPnlAcqControl.add(jEdtAcqTime, " wrap");

// second row
        jPnlAcqControl.add(jChbFileOutput, "");
        jPnlAcqControl.add(jCmbFileOutput, "growx");
        jPnlAcqControl.add(jChbSingleFile, "growx, wrap");
        //third row - filename edit box
        jPnlAcqControl.add(jPnlFileOutput, "span 3, wrap, grow x");
        jPnlFileOutput.add(jEdtFileOutput, "grow x");
        jPnlFileOutput.add(jBtnFileOutputSel, "wrap,w ::20, right");

        //forth row
        jPnlAcqControl.add(jChbRepeat, "");
        jPnlAcqControl.add(jLblDelay, "wrap");
        // sgx 2 puts the repeat spinner and the delay field in one horizontal size group, so
        // MigLayout gives both the same width.
        jPnlAcqControl.add(jSpnRepeat, "growx,sgx 2");
        jPnlAcqControl.add(jEdtDelay, "grow x, sgx 2");

        jPnlAcqControl.add(jBtnStart, "");
    }

    /**
     * Eight caption/value pairs, one per row; setAcqProgress writes the value labels, and the
     * 80-px minimum on the first value widens the whole value column.
     */
    private void layoutAcqStatusPanel() {

        jPnlAcqStatus.add(jLblStatTotalProgLabel, "");
        jPnlAcqStatus.add(jLblStatTotalProg, "wrap, w 80::");

        jPnlAcqStatus.add(jLblStatTotalTimeLabel, "");
        jPnlAcqStatus.add(jLblStatTotalTime, "wrap");

        jPnlAcqStatus.add(jLblStatAcqLabel, "");
        jPnlAcqStatus.add(jLblStatAcq, "wrap");

        jPnlAcqStatus.add(jLblStatAcqProgLabel, "");
        jPnlAcqStatus.add(jLblStatAcqProg, "wrap");

        jPnlAcqStatus.add(jLblStatAcqTimeLabel, "");
        jPnlAcqStatus.add(jLblStatAcqTime, "wrap");

        jPnlAcqStatus.add(jLblStatWaitTimeLabel, "");
        jPnlAcqStatus.add(jLblStatWaitTime, "wrap");

        jPnlAcqStatus.add(jLblStatRepetitionLabel, "");
        jPnlAcqStatus.add(jLblStatRepetition, "wrap");

        jPnlAcqStatus.add(jLblAcqStatusLabel, "");
        jPnlAcqStatus.add(jLblAcqStatus, "wrap");
    }

    /**
     * A caption row, then chain combo, format combo, path field and selector; both combos share
     * size group 4 and are capped at 100 px.
     */
    private void layoutFilterPanel() {
        jPnlFilter.add(jLblFilterChain, "");
        jPnlFilter.add(jLblFormat, "");
        jPnlFilter.add(jLblFileName, "wrap, span 2");

        jPnlFilter.add(jCmbFilterChain, "w ::100, sgx 4");
        jPnlFilter.add(jCmbFilterOutputType, "sgx 4,w ::100");
        jPnlFilter.add(jEdtFilterOutput, "grow x");
        jPnlFilter.add(jBtnFilterOutputSel, "w ::20,wrap");
    }

    /**
     * The comment area is scrolled, at least 50 px tall, and takes the file output field's font.
     */
    private void layoutCommentPanel() {

        jPnlComment.add(jLblComment, "wrap");
        jPnlComment.add(new JScrollPane(jTxtComment), "grow y, h 50::");
        jTxtComment.setFont(this.jEdtFileOutput.getFont());
    }

    /**
     * A header row with the caption and right-aligned Hide and Clear buttons at most 16 px high,
     * then the scrolled log spanning all three columns and at least 50 px tall.
     */
    private void layoutLogPanel() {

        jPnlLog.add(jLblLogLabel, "");
        jPnlLog.add(jBtnHideLog, "al right, h ::16");//hide
        jPnlLog.add(jBtnClear, "al right, h ::16,wrap");//clear

        jPnlLog.add(new JScrollPane(jTxtLog), "span 3, grow y, h 50::");
        jTxtLog.setFont(this.jEdtFileOutput.getFont());
    }

// </editor-fold>

// <editor-fold desc="Menu">
 
    private void createMenu() {
        // Builds File, Acquisition, Options, Tools, View, Utilities, Debug and the inherited
        // docking menu, in that bar order, and installs the bar on mFrame. Tools and Utilities get
        // no items here and are exposed through getToolsMenu and getUtilitiesMenu.
        jMitReconnectDev.setToolTipText("If Medipix device is changed on this interface you can force autodetection and initialization of new device");
        jMitRestartDev.setToolTipText("Reinitializes device, current configuration (DAC, pixels cfg, ...) is preserved");
        jMitLoadConfig.setToolTipText("Loads Medipix configuration file (*.mcf) and binary pixels cfg (*.bpc)");
        jMitSaveConfig.setToolTipText("Saves current configuration (DACs, polarity, timer, ...) to specified file (*.mcf) and binary pix. cfg (*.bpc)");
        jMitSaveConfigDef.setToolTipText("Saves current configuration (DACs, polarity, timer, ...) as default coniguration (This setting will be set if new device is connected)");
        mFileMenu.add(jMitReconnectDev);
        mFileMenu.add(jMitRestartDev);
        mFileMenu.addSeparator();
        mFileMenu.add(jMitLoadConfig);
        mFileMenu.add(jMitSaveConfig);
        mFileMenu.add(jMitSaveConfigDef);
        mFileMenu.addSeparator();
        mFileMenu.add(jMenSetMode);
        jMitModeMedipix.setToolTipText("Set Medipix mode for all pixels");
        jMitModeTimeTreshold.setToolTipText("Sets Time over Threshold mode for all pixels");
        jMitModeTimeHit.setToolTipText("Ses Timepix 1h mode for all pixels");
        jMitModeTimePix.setToolTipText("Sets Timepix mode for all pixels");
        jMenSetMode.add(jMitModeMedipix);
        jMenSetMode.add(jMitModeTimeTreshold);
        jMenSetMode.add(jMitModeTimeHit);
        jMenSetMode.add(jMitModeTimePix);
        mFileMenu.add(jMenResetPixCfg);
        jMitResetPixAll.setToolTipText("Resets pix. cfg. for all pixels to default state (adj. bit off, all pixels unmasked, test bit off, Medipix mode for Timepix");
        jMitResetPixMask.setToolTipText("Umasks all pixels.");
        jMitResetPixTestBits.setToolTipText("Sets test bit to all pixels to off");
        jMitResetPixThl.setToolTipText("Sets THL adj. bits for all pixels to off");
        jMitResetPixThh.setToolTipText("Sets THH adj. bits for all pixels to off");
        jMenResetPixCfg.add(jMitResetPixAll);
        jMenResetPixCfg.add(jMitResetPixMask);
        jMenResetPixCfg.add(jMitResetPixTestBits);
        jMenResetPixCfg.add(jMitResetPixThl);
        jMenResetPixCfg.add(jMitResetPixThh);
        jMitLoadBinPixCfg.setToolTipText("Loads pixel configurations from binary file (*.bpc)");
        jMitSaveBinPixCfg.setToolTipText("Saves current pixel configurations to selected binary file (*.bpc)");
        mFileMenu.add(jMitLoadBinPixCfg);
        mFileMenu.add(jMitSaveBinPixCfg);
        mFileMenu.add(jMenLoadAsciiPixCfg);
        jMitLoadPixMask.setToolTipText("Loads mask bits from ASCII file");
        jMitLoadPixTest.setToolTipText("Loads test bits from ASCII file");
        jMitLoadPixTHL.setToolTipText("Loads THL adj. bits from ASCII file");
        jMitLoadPixTHH.setToolTipText("Loads THH adj. bits from ASCII file");
        jMitLoadMode.setToolTipText("Loads Timepix mode mask from ASCII file");
        jMenLoadAsciiPixCfg.add(jMitLoadPixMask);
        jMenLoadAsciiPixCfg.add(jMitLoadPixTest);
        jMenLoadAsciiPixCfg.add(jMitLoadPixTHL);
        jMenLoadAsciiPixCfg.add(jMitLoadPixTHH);
        jMenLoadAsciiPixCfg.add(jMitLoadMode);
        mFileMenu.add(jMenSaveAsciiPixCfg);
        jMitSavePixMask.setToolTipText("Saves current mask bits values to ASCII file");
        jMitSavePixTest.setToolTipText("Saves current test bits values to ASCII file");
        jMitSavePixTHL.setToolTipText("Saves current THL adj. bits values to ASCII file");
        jMitSavePixTHH.setToolTipText("Saves current THH adj. bits values to ASCII file");
        jMitSaveMode.setToolTipText("Saves Timepix mode mask to ASCII file");
        jMenSaveAsciiPixCfg.add(jMitSavePixMask);
        jMenSaveAsciiPixCfg.add(jMitSavePixTest);
        jMenSaveAsciiPixCfg.add(jMitSavePixTHL);
        jMenSaveAsciiPixCfg.add(jMitSavePixTHH);
        jMenSaveAsciiPixCfg.add(jMitSaveMode);
        mFileMenu.addSeparator();
        jMitLoadFrames.setToolTipText("Load frame to Pixelman (More option in Frame Browser plugin) ");
        jMitSaveFrames.setToolTipText("Save frames from last acq. series to fiels (ASCII or binary format can be selected in dialog)");
        jMitExit.setToolTipText("Exit Device Control plugin");
        mFileMenu.add(jMitLoadFrames);
        mFileMenu.add(jMitSaveFrames);

        jMitStartAcq.setToolTipText("Starts acquisition");
        jMitAbortAcq.setToolTipText("Aborts acquisition");
        jMitTestPulses.setToolTipText("Invokes dialog for setting Test pulse parameters");
        // Start is S and Abort is A with the platform menu shortcut modifier from Toolkit; both
        // items route to onBtnStartClicked, where the button caption decides the action.
        jMitStartAcq.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jMitAbortAcq.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        mAcqMenu.add(jMitStartAcq);
        mAcqMenu.add(jMitAbortAcq);
        mAcqMenu.add(jMitTestPulses);
        jMitDevSettings.setToolTipText("Opens chip and device interface settings window");
        jMitAcqSettings.setToolTipText("Additional acquistion settings");
        jMitSpecAcqSettings.setToolTipText("Additional acquisition settings specific for device");
        jMitPreview.setToolTipText("Shows Preview Window");
        jMitAutoStart.setToolTipText("If checked Medipix Control window will be automaticaly opened for this device during Pixelman startup");
        mOptionsMenu.add(jMitDevSettings);
        mOptionsMenu.add(jMitAcqSettings);
        mOptionsMenu.add(jMitSpecAcqSettings);
        mOptionsMenu.add(jMitPreview);
        mOptionsMenu.add(jMitAutoStart);
        mOptionsMenu.addSeparator();
        jMitRefreshDACs.setToolTipText("If checked DAC values are sent to chip after clicking Start (that means that DAC values are \"refreshed\" before each acq. series/repeat is started.");
        jMitRefreshDACsFrames.setToolTipText("If checked DAC values are sent to chip after clicking Start (that means that DAC values are \"refreshed\" after each Xth acquisition");
        mOptionsMenu.add(jMitRefreshDACs);
        mOptionsMenu.add(jMitRefreshDACsFrames);
        jMitRefreshPixCfg.setToolTipText("If checked pixel configurations (mask bits, test bits, THL/THH adj. bits, mode bits for Timepix) are sent to chip before each acq. series/repeat is started.");
        jMitRefreshPixCfgFrames.setToolTipText("If checked pixel configurations (mask bits, test bits, THL/THH adj. bits, mode bits for Timepix) are sent to chip after each Xth acquisition");
        mOptionsMenu.add(jMitRefreshPixCfg);
        mOptionsMenu.add(jMitRefreshPixCfgFrames);
        mOptionsMenu.addSeparator();
        jMitLoadSaveDacPixCfg.setToolTipText("If checked pixel configurations is saved also with DAC values are saved. If checked when pix. cfg. is loaded, DACs are also loaded");
        jMitSaveSettingsBeforeAcq.setToolTipText("If checked device cfg. and panel settings will be saved before starting acquisition.");
        jMitSupressMaskedPix.setToolTipText("If checked masked pixels count 0");
        jMitDevSettings.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jMitPreview.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        mOptionsMenu.add(jMitLoadSaveDacPixCfg);
        mOptionsMenu.add(jMitSaveSettingsBeforeAcq);
        mOptionsMenu.add(jMitSupressMaskedPix);
        jMitShowFilterPanel.setToolTipText("If checked Filter panel is visible");
        jMitShowCommentPanel.setToolTipText("if checked Comment panel is visible");
        jMitShowLogPanel.setToolTipText("if checked error log is visible");
        mViewMenu.add(jMitShowFilterPanel);
        mViewMenu.add(jMitShowCommentPanel);
        mViewMenu.add(jMitShowLogPanel);
        jMitSwTrigerStart.setToolTipText("Sends \"software\" trigger start");
        jMitSwTrigerStop.setToolTipText("Sends \"software\" trigger stop");
        jMitAbortOperation.setToolTipText("Aborts current operation (even when started by other plugin)");
        mDebugMenu.add(jMitSwTrigerStart);
        mDebugMenu.add(jMitSwTrigerStop);
        mDebugMenu.add(jMitAbortOperation);
        // Abort starts disabled because the view starts idle; setUiEnableState keeps it opposite
        // to Start from then on.
        jMitAbortAcq.setEnabled(false);
        mMenuBar.add(mFileMenu);
        mMenuBar.add(mAcqMenu);
        mMenuBar.add(mOptionsMenu);
        mMenuBar.add(mToolsMenu);
        mMenuBar.add(mViewMenu);
        mMenuBar.add(mUtilitiesMenu);
        mMenuBar.add(mDebugMenu);
        mMenuBar.add(mDockingMenu);
        mFrame.setJMenuBar(mMenuBar);

    }
    // </editor-fold>
    String[] strAcqType = {"Frames", "Integral", "Int. count lim.", "Test pulses"};
    /**
     * Field initializers run in declaration order, so these arrays, like the formats and spinner
     * models above, must stay declared before the combo boxes and spinners built from them.
     */
    String[] strFileOutput = SharedFuncs.getGuiFileOutputTypeList();
    /**
     * Initial layout of jPnlMainPanel only; layoutFrame sets its own layout for each view style.
     */
    private MigLayout mDefaultLayout = new MigLayout("", "8 [] 8 [] 8", " r[] 0 [] 0 [fill] 0[grow, fill] 8");
    /**
     * Three columns for the mini view: a growing progress bar, the summary label and the mini
     * Start button.
     */
    private MigLayout mMiniLayout = new MigLayout("", "r [grow, fill] r [] r [] r", "r[]r");

    String[] strDefs = {"-"};
    private javax.swing.JPanel jPnlMainPanel; //this panel is returned in getMainPanel
    private JPanel jPnlAcqControl;
    /**
     * Panel taken from the bound DevViewInterface; null when none is bound, which keeps the
     * device-specific frame out of the layout.
     */
    private JPanel jPnlDevSpecificPanel;
    private JPanel jPnlDevSpecificPanelMenu;
    private cz.renvelin.pixelman.shared.gui.TitledPanel jPnlDevSpecificFrame;
    private javax.swing.JLabel jLblAcqType = new javax.swing.JLabel("Acq. type:");
    private javax.swing.JLabel jLblAcqCount = new javax.swing.JLabel("Acq. count:");
    private javax.swing.JLabel jLblAcqTime = new javax.swing.JLabel("Acq. time [s]:");
    /**
     * Item order fixes the type indices the code tests: 2 is the count-limit type and 3 disables
     * the time, count and file output inputs.
     */
    private javax.swing.JComboBox jCmbAcqType
            = new javax.swing.JComboBox<String>(new javax.swing.DefaultComboBoxModel(strAcqType));
    private javax.swing.JSpinner jSpnAcqCount = new javax.swing.JSpinner(mAcqCountSpinnerModel); //Integer
    private javax.swing.JFormattedTextField jEdtAcqTime = new javax.swing.JFormattedTextField(mExpFormat);
    private javax.swing.JCheckBox jChbFileOutput = new javax.swing.JCheckBox("File output:");
    private javax.swing.JComboBox jCmbFileOutput
            = new javax.swing.JComboBox(new javax.swing.DefaultComboBoxModel(strFileOutput));
    private JPanel jPnlFileOutput;
    private javax.swing.JTextField jEdtFileOutput = new javax.swing.JTextField("");
    private javax.swing.JButton jBtnFileOutputSel = new javax.swing.JButton("...");
    private javax.swing.JCheckBox jChbRepeat = new javax.swing.JCheckBox("Repeat");
    private javax.swing.JLabel jLblDelay = new javax.swing.JLabel("Delay[s]:");
    private javax.swing.JSpinner jSpnRepeat = new javax.swing.JSpinner(mRepeatSpinnerModel); //Integer
    /**
     * Declared as JTextField but built as a JFormattedTextField, so EditFocusListener's instanceof
     * test still commits its edit.
     */
    private javax.swing.JTextField jEdtDelay = new javax.swing.JFormattedTextField(mExpFormat);
    private javax.swing.JButton jBtnStart = new javax.swing.JButton(BTN_START_STARTTXT);
    //mini version components
    private javax.swing.JButton jBtnStartMini = new javax.swing.JButton(BTN_START_STARTTXT);
    private javax.swing.JPanel jPnlAcqStatus;
    private javax.swing.JLabel jLblStatTotalProgLabel = new javax.swing.JLabel("Total prog.:");
    private javax.swing.JLabel jLblStatTotalProg = new javax.swing.JLabel(ACQ_STAT_READY);
    private javax.swing.JLabel jLblStatTotalTimeLabel = new javax.swing.JLabel("Total time.:");
    private javax.swing.JLabel jLblStatTotalTime = new javax.swing.JLabel(ACQ_STAT_READY);
    private javax.swing.JLabel jLblStatAcqLabel = new javax.swing.JLabel("Acquisition:");
    private javax.swing.JLabel jLblStatAcq = new javax.swing.JLabel(ACQ_STAT_READY);
    private javax.swing.JLabel jLblStatAcqProgLabel = new javax.swing.JLabel("Acq prog.:");
    private javax.swing.JLabel jLblStatAcqProg = new javax.swing.JLabel(ACQ_STAT_READY);
    private javax.swing.JLabel jLblStatAcqTimeLabel = new javax.swing.JLabel("A. run time:");
    private javax.swing.JLabel jLblStatAcqTime = new javax.swing.JLabel(ACQ_STAT_READY);
    private javax.swing.JLabel jLblStatWaitTimeLabel = new javax.swing.JLabel("Wait time:");
    private javax.swing.JLabel jLblStatWaitTime = new javax.swing.JLabel(ACQ_STAT_READY);
    private javax.swing.JLabel jLblStatRepetitionLabel = new javax.swing.JLabel("Repetitions:");
    private javax.swing.JLabel jLblStatRepetition = new javax.swing.JLabel(ACQ_STAT_READY);
    private javax.swing.JLabel jLblAcqStatusLabel = new javax.swing.JLabel("Status:");
    private javax.swing.JLabel jLblAcqStatus = new javax.swing.JLabel("Ready");

    private JPanel jPnlFilter;
    private javax.swing.JLabel jLblFilterChain = new javax.swing.JLabel("Filter chain:");
    private javax.swing.JLabel jLblFormat = new javax.swing.JLabel("Format:");
    private javax.swing.JLabel jLblFileName = new javax.swing.JLabel("File name:");
    private javax.swing.JComboBox jCmbFilterChain = new javax.swing.JComboBox(new String[]{FILTER_CHAIN_NONE});
    private javax.swing.JComboBox jCmbFilterOutputType = new javax.swing.JComboBox(strFileOutput);

    private javax.swing.JTextField jEdtFilterOutput = new javax.swing.JTextField("");
    private javax.swing.JButton jBtnFilterOutputSel = new javax.swing.JButton("...");

    private JPanel jPnlLog;
    private javax.swing.JLabel jLblLogLabel = new javax.swing.JLabel("Info and error messages:");
    private javax.swing.JButton jBtnClear = new javax.swing.JButton("Clear");
    private javax.swing.JButton jBtnHideLog = new javax.swing.JButton("Hide");
    private javax.swing.JTextArea jTxtLog = new javax.swing.JTextArea();
    private JCheckBox jChbSingleFile = new javax.swing.JCheckBox("Single file");
    private JPanel jPnlComment;
    private javax.swing.JLabel jLblComment = new javax.swing.JLabel("Comment:");
    private javax.swing.JTextArea jTxtComment = new javax.swing.JTextArea();

    /**
     * Horizontal bar with range 0 to 100, matching the scaling of totalProgress in setAcqProgress.
     */
    private javax.swing.JProgressBar jPrbProgress = new javax.swing.JProgressBar(0, 0, 100);
    private javax.swing.JLabel jLblProgress = new javax.swing.JLabel("");

    private javax.swing.JMenu mFileMenu = new javax.swing.JMenu("File");
    private javax.swing.JMenu mAcqMenu = new javax.swing.JMenu("Acquisition");
    private javax.swing.JMenu mOptionsMenu = new javax.swing.JMenu("Options");
    private javax.swing.JMenu mToolsMenu = new javax.swing.JMenu("Tools");
    private javax.swing.JMenu mUtilitiesMenu = new javax.swing.JMenu("Utilities");
    private javax.swing.JMenu mDebugMenu = new javax.swing.JMenu("Debug");
    private JMenu mViewMenu = new JMenu("View");

    private javax.swing.JMenu jMenSetMode = new javax.swing.JMenu("Set Mode");
    private javax.swing.JMenu jMenResetPixCfg = new javax.swing.JMenu("Reset Pixels Cfg");
    private javax.swing.JMenu jMenLoadAsciiPixCfg = new javax.swing.JMenu("Load ASCII Pixels Cfg");
    private javax.swing.JMenu jMenSaveAsciiPixCfg = new javax.swing.JMenu("Save ASCII Pixels Cfg");

    private ObservableJMenuItem<Object> jMitReconnectDev = new ObservableJMenuItem<Object>("Reconnect Device");
    private ObservableJMenuItem<Object> jMitRestartDev = new ObservableJMenuItem<Object>("Restart Device");

    private ObservableJMenuItem<String> jMitLoadConfig = new ObservableJMenuItem<String>("Load Config...");
    private ObservableJMenuItem<String> jMitSaveConfig = new ObservableJMenuItem<String>("Save Config...");
    private ObservableJMenuItem<Object> jMitSaveConfigDef = new ObservableJMenuItem<Object>("Save Config as Default");

    private ObservableJMenuItem<String> jMitLoadBinPixCfg = new ObservableJMenuItem<String>("Load Binary Pixels Cfg...");
    private ObservableJMenuItem<String> jMitSaveBinPixCfg = new ObservableJMenuItem<String>("Save Binary Pixels Cfg...");

    private ObservableJMenuItem<String> jMitLoadFrames = new ObservableJMenuItem<String>("Load Frame...");
    private ObservableJMenuItem<Object[]> jMitSaveFrames = new ObservableJMenuItem<Object[]>("Save Frames...");

    private ObservableJMenuItem<Object> jMitExit = new ObservableJMenuItem<Object>("Exit");

    /**
     * Declared as plain JMenuItem; their action listeners post MENU_* codes to the shared reset
     * and set-mode observables instead of the items' own observables.
     */
    private javax.swing.JMenuItem jMitResetPixAll = new ObservableJMenuItem("All Bits");
    private javax.swing.JMenuItem jMitResetPixMask = new ObservableJMenuItem("Mask Bits");
    private javax.swing.JMenuItem jMitResetPixTestBits = new ObservableJMenuItem("Test Bits");
    private javax.swing.JMenuItem jMitResetPixThh = new ObservableJMenuItem("THH Adj. Bits");
    private javax.swing.JMenuItem jMitResetPixThl = new ObservableJMenuItem("THL Adj. Bits");

    private javax.swing.JMenuItem jMitModeMedipix = new ObservableJMenuItem("Medipix");
    private javax.swing.JMenuItem jMitModeTimeTreshold = new ObservableJMenuItem("Time over Threshold");
    private javax.swing.JMenuItem jMitModeTimeHit = new ObservableJMenuItem("Timepix 1 hit");
    private javax.swing.JMenuItem jMitModeTimePix = new ObservableJMenuItem("Timepix");

    /**
     * Load and save items pass a part code to onLoadAsciiConfigChange or onSaveAsciiConfigChange,
     * which add the chosen file name.
     */
    private javax.swing.JMenuItem jMitLoadPixMask = new ObservableJMenuItem("Load Mask Bits...");
    private javax.swing.JMenuItem jMitLoadPixTest = new ObservableJMenuItem("Load Test Bits...");
    private javax.swing.JMenuItem jMitLoadPixTHL = new ObservableJMenuItem("Load Low Treshold...");
    private javax.swing.JMenuItem jMitLoadPixTHH = new ObservableJMenuItem("Load Hight Threshold...");
    private javax.swing.JMenuItem jMitLoadMode = new ObservableJMenuItem("Load Mode Mask...");

    private javax.swing.JMenuItem jMitSavePixMask = new ObservableJMenuItem("Save Mask Bits...");
    private javax.swing.JMenuItem jMitSavePixTest = new ObservableJMenuItem("Save Test Bits...");
    private javax.swing.JMenuItem jMitSavePixTHL = new ObservableJMenuItem("Save Low Treshold...");
    private javax.swing.JMenuItem jMitSavePixTHH = new ObservableJMenuItem("Save Hight Threshold...");
    private javax.swing.JMenuItem jMitSaveMode = new ObservableJMenuItem("Save Mode Mask...");

    /**
     * Plain menu items wired in addHandlers to onBtnStartClicked; setUiEnableState keeps their
     * enabled states opposite.
     */
    private javax.swing.JMenuItem jMitStartAcq = new javax.swing.JMenuItem("Start");
    private javax.swing.JMenuItem jMitAbortAcq = new javax.swing.JMenuItem("Abort");
    private ObservableJMenuItem<Object> jMitTestPulses = new ObservableJMenuItem<Object>("Test Pulses Parameters");
    private ObservableJMenuItem<Object> jMitSetComment = new ObservableJMenuItem<Object>("Set Comment");

    private ObservableJMenuItem<Object> jMitDevSettings = new ObservableJMenuItem<Object>("Device Settings...");
    private ObservableJMenuItem<Object> jMitAcqSettings = new ObservableJMenuItem<Object>("Acquisition Settings...");
    private ObservableJMenuItem<Object> jMitSpecAcqSettings = new ObservableJMenuItem<Object>("Specific Acq. Settings...");
    private ObservableJMenuItem<Object> jMitPreview = new ObservableJMenuItem<Object>("Show Preview");
    /**
     * Check-box items whose Boolean observables are exposed by the register methods; the setters
     * in this class change only their check state.
     */
    private ObservableJChbMenuItem jMitAutoStart = new ObservableJChbMenuItem("Autostart");
    private ObservableJChbMenuItem jMitRefreshDACs = new ObservableJChbMenuItem("Refresh DACs");
    private ObservableJChbMenuItem jMitRefreshPixCfg = new ObservableJChbMenuItem("Refresh Pixels Cfg");
    /**
     * Plain check-box items: a click opens an input dialog, and the check state is then set from
     * the stored count rather than from the click itself.
     */
    private JCheckBoxMenuItem jMitRefreshDACsFrames = new javax.swing.JCheckBoxMenuItem("Refresh DACs each Xth acq...");
    private JCheckBoxMenuItem jMitRefreshPixCfgFrames = new javax.swing.JCheckBoxMenuItem("Refresh Pixels Cfg each Xth acq...");
    private ObservableJChbMenuItem jMitLoadSaveDacPixCfg = new ObservableJChbMenuItem("Load/Save DACs with Pix. Cfg.");
    private ObservableJChbMenuItem jMitSaveSettingsBeforeAcq = new ObservableJChbMenuItem("Save Settings before acq");
    private ObservableJChbMenuItem jMitSupressMaskedPix = new ObservableJChbMenuItem("Supress Masked Pixels");
    /**
     * layoutFrame reads these check states to build its rows, and setLogMessages checks the log
     * one to bring the panel forward.
     */
    private ObservableJChbMenuItem jMitShowLogPanel = new ObservableJChbMenuItem("Show Error Messages");
    private ObservableJChbMenuItem jMitShowFilterPanel = new ObservableJChbMenuItem("Show Filtered Output");
    private ObservableJChbMenuItem jMitShowCommentPanel = new ObservableJChbMenuItem("Show Comment");
    private ObservableJMenuItem<Object> jMitSwTrigerStart = new ObservableJMenuItem<Object>("Sw Trigger Start");
    private ObservableJMenuItem<Object> jMitSwTrigerStop = new ObservableJMenuItem<Object>("Sw Trigger Stop");
    private ObservableJMenuItem<Object> jMitAbortOperation = new ObservableJMenuItem<Object>("Abort Operation");

    /**
     * Dock and Undock are enabled in turn by setDockViewID.
     */
    private ObservableJMenuItem<Object> jMitUnDocked = new ObservableJMenuItem<Object>("Undock");
    private ObservableJMenuItem<Object> jMitDocked = new ObservableJMenuItem<Object>("Dock");
    private ObservableJMenuItem<Object> jMitPreviewDocked = new ObservableJMenuItem<Object>("Dock in Preview");

    // </editor-fold>    
// <editor-fold defaultstate="collapsed" desc="Handlers">
// <editor-fold desc="EVENT HANDLERS">

    private void addHandlers() {
        //add FocusListener which notifies observers about change also when text is
        //leaved by arrow keys, or tab key
        jEdtAcqTime.addFocusListener(new EditFocusListener(jEdtAcqTime));
        // Each listener notifies mAcqParamsObservable only when the text differs, ignoring case,
        // from its value at focus gain.
        jEdtDelay.addFocusListener(new EditFocusListener(jEdtDelay));
        jEdtFileOutput.addFocusListener(new EditFocusListener(jEdtFileOutput));
        jEdtFilterOutput.addFocusListener(new EditFocusListener(jEdtFilterOutput));

        // A type change retitles the count label and recomputes enable states before notifying;
        // item events come for deselection and selection, so this runs twice per change.
        jCmbAcqType.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ie) {
                changeAcqType(jCmbAcqType.getSelectedIndex());
                mAcqParamsObservable.notifyObservers();
            }
        });

        jChbFileOutput.addActionListener(new ActionListener() { //this is for observable support
            @Override
            public void actionPerformed(ActionEvent evt) {
                onChbFileOutputClicked(evt);
            }
        });
        jCmbFileOutput.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ie) {
                mAcqParamsObservable.notifyObservers();
            }
        });
        jBtnFileOutputSel.addActionListener(new ActionListener() { //this is for observable support
            @Override
            public void actionPerformed(ActionEvent evt) {
                onBtnFileOutputSelClicked(evt);
            }
        });
        jChbRepeat.addActionListener(new ActionListener() { //this is for observable support
            @Override
            public void actionPerformed(ActionEvent evt) {
                onChbRepeatClicked(evt);
            }
        });
        // Both Start buttons share onBtnStartClicked, so the mini view acts exactly like the full
        // one.
        jBtnStart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onBtnStartClicked(evt);
            }
        });
        jBtnStartMini.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onBtnStartClicked(evt);
            }
        });
        jCmbFilterChain.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ie) {
                onCmbFilterChainChanged(ie);
            }
        });
        jCmbFilterOutputType.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ie) {
                mAcqParamsObservable.notifyObservers();
            }
        });
        jBtnFilterOutputSel.addActionListener(new ActionListener() { //this is for observable support
            @Override
            public void actionPerformed(ActionEvent evt) {
                onBtnFileNameClicked(evt);
            }
        });
        jBtnClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mClearLogObservable.notifyObservers();
            }
        });
        // Only unchecks the View menu item; this listener does not call layoutFrame.
        jBtnHideLog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMitShowLogPanel.setSelected(false);

            }
        });
        // Spinner changes notify on every value change, including each arrow step.
        jSpnAcqCount.addChangeListener(
                new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                mAcqParamsObservable.notifyObservers();
            }
        });
        jSpnRepeat.addChangeListener(
                new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                mAcqParamsObservable.notifyObservers();
            }
        });
        //added focus lost for fire observable comment has been changed event
        jTxtComment.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            // The comment is published only on focus loss, with the full text as payload.
            @Override
            public void focusLost(FocusEvent e) {
                mCommentChangeObservable.notifyObservers(jTxtComment.getText());
            }
        });
        jMitStartAcq.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBtnStartClicked(e);
            }
        });
        // Abort uses the same handler as Start; the Start button's caption decides the action.
        jMitAbortAcq.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBtnStartClicked(e);
            }
        });
        // Opening the list asks observers to refresh the chain names before the user picks one.
        jCmbFilterChain.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                mFilterChainOpenedObservable.notifyObservers(); //call to notify which filter chain should be selected from list
            }
        });
        // Each Set Mode item posts its fixed MENU_MODE_* code.
        jMitModeMedipix.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMenuSetModeObservable.notifyObservers(new Integer(MENU_MODE_MEDIPIX));
            }
        });
        jMitModeTimeTreshold.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMenuSetModeObservable.notifyObservers(new Integer(MENU_MODE_TIMEOVER));
            }
        });
        jMitModeTimeHit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMenuSetModeObservable.notifyObservers(new Integer(MENU_MODE_TIMEPIXHIT));
            }
        });
        jMitModeTimePix.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMenuSetModeObservable.notifyObservers(new Integer(MENU_MODE_TIMEPIX));
            }
        });
        // Each reset item posts its part code alone; the ASCII items below reuse the same codes in
        // a pair with a file name.
        jMitResetPixAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMenuResetPixCfgObservable.notifyObservers(new Integer(MENU_ALL));
            }
        });
        jMitResetPixMask.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMenuResetPixCfgObservable.notifyObservers(new Integer(MENU_MASKED));
            }
        });
        jMitResetPixTestBits.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMenuResetPixCfgObservable.notifyObservers(new Integer(MENU_TEST));
            }
        });
        jMitResetPixThh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMenuResetPixCfgObservable.notifyObservers(new Integer(MENU_THH));
            }
        });
        jMitResetPixThl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMenuResetPixCfgObservable.notifyObservers(new Integer(MENU_THL));
            }
        });
        // Load items pass their code to onLoadAsciiConfigChange, which shows the dialog and sends
        // {fileName, code}.
        jMitLoadPixMask.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadAsciiConfigChange(MENU_MASKED);
            }
        });
        jMitLoadPixTest.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadAsciiConfigChange(MENU_TEST);
            }
        });
        jMitLoadPixTHH.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadAsciiConfigChange(MENU_THH);
            }
        });
        jMitLoadPixTHL.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadAsciiConfigChange(MENU_THL);
            }
        });
        jMitLoadMode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadAsciiConfigChange(MENU_MODE);
            }
        });
        // Save items mirror the load items through onSaveAsciiConfigChange.
        jMitSavePixMask.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveAsciiConfigChange(MENU_MASKED);
            }
        });
        jMitSavePixTest.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveAsciiConfigChange(MENU_TEST);
            }
        });
        jMitSavePixTHH.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveAsciiConfigChange(MENU_THH);
            }
        });
        jMitSavePixTHL.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveAsciiConfigChange(MENU_THL);
            }
        });
        jMitSaveMode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveAsciiConfigChange(MENU_MODE);
            }
        });
        jMitLoadConfig.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadConfig();
            }
        });
        jMitSaveConfig.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveConfig();
            }
        });
        jMitLoadBinPixCfg.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadBinPixCfg();
            }
        });
        jMitSaveBinPixCfg.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveBinPixCfg();
            }
        });
        jMitLoadFrames.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadFrames();
            }
        });
        jMitSaveFrames.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveFrames();
            }
        });
        // Besides its own check handling, this item notifies its observable explicitly with no
        // argument on each action.
        jMitLoadSaveDacPixCfg.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jMitLoadSaveDacPixCfg.getObservable().notifyObservers();
            }
        });
        // These check-box items open the count dialog instead of toggling directly.
        jMitRefreshDACsFrames.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRefreshDACsFrames();
            }
        });
        jMitRefreshPixCfgFrames.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRefreshPixCfgFrames();
            }
        });
        // The undock and hide buttons belong to jPnlDevSpecificFrame, which exists only after
        // initComponents; undock is passed on with no argument.
        jPnlDevSpecificFrame.addUndockButtonActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mDevSpecificUndockObservable.notifyObservers();
            }
        });
        jPnlDevSpecificFrame.addHideButtonActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDevSpecificPanelHideButtonClicked();
            }
        });
    }
    // </editor-fold>
// <editor-fold desc="FOCUS LISTENER CLASS">

    //some components does not have own Document object to call addObserver.
    class EditFocusListener implements FocusListener {

        /**
         * Tracks one text field across a focus session: the text at focus gain is stored
         * upper-cased, and on focus loss a change is reported through mAcqParamsObservable. The
         * comparison ignores case, so typing "1e-3" over "1E-3" is not a change.
         */
        private String mOld = ""; //default value
        private JTextField mField;

        public EditFocusListener(JTextField field) {
            mField = field;
        }

        @Override
        public void focusGained(FocusEvent e) {
            mOld = mField.getText().toUpperCase(); //remember old value
        }

        /**
         * For formatted fields commitEdit pushes the text into the value first; if it throws, the
         * exception is swallowed and no notification is sent.
         */
        @Override
        public void focusLost(FocusEvent e) {
            try {
                //If field is formatted it can be evaluated only after field is
                //really commited
                if (mField instanceof JFormattedTextField) {
                    ((JFormattedTextField) mField).commitEdit();
                }

                if (!mOld.equals(mField.getText().toUpperCase())) {
                    mAcqParamsObservable.notifyObservers(); //compare new value with old
                }
            } catch (Exception ex) { //if commit fails e.g. for decimal format
            }

        }
    }

    // </editor-fold>
// <editor-fold desc="OBSERVABLE INTERFACE">

//-------------------------------------- Observers ----------------------------------------
    public void registerAcqParamsObserver(Observer<Object> o) {
        // Acquisition parameter changes carry no payload; observers read the values back with
        // getAcqParameters.
        mAcqParamsObservable.addObserver(o);
    }

    public void registerStartObserver(Observer<Object> o) {
        mStartObservable.addObserver(o);
    }

    public void registerAbortObserver(Observer<Object> o) {
        mAbortObservable.addObserver(o);
    }

    public void registerClearLogObserver(Observer<Object> o) {
        mClearLogObservable.addObserver(o);
    }

    public void registerCommentChangedObserver(Observer<String> o) {
        mCommentChangeObservable.addObserver(o);
    }

    /**
     * Fires when the filter-chain popup opens and at the end of setAcqParameters.
     */
    public void registerFilterChainNeedRefreshObserver(Observer<Object> o) {
        mFilterChainOpenedObservable.addObserver(o);
    }

    public void registerMenuReconnectDevObserver(Observer<Object> o) {
        jMitReconnectDev.addObserver(o);
    }

    public void registerMenuRestartDevObserver(Observer<Object> o) {
        jMitRestartDev.addObserver(o);
    }

    /**
     * File-based menu items deliver the path chosen in their dialog as a String.
     */
    public void registerMenuLoadConfigObserver(Observer<String> o) {
        jMitLoadConfig.addObserver(o);
    }

    public void registerMenuSaveConfigObserver(Observer<String> o) {
        jMitSaveConfig.addObserver(o);
    }

    public void registerMenuSaveConfigDefObserver(Observer<Object> o) {
        jMitSaveConfigDef.addObserver(o);
    }

    public void registerMenuLoadBinPixCfgObserver(Observer<String> o) {
        jMitLoadBinPixCfg.addObserver(o);
    }

    public void registerMenuSaveBinPixCfgObserver(Observer<String> o) {
        jMitSaveBinPixCfg.addObserver(o);
    }

    public void registerMenuLoadFramesObserver(Observer<String> o) {
        jMitLoadFrames.addObserver(o);
    }

    /**
     * Payload is {fileName, Integer file flags} from SaveFrameDialog.
     */
    public void registerMenuSaveFramesObserver(Observer<Object[]> o) {
        jMitSaveFrames.addObserver(o);
    }

    public void registerMenuExitObserver(Observer<Object> o) {
        jMitExit.addObserver(o);
    }

    public void registerMenuSetModeObserver(Observer<Integer> o) {
        mMenuSetModeObservable.addObserver(o);
    }

    public void registerMenuResetPixCfgObserver(Observer<Integer> o) {
        mMenuResetPixCfgObservable.addObserver(o);
    }

    /**
     * Payload is {fileName, Integer part code}, the code being one of MENU_MASKED, MENU_TEST,
     * MENU_THL, MENU_THH or MENU_MODE.
     */
    public void registerMenuLoadAsciiObserver(Observer<Object[]> o) {
        mMenuLoadAsciiObservable.addObserver(o);
    }

    public void registerMenuSaveAsciiObserver(Observer<Object[]> o) {
        mMenuSaveAsciiObservable.addObserver(o);
    }

    public void registerMenuTestPulsesObserver(Observer<Object> o) {
        jMitTestPulses.addObserver(o);
    }

    public void registerMenuSetCommentObserver(Observer<Object> o) {
        jMitSetComment.addObserver(o);
    }

    public void registerMenuDevSettingsObserver(Observer<Object> o) {
        jMitDevSettings.addObserver(o);
    }

    public void registerMenuAcqSettingsObserver(Observer<Object> o) {
        jMitAcqSettings.addObserver(o);
    }

    public void registerMenuSpecAcqSettingsObserver(Observer<Object> o) {
        jMitSpecAcqSettings.addObserver(o);
    }

    public void registerMenuPreviewObserver(Observer<Object> o) {
        jMitPreview.addObserver(o);
    }

    /**
     * Boolean payloads come from the check-box items' own observables.
     */
    public void registerMenuAutoStartObserver(Observer<Boolean> o) {
        jMitAutoStart.getObservable().addObserver(o);
    }

    public void registerMenuRefreshDacsObserver(Observer<Boolean> o) {
        jMitRefreshDACs.getObservable().addObserver(o);
    }

    public void registerMenuRefreshPixCfgObserver(Observer<Boolean> o) {
        jMitRefreshPixCfg.getObservable().addObserver(o);
    }

    /**
     * Receives the count entered in the refresh dialog, sent only after a successful parse.
     */
    public void registerMenuRefreshDacsFramesObserver(Observer<Integer> o) {
        mRefreshDacsFramesObservable.addObserver(o);
    }

    public void registerMenuRefreshPixCfgFramesObserver(Observer<Integer> o) {
        mRefreshPixCfgFramesObservable.addObserver(o);
    }

    public void registerMenuSupressMaskedPixObserver(Observer<Boolean> o) {
        jMitSupressMaskedPix.getObservable().addObserver(o);
    }

    public void registerMenuLoadSaveDacsPixCfgObserver(Observer<Boolean> o) {
        jMitLoadSaveDacPixCfg.getObservable().addObserver(o);
    }

    public void registerMenuSaveSettingsBeforeAcq(Observer<Boolean> o) {
        jMitSaveSettingsBeforeAcq.getObservable().addObserver(o);
    }

    public void registerMenuShowLogPanelObserver(Observer<Boolean> o) {
        jMitShowLogPanel.addObserver(o);
    }

    public void registerMenuShowFilterPanelObserver(Observer<Boolean> o) {
        jMitShowFilterPanel.addObserver(o);
    }

    public void registerMenuShowCommentPanelObserver(Observer<Boolean> o) {
        jMitShowCommentPanel.addObserver(o);
    }

    public void registerMenuSwTriggerStartObsever(Observer<Object> o) {
        jMitSwTrigerStart.addObserver(o);
    }

    public void registerMenuSwTriggerStopObserver(Observer<Object> o) {
        jMitSwTrigerStop.addObserver(o);
    }

    public void registerMenuAbortOperationObserver(Observer<Object> o) {
        jMitAbortOperation.addObserver(o);
    }

    public void registerMenuUndockedObserver(Observer<Object> o) {
        jMitUnDocked.addObserver(o);
    }

    public void registerMenuDockedObserver(Observer<Object> o) {
        jMitDocked.addObserver(o);
    }

    public void registerMenuPreviewDockedObserver(Observer<Object> o) {
        jMitPreviewDocked.addObserver(o);
    }

    /**
     * Notified with no argument when the device-specific frame's undock button is pressed.
     */
    public void registerUndockObserver(Observer<String> o) {
        mDevSpecificUndockObservable.addObserver(o);
    }

    /**
     * Receives the new visibility after each hide-button toggle.
     */
    public void registerDeviceSpecificHideObservable(Observer<Boolean> o) {
        mDevSpecificHideObservable.addObserver(o);
    }

// </editor-fold>
// </editor-fold>
}
