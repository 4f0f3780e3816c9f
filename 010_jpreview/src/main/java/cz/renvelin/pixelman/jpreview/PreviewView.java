/*
 * Builds the Swing window that previews image frames. It holds a pictures panel next to a column
 * of controls: frame selection, min and max display levels, auto range, histogram, info table,
 * color map and filter chain, plus optional docked control and DAC panels. Each user action
 * becomes a notification on one of the Observable fields; outside code subscribes through the
 * register methods and pushes state back through the public setters. The min and max levels are
 * kept in three linked forms: a double, formatted edit text and a 0..1000 slider position.
 * updateTrackbar and the paused observables stop updates made from code from echoing back as user
 * events. layoutGUI rebuilds the panel arrangement whenever the view style, the docked panels or
 * their hidden state change.
 */
package cz.renvelin.pixelman.jpreview;

import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.ObservableJChbMenuItem;
import cz.renvelin.pixelman.shared.gui.ObservableJMenuItem;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.gui.TitledPanel;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.multidevmgr.DevView;
import cz.renvelin.pixelman.shared.multidevmgr.DevViewInterface;
import cz.renvelin.pixelman.shared.plot2D.Plot2D;
import cz.renvelin.pixelman.shared.plot2D.Plot2DInterface;
import cz.renvelin.pixelman.shared.preview.ColorMap;
import cz.renvelin.pixelman.shared.preview.JMpxPicture;
import cz.renvelin.pixelman.shared.preview.JMpxPicturesPanel;
import cz.renvelin.pixelman.shared.preview.JMpxPicturesPanelInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

/**
 * Extends DevView, from which it uses mFrame, mViewStyle and mDockingMenu, and listens to its own
 * frame's resize events to keep the window no smaller than the main panel's minimum size. Calls
 * such as setSelected and setText, used by most public setters, fire no ActionListener or key
 * events, so those setters change the widgets without notifying observers. Combo box and spinner
 * setters do fire their item and change listeners, so setColorMap, setAutoRangeType and
 * setFrameIndex can notify.
 */
public class PreviewView extends DevView implements ComponentListener {

    // Constants:
    // Update speed:
    public static final int UPDATE_1         = 0;
    /**
     * The update-speed constants are consecutive indices 0..5, not rates; setMaxUpdate and the Max
     * Auto Updates radio items map them to 1, 2, 5, 10 and 20 per second and unlimited, and the
     * range check in setMaxUpdate relies on them being contiguous from UPDATE_1 to UPDATE_UNLIMIT.
     */
    public static final int UPDATE_2         = 1;
    public static final int UPDATE_5         = 2;
    public static final int UPDATE_10        = 3;
    public static final int UPDATE_20        = 4;
    public static final int UPDATE_UNLIMIT   = 5;
    // Rotations:
    public static final int ROTATE_0   = 0;
    /**
     * Rotation constants equal the angle in degrees, so setRotation can range-check with
     * ROTATE_0..ROTATE_270 and the rotation menu items send the same numbers 0, 90, 180 and 270 to
     * rotation observers.
     */
    public static final int ROTATE_90  = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    // Mask values:
    public static final int MASK_PIXEL    = 0x0001;
    public static final int MASK_COLUMN   = 0x0002;
    public static final int MASK_ROW      = 0x0004;
    public static final int MASK_ALL      = 0x0008;
    public static final int MASK_SELECTED = 0x0010;
    public static final int MASK_MASK     = 0x0020;
    /**
     * MASK and UNMASK are the action bits, ORed with one target bit from the group above to form
     * the code sent to popup menu observers; for example Unmask Row sends UNMASK | MASK_ROW =
     * 0x0080 | 0x0004 = 0x0084. SHIFT_THL_ADJ and SET_PIX_CFG are sent alone. Every value uses its
     * own bit, so an observer can test each one with a bitwise AND.
     */
    public static final int MASK   = 0x0040;
    public static final int UNMASK = 0x0080;
    public static final int SHIFT_THL_ADJ = 0x0100;
    public static final int SET_PIX_CFG   = 0x0200;
    // Enabled states for service frames
    public static final int SRVFRAME_ENABLE_MASK = 0x0001;
    /**
     * Bit flags read by setServiceFramesEnabled(int); each bit enables one service frame radio
     * item. For example 0x0005 (SRVFRAME_ENABLE_MASK | SRVFRAME_ENABLE_THL) enables Mask Bits and
     * THL Adj. and disables the other four. The None item has no bit and is not touched by that
     * method.
     */
    public static final int SRVFRAME_ENABLE_TEST = 0x0002;
    public static final int SRVFRAME_ENABLE_THL  = 0x0004;
    public static final int SRVFRAME_ENABLE_THH  = 0x0008;
    public static final int SRVFRAME_ENABLE_MODE = 0x0010;
    public static final int SRVFRAME_ENABLE_GAIN = 0x0020;

    /**
     * Milliseconds that showChipNumbers keeps chip numbers visible before its timer task hides
     * them again.
     */
    public static final int CHIP_VISIBLE_DELAY = 2000; // 2s
    // Images:
    public static final String LEFT_ARROW_IMAGE = "/resources/aleft.png";
    /**
     * Classpath resource paths read by loadResourceImages for the previous and next frame button
     * icons.
     */
    public static final String RIGHT_ARROW_IMAGE = "/resources/aright.png";

    /**
     * Range selection (which of min/max range is handled).
     */
    private static final int MAX_RANGE = 0;
    /**
     * Selector passed to updateTrackbar and getNewValueFromRangeEdit; both treat any value other
     * than MAX_RANGE as the min side.
     */
    private static final int MIN_RANGE = 1;
    // Panels and menus:
    private JMenuBar mMenuBar = new JMenuBar();
    // Observables:
    private Observable<String> mCtrlUiUndockObservable = new Observable<String>();
    /**
     * Each is notified with no argument when the undock button in the title bar of the control
     * panel or DAC panel frame is pressed.
     */
    private Observable<String> mDacPanelUndockObservable = new Observable<String>();
    // Range controls:
    private SpinnerNumberModel mFrameModel = new SpinnerNumberModel(1, 1, 1, 1);
    /**
     * Both slider models run 0..1000 with zero extent; a position is a fraction of the
     * mMinVal..mMaxVal scale, converted by convertSliderValToValue and convertValueToSliderVal.
     * The frame spinner model above starts at 1 with maximum 1 until setFrameCount raises it.
     */
    private DefaultBoundedRangeModel mMinRangeModel = new DefaultBoundedRangeModel(0, 0, 0, 1000);
    private DefaultBoundedRangeModel mMaxRangeModel = new DefaultBoundedRangeModel(0, 0, 0, 1000);
    /**
     * Backs the filter chain combo box and is refilled by setFilterChains.
     */
    private DefaultComboBoxModel mFilterChainModel = new DefaultComboBoxModel();

    // Model
    private double mMaxVal = 1.0;
    /**
     * mMinVal and mMaxVal form the data scale shared by both sliders: slider 0 maps to mMinVal and
     * slider 1000 to mMaxVal. Both setMinRange and setMaxRange overwrite both bounds.
     */
    private double mMinVal = 0.0;
    /**
     * The display levels currently chosen; the edit fields show them as text and the sliders as
     * positions. They are written by the setters, slider changes, edit parsing and the histogram
     * callback, and updateTrackbar reads them, so every writer stores the new value before moving
     * a slider.
     */
    private double mMinRangeVal = 0.0;
    private double mMaxRangeVal = 0.0;
    /**
     * Model of the info table; index 0 receives the mouse coordinates from
     * setFrameInfoMouseCoords, and other indices are filled as strings by setFrameInfoValue and
     * setFrameInfoDoubleValue.
     */
    private FrameInfoTableModel mFrameInfoModel = new FrameInfoTableModel();
    /**
     * Cleared by updateTrackbar while it moves a slider, so the slider change handlers skip that
     * move instead of treating it as user input and notifying level observers again.
     */
    private boolean mNotifyAboutSlidersChange = true;
    // Observables:
    private Observable<Integer> mFrameObservable = new Observable<Integer>();
    /**
     * The level observables carry the new min or max value as a Double; setMin and setMax pause
     * them while they update the widgets from outside.
     */
    private Observable<Double> mMinObservable = new Observable<Double>();
    private Observable<Double> mMaxObservable = new Observable<Double>();
    /**
     * Notified with the spinner's frame number after updateFrame has applied any pending min and
     * max edit text.
     */
    private Observable<Integer> mUpdateButtonObservable = new Observable<Integer>();
    private Observable<Boolean> mUnderWarningObservable = new Observable<Boolean>();
    private Observable<Boolean> mOverWarningObservable = new Observable<Boolean>();
    private Observable<Integer> mColorMapObservable = new Observable<Integer>();
    /**
     * Formatter used for every displayed double (levels, time, info values) and for parsing the
     * two level edit fields.
     */
    private ExponentialFormat mExpFormat = new ExponentialFormat(5, 5);
    private Observable<Boolean> mAutoUpdateObservable = new Observable<Boolean>();
    private Observable<Boolean> mAutoRangeObservable = new Observable<Boolean>();
    private Observable<Integer> mAutoRangeTypeObservable = new Observable<Integer>();
    private Observable<Boolean> mCountRateObservable = new Observable<Boolean>();
    /**
     * Carries one of the UPDATE_* indices chosen in the Max Auto Updates submenu.
     */
    private Observable<Integer> mMaxAutoUpdateObservable = new Observable<Integer>();
    /**
     * Carries 0, 90, 180 or 270 from the rotation items; the menu handlers only notify, and the
     * pictures are rotated through setRotation.
     */
    private Observable<Integer> mRotateImageObservable = new Observable<Integer>();
    /**
     * Carries the pre-zoom factor 1 to 4 from the Set Size items.
     */
    private Observable<Integer> mSetSizeObservable = new Observable<Integer>();
    /**
     * Carries the action and target bit code of the chosen popup item; the cancel observable below
     * fires with no argument when the popup is dismissed without a choice.
     */
    private Observable<Integer> mPopupMenuObservable = new Observable<Integer>();
    private Observable<Object> mPopupMenuCancelObservable = new Observable<Object>();
    /**
     * Carries the service frame choice: 0 for None, then 1 to 6 in menu order for mask bits, test
     * bits, THL adj., THH adj., mode and gain mode.
     */
    private Observable<Integer> mServiceFramesObservable = new Observable<Integer>();
    private Observable<Boolean> mHistogramObservable = new Observable<Boolean>();
    private Observable<String> mSavePictureObservable = new Observable<String>();
    /**
     * The first is notified with no argument when the filter chain combo's list is about to open,
     * the second with the newly selected index when its selection changes.
     */
    private Observable<Object> mFilterChainOpened = new Observable();
    private Observable<Integer> mFilterChainChanged = new Observable();
    /**
     * Carries the file name chosen in the load dialog; registerLoadPictureObserver also attaches
     * the same observer to file drops on the pictures panel.
     */
    private Observable<String> mLoadPictureObservable = new Observable<String>();
    // Hiding:
    private boolean mCtrlUiHidden = false;
    /**
     * Hidden flags for the docked panels' content, toggled by the hide buttons or set through
     * setCtrlUiHidden and setDacPanelHidden, and reapplied by layoutGUIRaw when it re-adds the
     * content.
     */
    private boolean mDacpanelHidden = false;
    /**
     * Views docked into the control and DAC frames, kept so setViewStyle can forward the style to
     * them; null when nothing is docked.
     */
    private DevViewInterface mCtrlUiView = null;
    private DevViewInterface mDacPanelView = null;
    // Images:
    public static Image mLeftArrowImg = null;
    public static Image mRightArrowImg = null;
    /**
     * Value for shift THL adjustment when auto adjustment is not possible.
     */
    private int mShiftThlValue = 1;
    /**
     * Count threshold above which pixels are masked by auto masking.
     */
    private int mMaskPixelsCountingValue = 1;

    /**
     * When false, showPopup returns at once and no frame popup appears.
     */
    private boolean mFramePopupMenuEnabled = true;

    /**
     * Layouts built once in initComponents and swapped in by layoutGUIRaw: mDefaultLayout for the
     * single parameter column without a control panel, mCtrlUIDockedLayout with a visible docked
     * control panel, mCtrlUIDockedHiddenLayout when it is docked but hidden, and the two main
     * panel layouts for with and without the DAC panel row.
     */
    private MigLayout mDefaultLayout;
    private MigLayout mCtrlUIDockedLayout;
    private MigLayout mCtrlUIDockedHiddenLayout;
    private MigLayout mMainPanelDefaultLayout;
    private MigLayout mMainPanelWithDacPanelLayout;

    /**
     * Creates new form PreviewView
     */
    public PreviewView() {
        loadResourceImages();  // Must be loaded before layout
        mFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        mFrame.setResizable(true);
        // initComponents creates the title-bar frames, histogram plot and group panels that
        // addHandlers attaches listeners to, so it must run before addHandlers; it also builds the
        // arrow icons from the images loaded just above.
        initComponents();
        createMenus();
        // pack gives the frame its size from the first layout before centering, since
        // setLocationRelativeTo(null) centers using the frame's current size.
        mFrame.pack();
        mFrame.setLocationRelativeTo(null); // Center of the screen
        addHandlers();
        mFrame.addComponentListener(this);  // Used for resizing min.size of frame
        // No frames exist yet, so the update, spinner and arrow controls start disabled;
        // setFrameCount enables the spinner and update button once a count above zero arrives, and
        // the arrows follow the spinner model.
        jBtnUpdate.setEnabled(false);
        jSpnFrame.setEnabled(false);
        jBtnPreviousFrame.setEnabled(false);
        jBtnNextFrame.setEnabled(false);
    }

    protected JPanel getMainPanel() {
        return jPnlMainPanel;
    }

    protected JMenuBar getMainMenuBar() {
        return mMenuBar;
    }

    /**
     * Set view style.
     * @param viewStyle	One of VIEW_xxx constants.
     */
    public void setViewStyle(int viewStyle) {
        // The style is forwarded to both docked views before layoutGUI runs, so they have it by
        // the time the panels are rearranged.
        super.setViewStyle(viewStyle);
        if (mCtrlUiView != null) {
            mCtrlUiView.setViewStyle(viewStyle);
        }
        if (mDacPanelView != null) {
            mDacPanelView.setViewStyle(viewStyle);

        }
        layoutGUI();
    }

    /**
     * Relayout GUI (it should be called only when main frame is already visible).
     */
    public void reLayout() {
        // Unlike setViewStyle this keeps the style and docked views as they are and only rebuilds
        // the arrangement, for example after setCtrlUI or setDacPanel has swapped a panel
        // reference.
        layoutGUI();
        mFrame.repaint();
    }

    public void showPopup(boolean selectionOn) {
        // The two selection items are enabled only when a selection exists. The menu opens at the
        // mouse position inside the currently selected picture, and nothing is shown when that
        // index has no picture.
        if (!mFramePopupMenuEnabled) return;
        jMitPopMaskSelected.setEnabled(selectionOn);
        jMitPopUnMaskSelected.setEnabled(selectionOn);
        JMpxPicture picture = jPicPicture.getPicture(jPicPicture.getSelectedPicture());
        if (picture != null) {
            jPopFrameMenu.show(picture, picture.getMousePosition().x, picture.getMousePosition().y);
        }
    }

    /**
     * Shows input dialog and returns mask pixel count value when the dialog is OK'ed.
     * @return  -1 when input dialog was canceled or the value is invalid.
     */
    public int getMaskPixelCount() {
        // The last accepted value is the dialog's default. Cancel gives a null string and
        // non-numeric text cannot be parsed; both end in the catch and return -1, as does a
        // negative number, and none of them change the default. Zero is accepted. For example
        // entering 50 stores and returns 50, and the next dialog starts at 50.
        String value = JOptionPane.showInputDialog(null, "Mask pixels which counts more than:", mMaskPixelsCountingValue);
        try {
            int val = Integer.valueOf(value);
            if (val < 0) return -1;
            mMaskPixelsCountingValue = val;
            return val;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Shows input dialog and returns shift THL count value when the dialog is OK'ed.
     * @return  -1 when input dialog was canceled or the value is invalid.
     */
    public int getShiftTHLCount() {
        // Same flow as getMaskPixelCount with its own remembered default mShiftThlValue: cancel,
        // unparsable or negative input returns -1 and leaves the default unchanged.
        String value = JOptionPane.showInputDialog(null, "Shift THL adj. (or mask if shift is not possible) for pixels counting more than:", mShiftThlValue);
        try {
            int val = Integer.valueOf(value);
            if (val < 0) return -1;
            mShiftThlValue = val;
            return val;
        } catch (Exception ex) {
            return -1;
        }
    }

    public void showChipNumbers(int index) {
        // The picture is final so the timer task can reach it. Each call starts a new
        // java.util.Timer; after CHIP_VISIBLE_DELAY the task hides the numbers again on the
        // timer's own thread, not the Swing event thread. An index with no picture does nothing.
        final JMpxPicture picture = jPicPicture.getPicture(index);
        if (picture == null) return;
        picture.setChipNumberVisible(true);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                picture.setChipNumberVisible(false);
            }
        }, CHIP_VISIBLE_DELAY);
    }

    public void setAutoStart(boolean value) {
        jMitAutoStart.setSelected(value);
    }

    public boolean getAutoStart() {
        return jMitAutoStart.isSelected();
    }

    public void setCtrlUI(DevViewInterface view) {
        // The panel reference is only stored here; it joins the window at the next layoutGUI run,
        // through setViewStyle or reLayout. The view gets the current style at once. Passing null
        // clears the view and gives the frame a null title.
        mCtrlUiView = view;
        if (view != null) mCtrlUiView.setViewStyle(mViewStyle);
        jPnlCtrlUI = view != null ? view.getViewPanel() : null;
        jPnlCtrlUIFrame.setTitle(view != null ? view.getViewTitle() : null);
    }

    public void setDacPanel(DevViewInterface view) {
        // Same as setCtrlUI for the DAC panel; a non-null DAC panel also makes layoutGUIRaw use
        // the main panel layout with an extra bottom row.
        mDacPanelView = view;
        if (view != null) mDacPanelView.setViewStyle(mViewStyle);
        jPnlDacPanel = view != null ? view.getViewPanel() : null;
        jPnlDacFrame.setTitle(view != null ? view.getViewTitle() : null);
    }

    public JMpxPicturesPanelInterface getPictures() {
        return jPicPicture;
    }

    public void setUnderWarning(boolean value) {
        // setSelected on a toggle button fires no ActionEvent, so these setters do not notify the
        // warning observers, unlike a user click.
        jBtnUnderWarn.setSelected(value);
    }

    public void setOverWarning(boolean value) {
        jBtnOverWarn.setSelected(value);
    }

    public boolean getUnderWarning() {
        return jBtnUnderWarn.isSelected();
    }

    public boolean getOverWarning() {
        return jBtnOverWarn.isSelected();
    }

    public void setMin(double value) {
        // The observable is paused around the whole update. Setting the text fires no key listener
        // and updateTrackbar suppresses the slider handler, so a value coming from outside is not
        // reported back as a user change.
        mMinObservable.pauseNotifications(true);
        mMinRangeVal = value; // Needed for updateTrackbar()
        jEdtMinLevel.setText(mExpFormat.format(value));
        updateTrackbar(MIN_RANGE);
        mMinObservable.pauseNotifications(false);
    }

    public void setMax(double value) {
        // Same as setMin for the max level, edit field, slider and observable.
        mMaxObservable.pauseNotifications(true);
        mMaxRangeVal = value; // Needed for updateTrackbar()
        jEdtMaxLevel.setText(mExpFormat.format(value));
        updateTrackbar(MAX_RANGE);
        mMaxObservable.pauseNotifications(false);
    }

    public void setMinRange(double min, double max) {
        // Replaces the shared slider scale and repositions only the min slider for it; the max
        // slider keeps its position until updateTrackbar(MAX_RANGE) runs. Example: scale 0..200
        // and a min level of 50 put the min slider at 50 * 1000 / 200 = 250.
        mMinVal = min;
        mMaxVal = max;
        updateTrackbar(MIN_RANGE);
    }

    public void setMaxRange(double min, double max) {
        // Same scale update as setMinRange, but repositions only the max slider.
        mMinVal = min;
        mMaxVal = max;
        updateTrackbar(MAX_RANGE);
    }

    public void setFrameCount(int count) {
        // A count of zero disables the spinner and update button. SpinnerNumberModel offers no
        // next value above its maximum, so with count 3 and frame 3 the next arrow turns off; with
        // count 0 the value 1 has neither a next value (2 > 0) nor a previous one (0 < 1), which
        // disables both arrows.
        jSpnFrame.setEnabled(count > 0);
        jBtnUpdate.setEnabled(count > 0);
        mFrameModel.setMaximum(count);
        setFrameButtonsEnabledState();
    }

    public void setFrameIndex(int index) {
        // Setting the spinner model fires the spinner's change listener, so frame observers are
        // notified when the index differs from the current one; the arrow buttons are then
        // re-evaluated.
        mFrameModel.setValue(index);
        setFrameButtonsEnabledState();
    }

    public void setAutoUpdate(boolean enabled) {
        // These checkbox setters fire no ActionEvent, so they change the display without notifying
        // the auto update, auto range or count rate observers.
        jChbAutoUpdate.setSelected(enabled);
    }

    public void setAutoRangeEnabled(boolean enabled) {
        jChbAutoRange.setSelected(enabled);
    }

    public void setCountRate(boolean enabled) {
        jChbCountRate.setSelected(enabled);
    }

    public void setAutoRangeType(int type) {
        // Unlike the checkbox setters, choosing a different index fires the combo's item listener,
        // which notifies auto range type observers and ticks Auto range; selecting the index
        // already shown fires nothing.
        jCmbAutoRange.setSelectedIndex(type);
    }

    public int getAutoRangeType() {
        return jCmbAutoRange.getSelectedIndex();
    }

    public void setAsyncUpdate(boolean async) {
        // The Max Auto Updates submenu is only usable with asynchronous update, so its enabled
        // state is set here as well as by the observer added in addHandlers.
        jMitAsyncUpdate.setSelected(async);
        jMenMaxAutoUpdates.setEnabled(async);
    }

    public boolean getAsycnUpdate() {
        return jMitAsyncUpdate.isSelected();
    }

    /**
     * Sets image rotation for image with given index.
     * @param index     Picture index.
     * @param rot       Rotation (0, 90, 180, 270).
     */
    public void setRotation(int index, int rot) {
        // The guard only checks the 0..270 span. A value inside it that matches no case, such as
        // 45, leaves the rotation and radio selection unchanged and only calls updatePicture. The
        // rotation radio items are shared by all pictures, so the last call decides which one is
        // shown as selected.
        if (rot < ROTATE_0 || rot > ROTATE_270) return;
        JMpxPicture picture = jPicPicture.getPicture(index);
        if (picture == null) return;
        switch (rot) {
            case ROTATE_0:
                jMitRotate0.setSelected(true);
                picture.setRotation(ROTATE_0);
                break;
            case ROTATE_90:
                jMitRotate90.setSelected(true);
                picture.setRotation(ROTATE_90);
                break;
            case ROTATE_180:
                jMitRotate180.setSelected(true);
                picture.setRotation(ROTATE_180);
                break;
            case ROTATE_270:
                jMitRotate270.setSelected(true);
                picture.setRotation(ROTATE_270);
                break;
        }
        picture.updatePicture();
    }

    /**
     * Sets image rotation to all preview images.
     * @param rot       Rotation (0, 90, 180, 270).
     */
    public void setRotation(int rot) {
        // With no pictures nothing happens, not even the radio selection, since that is set inside
        // the per-index method.
        for (int i = 0; i < jPicPicture.getPicturesCount(); i++) {
            setRotation(i, rot);
        }
    }

    /**
     * Sets image mirroring (relecting) along X-axis for preview image with given index.
     * @param index     Picture index.
     * @param mirrored  Image is mirrored if <code>true</code>.
     */
    public void setMirrored(int index, boolean mirrored) {
        JMpxPicture picture = jPicPicture.getPicture(index);
        if (picture == null) return;
        // The Mirror Image checkbox is shared by all pictures, so it shows the value of the last
        // picture set.
        jMitMirrorImage.setSelected(mirrored);
        picture.setMirrored(mirrored);
        picture.updatePicture();
    }

    /**
     * Sets image mirroring (relecting) along X-axis for all preview images.
     * @param mirrored  Image is mirrored if <code>true</code>.
     */
    public void setMirrored(boolean mirrored) {
        // The checkbox is set here as well so it changes even when there are no pictures to loop
        // over.
        jMitMirrorImage.setSelected(mirrored);
        for (int i = 0; i < jPicPicture.getPicturesCount(); i++) {
            setMirrored(i, mirrored);
        }
    }

    public void setMaxUpdate(int update) {
        // All six in-range indices have a case, so the guard is the only rejection. Selecting a
        // radio item from code fires no ActionEvent, so max auto update observers are not
        // notified.
        if (update < UPDATE_1 || update > UPDATE_UNLIMIT) return;
        switch (update) {
            case PreviewView.UPDATE_1:
                jMitUpdate1s.setSelected(true);
                break;
            case PreviewView.UPDATE_2:
                jMitUpdate2s.setSelected(true);
                break;
            case PreviewView.UPDATE_5:
                jMitUpdate5s.setSelected(true);
                break;
            case PreviewView.UPDATE_10:
                jMitUpdate10s.setSelected(true);
                break;
            case PreviewView.UPDATE_20:
                jMitUpdate20s.setSelected(true);
                break;
            case PreviewView.UPDATE_UNLIMIT:
                jMitUpdateUnlimit.setSelected(true);
                break;
        }
    }

    public void setInstantUpdate(boolean enabled) {
        jMitInstantUpdate.setSelected(enabled);
    }

    public void setFrameInfoValue(int index, String value) {
        // Sets the text shown at this index of the info table; setFrameInfoDoubleValue does the
        // same after formatting a double with mExpFormat.
        mFrameInfoModel.setStringValue(index, value);
    }

    public void setFrameInfoMouseCoords(Point coords) {
        // Note: coordinates are counted from 1 (the top-most left corner pixel is {1, 1}
        mFrameInfoModel.setPointValue(0, new Point(coords.x + 1, coords.y + 1));
    }

    public void setFrameInfoDoubleValue(int index, double value) {
        mFrameInfoModel.setStringValue(index, mExpFormat.format(value));
    }

    public void setServiceFramesEnabled(int enabled) {
        // Each service frame item is enabled only when its flag bit is set; None is not touched
        // here, and the menu as a whole is switched by the boolean overload.
        jMitMaskBits.setEnabled((enabled & SRVFRAME_ENABLE_MASK) > 0);
        jMitTestBits.setEnabled((enabled & SRVFRAME_ENABLE_TEST) > 0);
        jMitThlAdj.setEnabled((enabled & SRVFRAME_ENABLE_THL) > 0);
        jMitThhAdj.setEnabled((enabled & SRVFRAME_ENABLE_THH) > 0);
        jMitMode.setEnabled((enabled & SRVFRAME_ENABLE_MODE) > 0);
        jMitGainMode.setEnabled((enabled & SRVFRAME_ENABLE_GAIN) > 0);
    }

    public void setCtrlUiMenuBar(JMenuBar menubar) {
        // Passing null removes every child of the menu panel; a non-null bar is added without
        // removing earlier children. revalidate makes the panel lay out its new content before the
        // frame repaints.
        if (menubar == null) {
            jPnlCtrlUIMenu.removeAll();
        } else {
            jPnlCtrlUIMenu.add(menubar);
        }
        jPnlCtrlUIMenu.revalidate();
        mFrame.repaint();
    }

    public void setDacPanelMenuBar(JMenuBar menubar) {
        // Same handling as setCtrlUiMenuBar for the DAC panel's menu area.
        if (menubar == null) {
            jPnlDacPanelMenu.removeAll();
        } else {
            jPnlDacPanelMenu.add(menubar);

        }
        jPnlDacPanelMenu.revalidate();
        mFrame.repaint();
    }

    public Dimension getPictureSize(int index) {
        JMpxPicture picture = jPicPicture.getPicture(index);
        // An index with no picture reports a 0 x 0 size instead of null.
        if (picture == null) return new Dimension(0, 0);
        return picture.getPicureSize();
    }

    /**
     * Sets grid visibility of preview image with given index.
     * @param index     Picture index.
     * @param visible   Grid is visible if <code>true</code>.
     */
    public void setGridVisible(int index, boolean visible) {
        JMpxPicture picture = jPicPicture.getPicture(index);
        if (picture == null) return;
        picture.setGridVisible(visible);
    }

    /**
     * Sets grid visibility for all preview images.
     * @param visible Grid is visible if <code>true</code>.
     */
    public void setGridVisible(boolean visible) {
        // The Show Grid checkbox is set before the loop, so it reflects the request even with no
        // pictures; isGridVisible reads this checkbox, not a picture.
        jMitShowGrid.setSelected(visible);
        for (int i = 0; i < jPicPicture.getPicturesCount(); i++) {
            setGridVisible(i, visible);
        }
    }

    /**
     * Sets image interpolation for preview image with given index.
     * @param index     Preview image index.
     * @param on        If <code>true</code> interpolation is on.
     */
    public void setInterpolation(int index, boolean on) {
        JMpxPicture picture = jPicPicture.getPicture(index);
        if (picture == null) return;
        picture.setInterpolation(on);
    }

    /**
     * Sets image interpolation for all preview images.
     * @param on        If <code>true</code> interpolation is on.
     */
    public void setInterpolation(boolean on) {
        // Unlike setGridVisible this leaves the Interpolate Image checkbox unchanged;
        // getInterpolation reads the first picture instead.
        for (int i = 0; i < jPicPicture.getPicturesCount(); i++) {
            setInterpolation(i, on);
        }
    }

    /**
     * Sets zoom (1x, 2x, 3x, ...) for preview image with given index.
     * @param index     Preview image index.
     * @param zoom      Pre-zoom value (1x, 2x, 3x, ...)
     */
    public void setZoom(int index, int zoom) {
        // The zoom goes straight to the picture; the Set Size menu items only notify observers
        // with 1 to 4.
        JMpxPicture picture = jPicPicture.getPicture(index);
        if (picture == null) return;
        picture.setZoom(zoom);
    }

    public void setLoadRange(boolean load) {
        jMitLoadFrameRange.setSelected(load);
    }

    public void setSaveRange(boolean save) {
        jMitSaveFrameRange.setSelected(save);
    }

    public void setTime(double value) {
        // The label sits in the range panel next to the Normalize checkbox.
        jLblTimeLabel.setText("Time: " + mExpFormat.format(value) + " s");
    }

    public void setHistogramData(double from, double to, double[] data) {
        // Auto repaint is off while old layers are cleared and the X range is set, then on again
        // before the new line is added. Every bin gets the same width: from 0, to 100 and 50
        // values give a step of 2. A null array divides by 1 and adds a line of length zero, which
        // leaves the plot cleared.
        jPnlHistogram.setAutoRepaint(false);
        jPnlHistogram.clearAllLayers();
        jPnlHistogram.setRangeX(from, to);
        jPnlHistogram.setAutoRepaint(true);
        double step = (to - from) / (data != null ? data.length : 1);
        jPnlHistogram.addLine(from, step, data != null ? data.length : 0, data, 0);
    }

    public void setHistogramEnabled(boolean enabled) {
        jChbHistogram.setSelected(enabled);
    }

    public void setFilterChains(java.util.List<String> filterChains) {
        // Filter chain observers are paused while the list is rebuilt, since removing and adding
        // elements changes the combo's selection.
        mFilterChainChanged.pauseNotifications(true);
        // The previous selection is remembered by name; if it is absent from the new list, index 0
        // is selected. An empty list leaves the combo without a selection.
        String selected = (String)jCmbFilterChain.getSelectedItem();
        int index = 0;
        mFilterChainModel.removeAllElements();
        for (int i = 0; i < filterChains.size(); i++) {
            String chain = (String)filterChains.get(i);
            mFilterChainModel.addElement(chain);
            if (chain.equals(selected)) index = i;
        }
        if (mFilterChainModel.getSize() > 0) jCmbFilterChain.setSelectedIndex(index);
        mFilterChainChanged.pauseNotifications(false);
    }

    public void setFilerChainIndex(int index) {
        // Indices outside 0..size-1 are ignored, which covers every index when the list is empty;
        // a valid index is selected with observers paused.
        if ((index < 0) || (index > (mFilterChainModel.getSize() - 1))) {
            return;
        }
        mFilterChainChanged.pauseNotifications(true);
        jCmbFilterChain.setSelectedIndex(index);
        mFilterChainChanged.pauseNotifications(false);
    }

    public boolean getInterpolation() {
        // the first is enough:
        JMpxPicture picture = jPicPicture.getPicture(0);
        if (picture == null) return false;
        return picture.getInterpolation();
    }

    public boolean isGridVisible() {
        return jMitShowGrid.isSelected();
    }

    public void setIgnoreMaskedPixels(boolean ignore) {
        jMitIgnoreMaskedPix.setSelected(ignore);
    }

    public void setColorMap(int index) {
        jCmbColorMap.setSelectedIndex(index);
    }

    public void setServiceFramesEnabled(boolean enabled) {
        jMenServiceFrames.setEnabled(enabled);
    }

    public void setChipsEnabled(boolean enabled) {
        jMitShowChips.setEnabled(enabled);
    }

    public void setCtrlUiHidden(boolean hidden) {
        // Shows or hides the docked control panel content without a relayout; the hide button
        // handler makes the same change and also calls layoutGUI.
        mCtrlUiHidden = hidden;
        jPnlCtrlUIFrame.setContentVisible(!mCtrlUiHidden);
    }

    public void setDacPanelHidden(boolean hidden) {
        // Shows or hides the DAC panel content; the frame itself stays in the layout either way.
        mDacpanelHidden = hidden;
        jPnlDacFrame.setContentVisible(!mDacpanelHidden);
    }

    public boolean getCtrlUiHidden() {
        return mCtrlUiHidden;
    }

    public boolean getDacPanelHidden() {
        return mDacpanelHidden;
    }

    public boolean getAutoAspectRatio() {
        return jMitAutoAspectRatio.isSelected();
    }

    public void setAutoAspectRatio(boolean value) {
        jMitAutoAspectRatio.setSelected(value);
    }

    public boolean isFrameVisible() {
        return mFrame.isVisible();
    }

    /**
     * Enables/disables automatic frame popup menu (pop-up on mouse click in image).
     * @param enabled	If <code>true</code> popup menu is enabled.
     */
    public void setFramePopupEnabled(boolean enabled) {
        mFramePopupMenuEnabled = enabled;
    }

    //-- Handlers ---------------------------------------------------------------------------------
    private void onCtrlUiPanelHideButtonClicked() {
        // The flag decides which arrangement layoutGUIRaw builds (control frame over two columns,
        // or the single column with a collapsed frame), so a full relayout is needed after the
        // toggle.
        mCtrlUiHidden = !mCtrlUiHidden;
        jPnlCtrlUIFrame.setContentVisible(!mCtrlUiHidden);
        layoutGUI();
    }

    private void onDacPanelHideButtonClicked() {
        // The DAC frame keeps its place whether hidden or not, so revalidate and repaint are
        // enough here. The aspect ratio request is queued with invokeLater so it runs after the
        // revalidated layout has been applied, and only when Auto Aspect Ratio is checked.
        mDacpanelHidden = !mDacpanelHidden;
        jPnlDacFrame.setContentVisible(!mDacpanelHidden);
        jPnlMainPanel.revalidate();
        jPnlMainPanel.repaint();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (jMitAutoAspectRatio.isSelected()) {
                    jMitEnsureRatio.getObservable().notifyObservers();
                }
            }
        });
    }

    private void onAutoRangeTypeChanged() {
        // JComboBox sends one item event for the deselected entry and one for the selected one, so
        // this runs twice per change and observers get the same index twice. Choosing a type also
        // ticks Auto range; setSelected fires no ActionEvent, so auto range observers are not told
        // about that tick.
        mAutoRangeTypeObservable.notifyObservers(new Integer(jCmbAutoRange.getSelectedIndex()));
        setAutoRangeEnabled(true);
    }

    private void onUpdateButtonClicked() {
        updateFrame();
    }

    private void onNextFrameButtonClicked() {
        // getNextValue returns null at the spinner maximum, so the last frame does nothing.
        // setValue fires the spinner listener, which notifies frame observers, and updateFrame
        // then sends the update notification.
        if (mFrameModel.getNextValue() != null) {
            mFrameModel.setValue(mFrameModel.getNextValue());
            setFrameButtonsEnabledState();
            updateFrame();
        }
    }

    private void onPreviousFrameButtonClicked() {
        // Same as the next-frame handler, bounded below by the spinner minimum of 1.
        if (mFrameModel.getPreviousValue() != null) {
            mFrameModel.setValue(mFrameModel.getPreviousValue());
            setFrameButtonsEnabledState();
            updateFrame();
        }
    }

    private void onMinRangeTrackBarChange() {
        // Ignores changes made by updateTrackbar():
        if (!mNotifyAboutSlidersChange) return;
        // Example: scale 0..200 and slider position 250 give 200 * 250 / 1000 + 0 = 50;
        // mMinRangeVal and the edit field follow the slider and observers get 50.
        double value = convertSliderValToValue(mMinRangeModel);
        mMinRangeVal = value;
        jEdtMinLevel.setText(mExpFormat.format(value));
        mMinObservable.notifyObservers(new Double(value));
    }

    private void onMaxRangeTrackBarChange() {
        // Ignores changes made by updateTrackbar():
        if (!mNotifyAboutSlidersChange) return;
        // Same conversion on the shared scale, applied to the max slider, level, field and
        // observable.
        double value = convertSliderValToValue(mMaxRangeModel);
        mMaxRangeVal = value;
        jEdtMaxLevel.setText(mExpFormat.format(value));
        mMaxObservable.notifyObservers(new Double(value));
    }

    private void onMinEditTextChange() {
        // Observers hear about the change only when the text parses and differs from the stored
        // level; the slider is then moved to match.
        if (getNewValueFromRangeEdit(MIN_RANGE)) {
            updateTrackbar(MIN_RANGE);
            mMinObservable.notifyObservers(new Double(mMinRangeVal));
        }
    }

    private void onMaxEditTextChange() {
        if (getNewValueFromRangeEdit(MAX_RANGE)) {
            updateTrackbar(MAX_RANGE);
            mMaxObservable.notifyObservers(new Double(mMaxRangeVal));
        }
    }

    private void onLoadPicture() {
        // A null file name means the dialog was cancelled, so no notification is sent.
        String fileName = OpenSaveFileDialog.showDialog(true, jPnlMainPanel, "Load picture", OpenSaveFileDialog.ASCII_MATRIX);
        if (fileName != null) {
            mLoadPictureObservable.notifyObservers(fileName);
        }
    }

    private void onSavePicture() {
        // As with loading, a cancelled dialog returns null and nothing is sent.
        String fileName = OpenSaveFileDialog.showDialog(false, jPnlMainPanel, "Save picture", OpenSaveFileDialog.IMAGE_ASCII_FILES);
        if (fileName != null) {
            mSavePictureObservable.notifyObservers(fileName);
        }
    }

    /**
     * Registered with the histogram plot in layoutHistogram. Callback type 0 takes the plot's
     * current X range as the new min and max levels: auto range is turned off, both levels are
     * stored before the sliders move, the edit fields are updated and both level observers are
     * notified. Other types are ignored.
     */
    class HistogramCallback implements Plot2DInterface {

        public void callback(int type) {
            switch (type) {
                case 0: {
                    // setSelected on the checkbox fires no ActionEvent, so auto range observers
                    // are not notified of this change.
                    PreviewView.this.setAutoRangeEnabled(false);
                    cz.renvelin.pixelman.shared.plot2D.Point range = PreviewView.this.jPnlHistogram.getRangeX();
                    PreviewView.this.mMinRangeVal = range.x;
                    PreviewView.this.mMaxRangeVal = range.y;
                    updateTrackbar(MIN_RANGE);
                    updateTrackbar(MAX_RANGE);
                    PreviewView.this.jEdtMinLevel.setText(mExpFormat.format(PreviewView.this.mMinRangeVal));
                    PreviewView.this.jEdtMaxLevel.setText(mExpFormat.format(PreviewView.this.mMaxRangeVal));
                    PreviewView.this.mMinObservable.notifyObservers(new Double(PreviewView.this.mMinRangeVal));
                    PreviewView.this.mMaxObservable.notifyObservers(new Double(PreviewView.this.mMaxRangeVal));
                    break;
                }
            }
        }
    }

    /**
     * Runs once from the constructor after all components exist; each listener only turns a Swing
     * event into an observable notification or a call to one of the on... handlers.
     */
    private void addHandlers() {
        // TitledPanel
        jPnlCtrlUIFrame.addUndockButtonActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mCtrlUiUndockObservable.notifyObservers();
            }
        });
        // TitledPanel
        jPnlDacFrame.addUndockButtonActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mDacPanelUndockObservable.notifyObservers();
            }
        });
        // TitledPanel
        jPnlCtrlUIFrame.addHideButtonActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCtrlUiPanelHideButtonClicked();
            }
        });
        // TitledPanel
        jPnlDacFrame.addHideButtonActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDacPanelHideButtonClicked();
            }
        });
        // Auto range type combo box
        jCmbAutoRange.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onAutoRangeTypeChanged();
            }
        });
        // Frame selector
        jSpnFrame.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Fires for user spins and for setValue calls from setFrameIndex and the arrow
                // buttons alike, passing the spinner's current frame number.
                mFrameObservable.notifyObservers((Integer) jSpnFrame.getValue());
            }
        });
        // Color map combo box
        jCmbColorMap.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Fires twice per change (deselect and select), and also when setColorMap picks a
                // different index.
                mColorMapObservable.notifyObservers(new Integer(jCmbColorMap.getSelectedIndex()));
            }
        });
        // Filter chain combo box
        jCmbFilterChain.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // setFilterChains and setFilerChainIndex pause this observable, so filling or
                // selecting from code does not notify.
                mFilterChainChanged.notifyObservers(Integer.valueOf(jCmbFilterChain.getSelectedIndex()));
            }
        });
        jCmbFilterChain.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Lets observers refresh the chain list just before the drop-down is shown.
                mFilterChainOpened.notifyObservers();
            }
        });
        // Update button
        jBtnUpdate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onUpdateButtonClicked();
            }
        });
        // Under warning
        jBtnUnderWarn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mUnderWarningObservable.notifyObservers(new Boolean(jBtnUnderWarn.isSelected()));
            }
        });
        // Over warning
        jBtnOverWarn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mOverWarningObservable.notifyObservers(new Boolean(jBtnOverWarn.isSelected()));
            }
        });
        // Next frame
        jBtnNextFrame.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onNextFrameButtonClicked();
            }
        });
        // Previous frame
        jBtnPreviousFrame.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPreviousFrameButtonClicked();
            }
        });
        // Min range:
        mMinRangeModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onMinRangeTrackBarChange();
            }
        });
        // Max range:
        mMaxRangeModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onMaxRangeTrackBarChange();
            }
        });
        // Auto update
        jChbAutoUpdate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mAutoUpdateObservable.notifyObservers(new Boolean(jChbAutoUpdate.isSelected()));
            }
        });
        // Auto range
        jChbAutoRange.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mAutoRangeObservable.notifyObservers(new Boolean(jChbAutoRange.isSelected()));
            }
        });
        // Count rate
        jChbCountRate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mCountRateObservable.notifyObservers(new Boolean(jChbCountRate.isSelected()));
            }
        });
        // Min level key listener
        jEdtMinLevel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                // Each key release is checked for Enter, or any key is accepted when Instant Range
                // Update is checked. onMinEditTextChange drops text that does not parse or equals
                // the current level, so a half-typed value that cannot be parsed sends nothing.
                if (ke.getKeyCode() == KeyEvent.VK_ENTER || jMitInstantUpdate.isSelected()) {
                    onMinEditTextChange();
                }
            }
        });
        // Max level key listener
        jEdtMaxLevel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                // Same rule as the min field, applied to the max level.
                if (ke.getKeyCode() == KeyEvent.VK_ENTER || jMitInstantUpdate.isSelected()) {
                    onMaxEditTextChange();
                }
            }
        });
        // Histogram visibility
        jChbHistogram.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mHistogramObservable.notifyObservers(new Boolean(jChbHistogram.isSelected()));
            }
        });
        // Rotation events
        jMitRotate0.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Rotation items only notify; turning the pictures is done through setRotation.
                mRotateImageObservable.notifyObservers(new Integer(0));
            }
        });
        jMitRotate90.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mRotateImageObservable.notifyObservers(new Integer(90));
            }
        });
        jMitRotate180.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mRotateImageObservable.notifyObservers(new Integer(180));
            }
        });
        jMitRotate270.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mRotateImageObservable.notifyObservers(new Integer(270));
            }
        });
        // Pre-zoom events
        jMitSize1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The factor sent matches the 1x to 4x item; setZoom applies a zoom to a single
                // picture.
                mSetSizeObservable.notifyObservers(new Integer(1));
            }
        });
        jMitSize2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mSetSizeObservable.notifyObservers(new Integer(2));
            }
        });
        jMitSize3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mSetSizeObservable.notifyObservers(new Integer(3));
            }
        });
        jMitSize4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mSetSizeObservable.notifyObservers(new Integer(4));
            }
        });
        // Auto updates per second events:
        jMitUpdate1s.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each radio item sends its UPDATE_* index, not a rate.
                mMaxAutoUpdateObservable.notifyObservers(new Integer(UPDATE_1));
            }
        });
        jMitUpdate2s.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMaxAutoUpdateObservable.notifyObservers(new Integer(UPDATE_2));
            }
        });
        jMitUpdate5s.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMaxAutoUpdateObservable.notifyObservers(new Integer(UPDATE_5));
            }
        });
        jMitUpdate10s.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMaxAutoUpdateObservable.notifyObservers(new Integer(UPDATE_10));
            }
        });
        jMitUpdate20s.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMaxAutoUpdateObservable.notifyObservers(new Integer(UPDATE_20));
            }
        });
        jMitUpdateUnlimit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mMaxAutoUpdateObservable.notifyObservers(new Integer(UPDATE_UNLIMIT));
            }
        });
        // Max auto updates menu is enabled only with asynchronous update
        jMitAsyncUpdate.addObserver(new Observer<Boolean>() {
            @Override
            public void update(Observable o, Boolean arg) {
                jMenMaxAutoUpdates.setEnabled(arg);
            }
        });
        // Service frames:
        jMitNone.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Service frame codes run from 0 for None to 6 in menu order.
                mServiceFramesObservable.notifyObservers(new Integer(0));
            }
        });
        jMitMaskBits.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mServiceFramesObservable.notifyObservers(new Integer(1));
            }
        });
        jMitTestBits.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mServiceFramesObservable.notifyObservers(new Integer(2));
            }
        });
        jMitThlAdj.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mServiceFramesObservable.notifyObservers(new Integer(3));
            }
        });
        jMitThhAdj.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mServiceFramesObservable.notifyObservers(new Integer(4));
            }
        });
        jMitMode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mServiceFramesObservable.notifyObservers(new Integer(5));
            }
        });
        jMitGainMode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mServiceFramesObservable.notifyObservers(new Integer(6));
            }
        });
        // File
        jMitSavePicture.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSavePicture();
            }
        });
        jMitLoadPicture.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLoadPicture();
            }
        });
        // Popup menu:
        jPopFrameMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Called on item selection
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // Only cancellation is reported here; a chosen item reports through its own action
                // listener.
                mPopupMenuCancelObservable.notifyObservers();
            }
        });
        jMitPopMaskPixel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // MASK | MASK_PIXEL gives 0x0041.
                mPopupMenuObservable.notifyObservers(new Integer(MASK | MASK_PIXEL));
            }
        });
        jMitPopMaskColumn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(MASK | MASK_COLUMN));
            }
        });
        jMitPopMaskRow.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(MASK | MASK_ROW));
            }
        });
        jMitPopMaskAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(MASK | MASK_ALL));
            }
        });
        jMitPopMaskSelected.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(MASK | MASK_SELECTED));
            }
        });
        jMitPopMask.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(MASK | MASK_MASK));
            }
        });
        jMitPopUnMaskPixel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // UNMASK | MASK_PIXEL gives 0x0081.
                mPopupMenuObservable.notifyObservers(new Integer(UNMASK | MASK_PIXEL));
            }
        });
        jMitPopUnMaskColumn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(UNMASK | MASK_COLUMN));
            }
        });
        jMitPopUnMaskRow.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(UNMASK | MASK_ROW));
            }
        });
        jMitPopUnMaskAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(UNMASK | MASK_ALL));
            }
        });
        jMitPopUnMaskSelected.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(UNMASK | MASK_SELECTED));
            }
        });
        jMitPopShiftThlAdj.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sent without the MASK or UNMASK bit, as is SET_PIX_CFG below.
                mPopupMenuObservable.notifyObservers(new Integer(SHIFT_THL_ADJ));
            }
        });
        jMitPopSetPixCfg.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mPopupMenuObservable.notifyObservers(new Integer(SET_PIX_CFG));
            }
        });
    }

    // Loads images from resources:
    private void loadResourceImages() {
        try {
            // Each image is read only while its static field is null, so later instances reuse it.
            // An IOException is ignored and leaves the field null.
            if (mLeftArrowImg == null) mLeftArrowImg = ImageIO.read(getClass().getResourceAsStream(LEFT_ARROW_IMAGE));
            if (mRightArrowImg == null) mRightArrowImg = ImageIO.read(getClass().getResourceAsStream(RIGHT_ARROW_IMAGE));
        } catch (IOException ex) {
        }

    }

    private void setFrameButtonsEnabledState() {
        // Recomputed after every frame or count change: an arrow is enabled only if the spinner
        // model can step in that direction.
        jBtnNextFrame.setEnabled(mFrameModel.getNextValue() != null);
        jBtnPreviousFrame.setEnabled(mFrameModel.getPreviousValue() != null);
    }

    /**
     * Converts trackbar value in interval 0..1000 to double value
     * which is dependent on mMinVal and mMaxVal range.
     */
    private double convertSliderValToValue(DefaultBoundedRangeModel model) {
        // The arithmetic is done in double because the range difference is a double, so no integer
        // division occurs. Example: scale -10..10 and slider 750 give 20 * 750 / 1000 - 10 = 5.
        return (mMaxVal - mMinVal) * model.getValue() / model.getMaximum() + mMinVal;
    }

    /**
     * Converts double value to int value in interval 0..1000.
     * Value is dependent to mMinVal and mMaxVal range.
     */
    private int convertValueToSliderVal(DefaultBoundedRangeModel model, double value) {
        // Inverse of convertSliderValToValue, truncated to int. Example: scale -10..10 and value 5
        // give (5 + 10) * 1000 / 20 = 750. A value outside the scale gives a position outside
        // 0..1000, which DefaultBoundedRangeModel clamps when the slider is set.
        return (int) ((value - mMinVal) * model.getMaximum() / (mMaxVal - mMinVal));
    }

    /**
     * Checks whether min/max edit text was changed by user.
     * New value is stored to mMinRangeVal or mMaxRangeVal.
     * @return  true if new value is obtained, false otherwise.
     */
    private boolean getNewValueFromRangeEdit(int rangeSelection) {
        // Reads the max or min field according to the selector; unparsable text returns false and
        // changes nothing. An unchanged value also returns false, so Enter on untouched text sends
        // nothing.
        double value;
        String strVal = (rangeSelection == MAX_RANGE) ? jEdtMaxLevel.getText() : jEdtMinLevel.getText();
        try {
            value = mExpFormat.parse(strVal).doubleValue();
        } catch (ParseException ex) {
            return false;
        }
        if (rangeSelection == MAX_RANGE) {
            if (value == mMaxRangeVal) return false;
            mMaxRangeVal = value;
        } else {
            if (value == mMinRangeVal) return false;
            mMinRangeVal = value;
        }
        return true;
    }

    private void updateTrackbar(int rangeSelection) {
        // The flag is cleared only around setValue; the model fires its change event during that
        // call, so the slider handlers see the flag off and ignore the move.
        mNotifyAboutSlidersChange = false;
        if (rangeSelection == MAX_RANGE) {
            int val = convertValueToSliderVal(mMaxRangeModel, mMaxRangeVal);
            jSldMax.setValue(val);
        } else {
            int val = convertValueToSliderVal(mMinRangeModel, mMinRangeVal);
            jSldMin.setValue(val);
        }
        mNotifyAboutSlidersChange = true;
    }

    private void updateFrame() {
        onMaxEditTextChange();  // Must be called here (not by listener request)
        onMinEditTextChange();  // Must be called here (not by listener request)
        // Pending max then min edits are applied first, so observers get any new level before the
        // update notification carrying the current frame number.
        mUpdateButtonObservable.notifyObservers((Integer) jSpnFrame.getValue());
    }

    //-- Observers method ----------------------------------------------------------------------
    public void registerMenuAutoStartObserver(Observer<Boolean> o) {
        // Menu checkbox items carry their own observables, so these register methods attach
        // directly to those items; the others attach to this class's Observable fields.
        jMitAutoStart.addObserver(o);
    }

    public void registerUndockObserver(Observer<String> o) {
        mCtrlUiUndockObservable.addObserver(o);
    }

    public void registerDacPanelUndockObserver(Observer<String> o) {
        mDacPanelUndockObservable.addObserver(o);
    }

    public void registerFrameObserver(Observer<Integer> o) {
        mFrameObservable.addObserver(o);
    }

    public void registerMinRangeObserver(Observer<Double> o) {
        mMinObservable.addObserver(o);
    }

    public void registerMaxRangeObserver(Observer<Double> o) {
        mMaxObservable.addObserver(o);
    }

    public void registerUpdateButtonObserver(Observer<Integer> o) {
        mUpdateButtonObservable.addObserver(o);
    }

    public void registerUnderWarningObserver(Observer<Boolean> o) {
        mUnderWarningObservable.addObserver(o);
    }

    public void registerOverWarningObserver(Observer<Boolean> o) {
        mOverWarningObservable.addObserver(o);
    }

    public void registerColorMapObserver(Observer<Integer> o) {
        mColorMapObservable.addObserver(o);
    }

    public void registerAutoUpdateSelectedObserver(Observer<Boolean> o) {
        mAutoUpdateObservable.addObserver(o);
    }

    public void registerAutoRangeSelectedObserver(Observer<Boolean> o) {
        mAutoRangeObservable.addObserver(o);
    }

    public void registerCountRateObserver(Observer<Boolean> o) {
        mCountRateObservable.addObserver(o);
    }

    public void registerAutoRangeTypeObserver(Observer<Integer> o) {
        mAutoRangeTypeObservable.addObserver(o);
    }

    public void registerMenuSaveFrameRangeObserver(Observer<Boolean> o) {
        jMitSaveFrameRange.addObserver(o);
    }

    public void registerMenuLoadFrameRange(Observer<Boolean> o) {
        jMitLoadFrameRange.addObserver(o);
    }

    public void registerMenuInstantRangeUpdateObserver(Observer<Boolean> o) {
        jMitInstantUpdate.addObserver(o);
    }

    public void registerMenuIgnoreMaskedPixObserver(Observer<Boolean> o) {
        jMitIgnoreMaskedPix.addObserver(o);
    }

    public void registerMenuAsyncUpdateObserver(Observer<Boolean> o) {
        jMitAsyncUpdate.addObserver(o);
    }

    public void registerMenuPreferencesObserver(Observer<Object> o) {
        jMitPreferences.addObserver(o);
    }

    public void registerMenuMirrorImageObserver(Observer<Boolean> o) {
        jMitMirrorImage.addObserver(o);
    }

    public void registerMenuEnsureRatioObserver(Observer<Object> o) {
        jMitEnsureRatio.addObserver(o);
    }

    public void registerMenuInterpolateImageObserver(Observer<Boolean> o) {
        jMitInterpolate.addObserver(o);
    }

    public void registerMenuShowGridObserver(Observer<Boolean> o) {
        jMitShowGrid.addObserver(o);
    }

    public void registerMenuShowChipsObserver(Observer<Object> o) {
        jMitShowChips.addObserver(o);
    }

    public void registerMenuServiceFramesObserver(Observer<Integer> o) {
        mServiceFramesObservable.addObserver(o);
    }

    public void registerMenuMaxAutoUpdateObserver(Observer<Integer> o) {
        mMaxAutoUpdateObservable.addObserver(o);
    }

    public void registerPopUpMenuObserver(Observer<Integer> o) {
        mPopupMenuObservable.addObserver(o);
    }

    public void registerRotationObserver(Observer<Integer> o) {
        mRotateImageObservable.addObserver(o);
    }

    public void registerPopupMenuCancelation(Observer<Object> o) {
        mPopupMenuCancelObservable.addObserver(o);
    }

    public void registerFrameSizeObserver(Observer<Integer> o) {
        mSetSizeObservable.addObserver(o);
    }

    public void registerHistogramObserver(Observer<Boolean> o) {
        mHistogramObservable.addObserver(o);
    }

    public void registerSavePictureObserver(Observer<String> o) {
        mSavePictureObservable.addObserver(o);
    }

    public void registerLoadPictureObserver(Observer<String> o) {
        mLoadPictureObservable.addObserver(o);
        // The same observer also receives files dropped on the pictures panel, so both paths
        // deliver a file name to it.
        jPicPicture.registerFileDropObserver(o);
    }

    public void registerFilterChainChangedObserver(Observer<Integer> o) {
        mFilterChainChanged.addObserver(o);
    }

    public void registerFilterChainOpenedObserver(Observer<Object> o) {
        mFilterChainOpened.addObserver(o);
    }

    String[] strDefs = {"-"};
    /**
     * The order of these labels is the auto range type index returned by getAutoRangeType and sent
     * to observers.
     */
    String[] strAutoRange = {"Min-Max", "0.01 - 0.99 fractile", "0.05 - 0.95 fractile"};
    /**
     * Panels declared without an initializer are created in initComponents and the layout methods,
     * then placed by layoutGUIRaw.
     */
    private JPanel jPnlMainPanel;
    // Preview panel
    private JPanel jPnlPreview;
    // Panel
    private JPanel jPnlParams;
    private JPanel jPnlParams1;
    private JPanel jPnlParams2;
    // Panel
    private JPanel jPnlFrames;
    // Panel with user interface
    private JPanel jPnlCtrlUI, jPnlCtrlUIMenu;
    /**
     * jPnlCtrlUI and jPnlDacPanel are the docked views' panels set by setCtrlUI and setDacPanel,
     * null when none; the matching menu panels hold the bars added by setCtrlUiMenuBar and
     * setDacPanelMenuBar.
     */
    private JPanel jPnlDacPanel, jPnlDacPanelMenu;
    // Panels dock frames
    private TitledPanel jPnlDacFrame;
    /**
     * Title-bar frames around the docked panels; their hide and undock buttons are wired in
     * addHandlers.
     */
    private TitledPanel jPnlCtrlUIFrame;
    // Frame selection
    private JLabel jLblFrame = new JLabel("Frame:");
    /**
     * The spinner and sliders share the models declared above, so a model change shows in the
     * widget and a user change reaches the model listeners.
     */
    private JSpinner jSpnFrame = new JSpinner(mFrameModel);
    private JButton jBtnUpdate = new JButton("Update");
    private JButton jBtnNextFrame = new JButton(">");
    private JButton jBtnPreviousFrame = new JButton("<");
    // Min range - slider on left side with manual entering
    private JPanel jPnlMin;
    private JLabel jLblMinLevel = new JLabel("Min Level:");
    private JTextField jEdtMinLevel = new JTextField("");
    private JToggleButton jBtnUnderWarn = new JToggleButton("Under w.");
    private JCheckBox jChbLockMin = new JCheckBox("Lock");
    private JSlider jSldMin = new JSlider(mMinRangeModel);
    // Max range - slider on right side with manual entering
    private JPanel jPnlMax;
    private JLabel jLblMaxLevel = new JLabel("Max Level:");
    private JTextField jEdtMaxLevel = new JTextField("");
    private JToggleButton jBtnOverWarn = new JToggleButton("Over w.");
    private JCheckBox jChbLockMax = new JCheckBox("Lock");
    private JSlider jSldMax = new JSlider(mMaxRangeModel);
    // Range
    private JPanel jPnlRange;
    private JCheckBox jChbAutoRange = new JCheckBox("Auto range:");
    private JComboBox jCmbAutoRange = new JComboBox(new DefaultComboBoxModel(strAutoRange));
    private JCheckBox jChbCountRate = new JCheckBox("Normalize");
    private JLabel jLblTimeLabel = new JLabel("Time: -");
    private JLabel jLblAcqTime = new JLabel("-");
    // Histogram panel
    private JPanel jPnlHistogramPanel;
    private JCheckBox jChbHistogram = new JCheckBox("Histogram:");
    private Plot2D jPnlHistogram;
    // Info panel
    private JPanel jPnlInfo;
    // Image params
    private JPanel jPnlImageParams;
    private JLabel jLblColorMap = new JLabel("Color map:");
    /**
     * The color map index sent to observers follows the order of ColorMap.COLOR_MAPS.
     */
    private JComboBox jCmbColorMap = new JComboBox(new DefaultComboBoxModel(ColorMap.COLOR_MAPS));
    private JLabel jLblFilterChain = new JLabel("Filter chain:");
    private JComboBox jCmbFilterChain = new JComboBox(mFilterChainModel);
    private JCheckBox jChbAutoUpdate = new JCheckBox("Auto update preview");
    // Image information
    private JTable jTblInfo = new JTable(mFrameInfoModel);
    // Picture
    private JMpxPicturesPanel jPicPicture = new JMpxPicturesPanel();
    // Menus and sub-menus
    private JMenu jMenFile = new JMenu("File");
    private JMenu jMenOptions = new JMenu("Options");
    private JMenu jMenView = new JMenu("View");
    private JMenu jMenServiceFrames = new JMenu("Service Frames");
    // File:
    private ObservableJMenuItem jMitLoadPicture = new ObservableJMenuItem("Load Picture...");
    private ObservableJMenuItem jMitSavePicture = new ObservableJMenuItem("Save Picture...");
    // Options:
    private ObservableJChbMenuItem jMitSaveFrameRange = new ObservableJChbMenuItem("Save Frame Range");
    private ObservableJChbMenuItem jMitLoadFrameRange = new ObservableJChbMenuItem("Load Frame Range");
    private ObservableJChbMenuItem jMitInstantUpdate = new ObservableJChbMenuItem("Instant Range Update");
    private ObservableJChbMenuItem jMitIgnoreMaskedPix = new ObservableJChbMenuItem("Ignore Masked Pixels");
    private ObservableJChbMenuItem jMitAsyncUpdate = new ObservableJChbMenuItem("Asynchronous Update");
    private ObservableJChbMenuItem jMitAutoAspectRatio = new ObservableJChbMenuItem("Auto Aspect Ratio");
    private ObservableJMenuItem<Object> jMitPreferences = new ObservableJMenuItem("Preferences...");
    /**
     * Enabled only while Asynchronous Update is checked.
     */
    private JMenu jMenMaxAutoUpdates = new JMenu("Max Auto Updates");
    private JRadioButtonMenuItem jMitUpdate1s = new JRadioButtonMenuItem("1 per Second");
    private JRadioButtonMenuItem jMitUpdate2s = new JRadioButtonMenuItem("2 per Second");
    private JRadioButtonMenuItem jMitUpdate5s = new JRadioButtonMenuItem("5 per Second");
    private JRadioButtonMenuItem jMitUpdate10s = new JRadioButtonMenuItem("10 per Second");
    private JRadioButtonMenuItem jMitUpdate20s = new JRadioButtonMenuItem("20 per Second");
    private JRadioButtonMenuItem jMitUpdateUnlimit = new JRadioButtonMenuItem("Unlimited");
    private ObservableJChbMenuItem jMitAutoStart = new ObservableJChbMenuItem("Autostart");
    // View
    private ObservableJChbMenuItem jMitMirrorImage = new ObservableJChbMenuItem("Mirror Image");
    private ObservableJMenuItem<Object> jMitEnsureRatio = new ObservableJMenuItem("Ensure Aspect Ratio");
    private ObservableJChbMenuItem jMitInterpolate = new ObservableJChbMenuItem("Interpolate Image");
    private ObservableJChbMenuItem jMitShowGrid = new ObservableJChbMenuItem("Show Grid");
    private ObservableJMenuItem<Object> jMitShowChips = new ObservableJMenuItem("Show Chips Positions");
    private JMenu jMenRotateImage = new JMenu("Rotate Image");
    private JRadioButtonMenuItem jMitRotate0 = new JRadioButtonMenuItem("0");
    private JRadioButtonMenuItem jMitRotate90 = new JRadioButtonMenuItem("90");
    private JRadioButtonMenuItem jMitRotate180 = new JRadioButtonMenuItem("180");
    private JRadioButtonMenuItem jMitRotate270 = new JRadioButtonMenuItem("270");
    private JMenu jMenSetSize = new JMenu("Set Size");
    private ObservableJMenuItem jMitSize1 = new ObservableJMenuItem("1x");
    private ObservableJMenuItem jMitSize2 = new ObservableJMenuItem("2x");
    private ObservableJMenuItem jMitSize3 = new ObservableJMenuItem("3x");
    private ObservableJMenuItem jMitSize4 = new ObservableJMenuItem("4x");
    // Service frames
    private JRadioButtonMenuItem jMitNone = new JRadioButtonMenuItem("None");
    private JRadioButtonMenuItem jMitMaskBits = new JRadioButtonMenuItem("Mask Bits");
    private JRadioButtonMenuItem jMitTestBits = new JRadioButtonMenuItem("Test Bits");
    private JRadioButtonMenuItem jMitThlAdj = new JRadioButtonMenuItem("THL Adj.");
    private JRadioButtonMenuItem jMitThhAdj = new JRadioButtonMenuItem("THH Adj.");
    private JRadioButtonMenuItem jMitMode = new JRadioButtonMenuItem("Mode");
    private JRadioButtonMenuItem jMitGainMode = new JRadioButtonMenuItem("Gain Mode");
    // Popup menu
    private JPopupMenu jPopFrameMenu = new JPopupMenu();
    private JMenuItem jMitPopMaskPixel = new JMenuItem("Mask Pixel");
    private JMenuItem jMitPopMaskColumn = new JMenuItem("Mask Column");
    private JMenuItem jMitPopMaskRow = new JMenuItem("Mask Row");
    private JMenuItem jMitPopMaskAll = new JMenuItem("Mask All");
    private JMenuItem jMitPopMaskSelected = new JMenuItem("Mask Selected");
    private JMenuItem jMitPopMask = new JMenuItem("Mask...");
    private JMenuItem jMitPopUnMaskPixel = new JMenuItem("Unmask Pixel");
    private JMenuItem jMitPopUnMaskColumn = new JMenuItem("Unmask Column");
    private JMenuItem jMitPopUnMaskRow = new JMenuItem("Unmask Row");
    private JMenuItem jMitPopUnMaskAll = new JMenuItem("Unmask All");
    private JMenuItem jMitPopUnMaskSelected = new JMenuItem("Unmask Selected");

    private JMenuItem jMitPopShiftThlAdj = new JMenuItem("Shift THL Adj...");
    private JMenuItem jMitPopSetPixCfg = new JMenuItem("Set Pixel Cfg. Bits...");

    /**
     * Called after initComponents. Autostart is added first, so it heads the Options menu, and the
     * docking menu inherited from DevView is the last menu bar entry. Each ButtonGroup makes its
     * radio items mutually exclusive; only the service frames group gets an initial selection,
     * None.
     */
    private void createMenus() {
        // Options
        jMenOptions.add(jMitAutoStart);
        // Assembly menubar:
        mMenuBar.add(jMenFile);
        mMenuBar.add(jMenOptions);
        mMenuBar.add(jMenView);
        mMenuBar.add(jMenServiceFrames);
        mMenuBar.add(this.mDockingMenu);
        // Assembly menus an items
        // File
        jMenFile.add(jMitLoadPicture);
        jMitLoadPicture.setToolTipText("Load ASCII matrix and shows it in Preview");
        jMenFile.add(jMitSavePicture);
        jMitSavePicture.setToolTipText("Saves current picture in selected format");
        jMenOptions.add(jMitSaveFrameRange);
        jMitSaveFrameRange.setToolTipText("If checked current range is saved as \"Preview range\" attribute of frame");
        jMenOptions.add(jMitLoadFrameRange);
        jMitLoadFrameRange.setToolTipText("if checked \"Preview range\" attribute is used for settings of current range");
        jMenOptions.add(jMitInstantUpdate);
        jMitInstantUpdate.setToolTipText("if checked frame range is changed immediately as you write to Min/Max");
        jMenOptions.addSeparator();
        jMenOptions.add(jMitIgnoreMaskedPix);
        jMitIgnoreMaskedPix.setToolTipText("If checked masked pixels are painted by blue color and are not used for range or statistics computation");
        // Asynchronous update:
        jMenOptions.addSeparator();
        jMenOptions.add(jMitAsyncUpdate);
        jMitAsyncUpdate.setToolTipText("if checked preview window is update asynchronously by selected frame rate.");
        jMenOptions.add(jMenMaxAutoUpdates);
        ButtonGroup updates = new ButtonGroup();
        updates.add(jMitUpdate1s);
        updates.add(jMitUpdate2s);
        updates.add(jMitUpdate5s);
        updates.add(jMitUpdate10s);
        updates.add(jMitUpdate20s);
        updates.add(jMitUpdateUnlimit);
        jMenMaxAutoUpdates.add(jMitUpdate1s);
        jMitUpdate1s.setToolTipText("Preview is update max. 1x per second");
        jMenMaxAutoUpdates.add(jMitUpdate2s);
        jMitUpdate2s.setToolTipText("Preview is update max. 2x per second");
        jMenMaxAutoUpdates.add(jMitUpdate5s);
        jMitUpdate5s.setToolTipText("Preview is update max. 5x per second");
        jMenMaxAutoUpdates.add(jMitUpdate10s);
        jMitUpdate10s.setToolTipText("Preview is update max. 10x per second");
        jMenMaxAutoUpdates.add(jMitUpdate20s);
        jMitUpdate20s.setToolTipText("Preview is update max. 20x per second");
        jMenMaxAutoUpdates.add(jMitUpdateUnlimit);
        jMitUpdateUnlimit.setToolTipText("There is no limit how often preview is updated");
        // Preferences:
        jMenOptions.addSeparator();
        jMenOptions.add(jMitAutoAspectRatio);
        jMitAutoAspectRatio.setToolTipText("Sets automatically auto aspect ratio when any panel is docked/undocked or hidden/unhidden");
        jMenOptions.add(jMitPreferences);
        jMitPreferences.setToolTipText("Save image preferences (image dimension, color bar, ...)");
        // View
        jMenView.add(jMitMirrorImage);
        jMitMirrorImage.setToolTipText("Mirro image along X-axis");
        jMenView.add(jMenRotateImage);
        jMenView.addSeparator();
        ButtonGroup rotation = new ButtonGroup();
        rotation.add(jMitRotate0);
        rotation.add(jMitRotate90);
        rotation.add(jMitRotate180);
        rotation.add(jMitRotate270);
        jMenRotateImage.add(jMitRotate0);
        jMitRotate0.setToolTipText("Image not rotated");
        jMenRotateImage.add(jMitRotate90);
        jMitRotate90.setToolTipText("Image rotated 90 degrees (clockwise)");
        jMenRotateImage.add(jMitRotate180);
        jMitRotate180.setToolTipText("Image rotated 180 degrees");
        jMenRotateImage.add(jMitRotate270);
        jMitRotate270.setToolTipText("Image rotated 270 degrees (clockwise)");
        jMenView.add(jMenSetSize);
        jMenSetSize.add(jMitSize1);
        jMitSize1.setToolTipText("Each pixel corresponds to 1 pixel on screen");
        jMenSetSize.add(jMitSize2);
        jMitSize2.setToolTipText("Each pixel corresponds to 2x2 pixels on screen");
        jMenSetSize.add(jMitSize3);
        jMitSize3.setToolTipText("Each pixel corresponds to 3x3 pixels on screen");
        jMenSetSize.add(jMitSize4);
        jMitSize4.setToolTipText("Each pixel corresponds to 4x4 pixels on screen");
        jMenView.add(jMitEnsureRatio);
        jMitEnsureRatio.setToolTipText("Resize window to ensure aspect ratio");
        jMenView.add(jMitInterpolate);
        jMitInterpolate.setToolTipText("Enable/disable image interpolation");
        jMenView.add(jMitShowGrid);
        jMitShowGrid.setToolTipText("Show/hide grid (to clearly separate individual pixels)");
        jMenView.add(jMitShowChips);
        jMitShowChips.setToolTipText("Shows chip position (chip numbers) on the screen");
        // Set keyboard shortcuts:
        jMitEnsureRatio.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // getMenuShortcutKeyMask uses the platform's menu modifier key, so each shortcut is that
        // modifier plus the letter or digit.
        jMitInterpolate.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jMitShowGrid.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jMitShowChips.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jMitSize1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jMitSize2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jMitSize3.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        jMitSize4.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // Service frames
        ButtonGroup serviceFrames = new ButtonGroup();
        serviceFrames.add(jMitNone);
        jMitNone.setToolTipText("Show current image of frame instead of service frame");
        jMitNone.setSelected(true);
        serviceFrames.add(jMitMaskBits);
        jMitMaskBits.setToolTipText("Show current mask bits as image instead of frame");
        serviceFrames.add(jMitTestBits);
        jMitTestBits.setToolTipText("Show current test bits as image instead of frame");
        serviceFrames.add(jMitThlAdj);
        jMitThlAdj.setToolTipText("Show current THL adj. bits as image instead of frame");
        serviceFrames.add(jMitThhAdj);
        jMitThhAdj.setToolTipText("Show current THH adj. bits as image instead of frame");
        serviceFrames.add(jMitMode);
        jMitMode.setToolTipText("Show current mode bits as image instead of frame");
        serviceFrames.add(jMitGainMode);
        jMitGainMode.setToolTipText("Show current gain mode bits as image instead of frame");
        jMenServiceFrames.add(jMitNone);
        jMenServiceFrames.add(jMitMaskBits);
        jMenServiceFrames.add(jMitTestBits);
        jMenServiceFrames.add(jMitThlAdj);
        jMenServiceFrames.add(jMitThhAdj);
        jMenServiceFrames.add(jMitMode);
        jMenServiceFrames.add(jMitGainMode);
        // Set main menu:
        mFrame.setJMenuBar(mMenuBar);
        // Pop-up menu:
        jPopFrameMenu.add(jMitPopMaskPixel);
        // The popup holds masking items, then unmasking items, then the two dialog items,
        // separated as groups; their codes are sent by the listeners in addHandlers.
        jMitPopMaskPixel.setToolTipText("Mask pixel on clicked position");
        jPopFrameMenu.add(jMitPopMaskColumn);
        jMitPopMaskColumn.setToolTipText("Mask column of pixels on clicked position");
        jPopFrameMenu.add(jMitPopMaskRow);
        jMitPopMaskRow.setToolTipText("Mask row of pixels on clicked position");
        jPopFrameMenu.add(jMitPopMaskAll);
        jMitPopMaskAll.setToolTipText("Mask all pixels");
        jPopFrameMenu.add(jMitPopMaskSelected);
        jMitPopMaskSelected.setToolTipText("Mask selected region of pixels (selection is done by draggin rectangle while holding CTRL/Command key)");
        jPopFrameMenu.add(jMitPopMask);
        jMitPopMask.setToolTipText("Mask pixels according to specified critera");
        jPopFrameMenu.addSeparator();
        jPopFrameMenu.add(jMitPopUnMaskPixel);
        jMitPopUnMaskPixel.setToolTipText("Unmask pixel on clicked position");
        jPopFrameMenu.add(jMitPopUnMaskColumn);
        jMitPopUnMaskColumn.setToolTipText("Unmask column of pixels on clicked position");
        jPopFrameMenu.add(jMitPopUnMaskRow);
        jMitPopUnMaskRow.setToolTipText("Unmask row of pixels on clicked position");
        jPopFrameMenu.add(jMitPopUnMaskAll);
        jMitPopUnMaskAll.setToolTipText("Unmask all pixels");
        jPopFrameMenu.add(jMitPopUnMaskSelected);
        jMitPopUnMaskSelected.setToolTipText("Unmask selected region of pixels (selection is done by draggin rectangle while holding CTRL/Command key)");
        jPopFrameMenu.addSeparator();
        jPopFrameMenu.add(jMitPopShiftThlAdj);
        jMitPopShiftThlAdj.setToolTipText("Shift THL adj. bit (or mask pixel) away from noise for pixels according to specified criteria");
        jPopFrameMenu.add(jMitPopSetPixCfg);
        jMitPopSetPixCfg.setToolTipText("Display dialog to set pixel configuration bits");

    }

    /**
     * Needs the static arrow images already loaded. It builds the layouts, wrapper panels and
     * title-bar frames, builds each group panel once through the layout methods, then runs the
     * first layoutGUI; later relayouts reuse the same group panels.
     */
    private void initComponents() {
        // Icons of frame navigation buttons:
        jBtnNextFrame.setText("");
        jBtnNextFrame.setIcon(new ImageIcon(mRightArrowImg));
        jBtnPreviousFrame.setText("");
        jBtnPreviousFrame.setIcon(new ImageIcon(mLeftArrowImg));

        // Main panel: a growing preview column and the parameter column; the DAC variant adds a
        // second row for the DAC frame.
        mMainPanelDefaultLayout = new MigLayout("", "1 [grow, fill] r [] 10", "10 [t, grow, fill] 10");
        mMainPanelWithDacPanelLayout = new MigLayout("", "1 [grow, fill] r [] 10", "10 [t, grow, fill] 0 [fill]10");
        jPnlMainPanel = new JPanel(mMainPanelDefaultLayout);
        mDefaultLayout = new MigLayout("", "r [fill] r", "r [] 0 [] 0 [] 0  [] 0 [] 0 [] 0 []  0 [grow, fill] 0  [] 0 [] r");
        // The docked layout has two columns for the two parameter halves, under the control frame
        // that spans both; the docked-hidden layout has one more row than mDefaultLayout, for the
        // collapsed control frame at the top.
        mCtrlUIDockedLayout = new MigLayout("", "r [fill] r  [fill] r", "r [] 0 [grow, fill] r");
        mCtrlUIDockedHiddenLayout = new MigLayout("", "r [fill] r", "r [] 0 [] 0 [] 0 [] 0  [] 0 [] 0 [] 0 []  0 [grow, fill] 0  [] 0 [] r");

        // Prepare panels and frames
        jPnlParams = new JPanel();  // Layout is set later
        // The two halves used when the control panel is docked and visible: frames, levels and
        // histogram on the left; range, image parameters and info on the right.
        jPnlParams1 = new JPanel(new MigLayout("", "r [fill, grow] r", "r [] 0 [] 0 [] 0  [] 0  [grow, fill] r"));
        jPnlParams2 = new JPanel(new MigLayout("", "r [fill, grow] r", "r [] 0 [] 0 [] 0 [grow, fill] r"));

        jPnlCtrlUIMenu = new JPanel(new MigLayout("", "0 [grow, fill] 0", "0 [] 0"));
        jPnlDacPanelMenu = new JPanel(new MigLayout("", "0 [grow, fill] 0", "0 [] 0"));

        jPnlDacFrame = new TitledPanel("Dac Panel", new MigLayout("", "0[grow, fill]0", "0[fill]0[grow, fill]0"));
        jPnlCtrlUIFrame = new TitledPanel("Control Panel", new MigLayout("", "0[fill]0", "0[top] 0 [fill]0"));

        mFrame.add(jPnlMainPanel);
        // Each layout method builds its group panel once; layoutGUIRaw only rearranges them.
        layoutPreviewPanel();
        layoutFrames();
        layoutMin();
        layoutMax();
        layoutRange();
        layoutHistogram();
        layoutInfo();
        layoutImageParams();
        // Initial layout:
        layoutGUI();
    }

    private void layoutGUI() {
        // The raw layout always runs on the Swing event thread: directly when already there,
        // otherwise through invokeAndWait, which blocks the caller until it finishes. Interruption
        // or an exception inside is ignored.
        if (SwingUtilities.isEventDispatchThread()) {
            layoutGUIRaw();
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        layoutGUIRaw();

                    }
                });
            } catch (InterruptedException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
        // The aspect ratio request is queued after the layout so it runs once the new arrangement
        // is in place, and only when Auto Aspect Ratio is checked; it notifies the Ensure Aspect
        // Ratio item's observers as if it had been chosen from the menu.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (jMitAutoAspectRatio.isSelected()) {
                    jMitEnsureRatio.getObservable().notifyObservers();
                }
            }
        });
    }

    private void layoutGUIRaw() {
        // Every container is emptied first because the same child panels are re-added in a new
        // arrangement and a Swing component can have only one parent.
        jPnlParams.removeAll();
        jPnlMainPanel.removeAll();
        jPnlParams1.removeAll();
        jPnlParams2.removeAll();

        // View style 1 shows only the preview, plus the control panel below it when one is set;
        // the parameter panels and the DAC frame are left out.
        if (mViewStyle == 1) {
            if (jPnlCtrlUI != null) {
                jPnlMainPanel.setLayout(new MigLayout("", "0[grow,fill]0", "0[grow,fill]r[]0"));
                jPnlMainPanel.add(jPnlPreview, "wrap");
                jPnlMainPanel.add(jPnlCtrlUI);
            } else {
                jPnlMainPanel.setLayout(new MigLayout("", "0[grow,fill]0", "0[grow,fill]0"));
                jPnlMainPanel.add(jPnlPreview);
            }
        } else {
            if (jPnlDacPanel != null) {
                jPnlMainPanel.setLayout(mMainPanelWithDacPanelLayout);
            } else {
                jPnlMainPanel.setLayout(mMainPanelDefaultLayout);
            }

            // This test and the one below are complementary, so exactly one arrangement is built:
            // a single parameter column when there is no control panel or its content is hidden,
            // otherwise the control frame on top of two parameter columns.
            if (jPnlCtrlUI == null || (jPnlCtrlUIFrame.isContentVisible() == false && jPnlCtrlUI != null)) {
                // Control UI missing or hidden:
                if (jPnlCtrlUI == null) {
                    jPnlParams.setLayout(mDefaultLayout);
                } else {
                    // A docked but hidden control panel still shows its title frame at the top, so
                    // its hide button remains available.
                    jPnlParams.setLayout(mCtrlUIDockedHiddenLayout);
                    jPnlParams.add(jPnlCtrlUIFrame, "wrap");
                }
                // The preview has a minimum of 512 x 512 in both arrangements.
                jPnlMainPanel.add(jPnlPreview, "w :512:, h :512:");

                jPnlParams.add(jPnlFrames, "wrap");
                jPnlParams.add(new JSeparator(SwingConstants.HORIZONTAL), "wrap");
                jPnlParams.add(jPnlMin, "wrap");
                jPnlParams.add(jPnlMax, "wrap");
                jPnlParams.add(new JSeparator(SwingConstants.HORIZONTAL), "wrap");
                jPnlParams.add(jPnlRange, "wrap");
                jPnlParams.add(jPnlHistogramPanel, "wrap,h :150:");
                jPnlParams.add(jPnlInfo, "wrap, h :100:");
                jPnlParams.add(jPnlImageParams, "wrap");
            }
            if (jPnlCtrlUI != null && jPnlCtrlUIFrame.isContentVisible() == true) {
                // Use frame for control UI:
                jPnlParams.setLayout(mCtrlUIDockedLayout);
                jPnlMainPanel.add(jPnlPreview, "w :512:, h :512:");
                // Content has visible menubar:
                jPnlCtrlUIFrame.addContent(jPnlCtrlUIMenu, "h 20::, wrap");
                jPnlCtrlUIFrame.addContent(jPnlCtrlUI, "wrap, h :200:, w :200:");
                // Content visibility is reapplied from mCtrlUiHidden after the content has been
                // added to the frame.
                jPnlCtrlUIFrame.setContentVisible(!mCtrlUiHidden);
                jPnlParams.add(jPnlCtrlUIFrame, "wrap, span 2");
                jPnlParams.add(jPnlParams1, "w 250::");
                jPnlParams.add(jPnlParams2, "");

                jPnlParams1.add(jPnlFrames, "wrap");
                jPnlParams1.add(new JSeparator(SwingConstants.HORIZONTAL), "wrap");
                jPnlParams1.add(jPnlMin, "wrap");
                jPnlParams1.add(jPnlMax, "wrap");
                jPnlParams1.add(jPnlHistogramPanel, "");

                jPnlParams2.add(jPnlRange, "wrap");
                jPnlParams2.add(new JSeparator(SwingConstants.HORIZONTAL), "wrap");
                jPnlParams2.add(jPnlImageParams, "wrap");
                jPnlParams2.add(jPnlInfo, "");

            }
            // With a DAC panel the parameter column wraps, so the DAC frame spans the next row
            // under both the preview and the parameters.
            if (jPnlDacPanel != null) {
                jPnlMainPanel.add(jPnlParams, "h 30::, wrap");
                jPnlDacFrame.addContent(jPnlDacPanelMenu, "h 20::, wrap");
                jPnlDacFrame.addContent(jPnlDacPanel, "");
                jPnlDacFrame.setContentVisible(!mDacpanelHidden);
                jPnlMainPanel.add(jPnlDacFrame, "span 2");
            } else {
                jPnlMainPanel.add(jPnlParams, "h 30::");
            }
        }
        // revalidate and then validate the content pane so the new arrangement is laid out at
        // once.
        jPnlMainPanel.revalidate();
        mFrame.getContentPane().validate();
    }

    private void layoutPreviewPanel() {
        jPnlPreview = new JPanel(new MigLayout("", "r [grow, fill]  r", "r [grow, fill] r [] r"));
        jPnlPreview.add(jPicPicture);
    }

    private void layoutFrames() {
        // Columns: label, growing spinner, update button, then the two arrow buttons with a
        // 2-pixel gap between them.
        jPnlFrames = new JPanel(new MigLayout("", "r [] r [grow, fill] r [] 2 [] 0 [] r", "r [fill] r"));
        jPnlFrames.add(jLblFrame, "");
        jPnlFrames.add(jSpnFrame, "w :50:");
        jPnlFrames.add(jBtnUpdate, "w ::70");
        jBtnUpdate.setMargin(new Insets(1, 1, 1, 1));
        jPnlFrames.add(jBtnPreviousFrame, "w :25:25");   // Sets min/prefferd/max  vals ale determines pixel size
        jBtnPreviousFrame.setMargin(new Insets(1, 1, 1, 1));
        jPnlFrames.add(jBtnNextFrame, "w :25:25");
        jBtnNextFrame.setMargin(new Insets(1, 1, 1, 1));
    }

    private void layoutMin() {
        // Lock checkbox:
        jChbLockMin.setBorder(BorderFactory.createEmptyBorder());
        jPnlMin = new JPanel(new MigLayout("", "r [fill, grow] r [fill] r", "r [] r [] r"));

        JPanel pnl = new JPanel(new MigLayout("", "0[]r[fill, grow]0", "0[]0"));
        pnl.add(jLblMinLevel);
        pnl.add(jEdtMinLevel);

        jPnlMin.add(pnl);
        // HTML text lets the toggle's label break onto two lines; spany 2 keeps the button beside
        // both the edit row and the slider.
        jBtnUnderWarn.setText("<html><center>Under<br>warning</center></html>");
        jBtnUnderWarn.setMargin(new Insets(1, 1, 1, 1));

        jPnlMin.add(jBtnUnderWarn, "wrap, spany 2, aligny top ");
        jPnlMin.add(jSldMin, "w :50:");
    }

    private void layoutMax() {
        // Lock checkbox:
        jChbLockMax.setBorder(BorderFactory.createEmptyBorder());

        jPnlMax = new JPanel(new MigLayout("", "r [fill, grow] r [fill] r", "r [] r [] r"));

        JPanel pnl = new JPanel(new MigLayout("", "0[]r[fill, grow]0", "0[]0"));
        pnl.add(jLblMaxLevel, "");
        pnl.add(jEdtMaxLevel, "");
        jPnlMax.add(pnl);
        // Same two-line label and placement as the under-warning button in layoutMin.
        jBtnOverWarn.setText("<html><center>Over<br>warning</center></html>");
        jBtnOverWarn.setMargin(new Insets(1, 1, 1, 1));

        jPnlMax.add(jBtnOverWarn, "wrap, spany 2, aligny top");
        jPnlMax.add(jSldMax, "w :50:");

    }

    private void layoutRange() {
        jPnlRange = new JPanel(new MigLayout("", "r [] r [fill, align right] r", "r [] r [] r"));
        jPnlRange.add(jChbAutoRange, "");
        jChbAutoRange.setBorder(BorderFactory.createEmptyBorder());

        // Fixed width of the auto range combo box
        jCmbAutoRange.setMinimumSize(new Dimension(100, jCmbAutoRange.getMinimumSize().height));
        jCmbAutoRange.setPreferredSize(new Dimension(100, jCmbAutoRange.getPreferredSize().height));
        jPnlRange.add(jCmbAutoRange, "pushx, wrap");

        // No wrap needed here because of "wrap" at jCmbAutoRange:
        jPnlRange.add(jChbCountRate, "");
        jChbCountRate.setBorder(BorderFactory.createEmptyBorder());
        jChbCountRate.setToolTipText("Normalize by time");
        jPnlRange.add(jLblTimeLabel, "grow x");
    }

    private void layoutHistogram() {
        jPnlHistogramPanel = new JPanel(new MigLayout("", "r [grow, fill]  r", "r [t] r [grow, fill] r"));
        jPnlHistogramPanel.add(jChbHistogram, "wrap");
        jChbHistogram.setBorder(BorderFactory.createEmptyBorder());

        // The X range is not automatic because setHistogramData sets it from the data; Y starts at
        // 0..1 and rescales automatically. HistogramCallback receives the plot's callbacks and
        // acts on type 0 only.
        jPnlHistogram = new Plot2D(1);
        jPnlHistogram.setDefLineStyle(2);
        jPnlHistogram.setRangeY(0.0, 1.0);
        jPnlHistogram.fixAxisRanges(false, false, true, false);
        jPnlHistogram.setAutoRangeX(false);
        jPnlHistogram.setAutoRangeY(true);
        jPnlHistogram.setVisibleButtons(959, false);
        jPnlHistogram.setCallbackInterface(new HistogramCallback());

        jPnlHistogramPanel.add(new JScrollPane(jPnlHistogram), "h 150::, w 212::");
    }

    private void layoutInfo() {
        jPnlInfo = new JPanel(new MigLayout("", "r [grow, fill] r", "r [grow, fill] r"));
        jTblInfo.setTableHeader(null);    // Without headers
        jTblInfo.setShowGrid(false);
        JScrollPane pane = new JScrollPane(jTblInfo);
        pane.getViewport().setBackground(Color.white);
        pane.setAutoscrolls(true);
        // The table has no header or grid lines and sits in a scroll pane with a white background.
        jPnlInfo.add(pane, "h 100::, w 50:50:");
    }

    private void layoutImageParams() {
        jPnlImageParams = new JPanel(new MigLayout("", "r [] r [grow, fill] r", "r [] r [] r"));
        jPnlImageParams.add(jLblColorMap, "");
        jPnlImageParams.add(jCmbColorMap, "wrap");
        jPnlImageParams.add(jLblFilterChain, "");
        jPnlImageParams.add(jCmbFilterChain, "wrap");
        jPnlImageParams.add(jChbAutoUpdate, "span 2");
        jChbAutoUpdate.setBorder(BorderFactory.createEmptyBorder());
    }

    //-- Component handlers ------------------------------------------------------------------------
    public void componentResized(ComponentEvent e) {
        // Keeps the frame at least as large as the main panel's minimum size. Example: minimum 700
        // x 600 and a resize to 650 x 800 set the frame to 700 x 800. The second event caused by
        // setSize already meets the minimum, so no further resize follows.
        int width = mFrame.getWidth();
        int height = mFrame.getHeight();
        boolean resize = false;
        if (width < jPnlMainPanel.getMinimumSize().width) {
            resize = true;
            width = jPnlMainPanel.getMinimumSize().width;
        }
        if (height < jPnlMainPanel.getMinimumSize().height) {
            resize = true;
            height = jPnlMainPanel.getMinimumSize().height;
        }
        if (resize) {
            mFrame.setSize(width, height);
        }
    }

    /**
     * Moves, shows and hides need no handling; only resizing is acted on.
     */
    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }
}
