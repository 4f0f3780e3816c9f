package cz.renvelin.pixelman.shared.gui;

import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.preview.JMpxFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class groups all the components used for linear scale range setting
 */
public class AutoRangePack {

    /**
     * Scale range setting modes: "Min-Max" = no discarding of values
     */
    public static final int AUTORANGE_MINMAX = 0;

    /**
     * Scale range setting modes: "0.001-0.999" = linear scale starts at 0.1%
     * fraction point, ends at 99.9% fraction point
     */
    public static final int AUTORANGE_FRACTILE_001 = 1;

    /**
     * Scale range setting modes: "0.005-0.995" = linear scale starts at 0.5%
     * fraction point, ends at 99.5% fraction point
     */
    public static final int AUTORANGE_FRACTILE_005 = 2;

    /**
     * Scale range setting modes: "0.01-0.99" = linear scale starts at 1%
     * fraction point, ends at 99% fraction point
     */
    public static final int AUTORANGE_FRACTILE_01 = 3;

    /**
     * Scale range setting modes: "0.05-0.95" = linear scale starts at 5%
     * fraction point, ends at 95% fraction point
     */
    public static final int AUTORANGE_FRACTILE_05 = 4;

    /**
     * Scale range setting modes: "Smart" = smart range of the frame
     */
    public static final int AUTORANGE_SMART = 5;

    /**
     * Scale range setting modes: names
     */
    private String[] STR_AUTO_RANGES = new String[]{
            "Min-Max",
            "0.001 - 0.999 fractile",
            "0.005 - 0.995 fractile",
            "0.01 - 0.99 fractile",
            "0.05 - 0.95 fractile",
            "Smart"};

    /**
     * Precision for sliders: 1000 steps between lowest and highest value
     */
    private static final int PRECISION = 1000;

    /**
     * Pointer to the displayed frame
     */
    private JMpxFrame mFrame;
    /**
     * Min control components
     */
    private JTextField mTxMinLevel;
    /**
     * Both sliders run over 0..PRECISION, mapped linearly onto [mFrameMin, mFrameMax] as last
     * loaded by reloadFrameRange().
     */
    private JSlider mSldMinLevel;
    /**
     * Max control components
     */
    private JTextField mTxMaxLevel;
    private JSlider mSldMaxLevel;
    /**
     * Auto range control components
     */
    private JCheckBox mChbAutoRange;
    /**
     * The item indexes follow the AUTORANGE_ constants, because setAutoRange() switches on the
     * selected index.
     */
    private JComboBox mCmbAutoRange;
    /**
     * Stores min and max frame values, retrieved from mFrame
     */
    private double mFrameMin, mFrameMax;
    /**
     * Stores min value for displaying
     */
    private double mMinValue = -Double.MAX_VALUE;
    /**
     * Stores max value for displaying
     */
    private double mMaxValue = Double.MAX_VALUE;
    /**
     * Prevents listeners from infinite loops
     */
    private boolean mSettingMinValue = false, mSettingMaxValue = false;

    /**
     * Format used for formatting control components values
     */
    private ExponentialFormat mExpFormat = new ExponentialFormat();

    /**
     * Default constructor
     */
    public AutoRangePack() {
    }

    /**
     * Constructor showing all parameters: displayed frame, all control
     * components
     *
     * @param frame pointer to the displayed frame which will be affected by
     * components controlls
     * @param sldMinLevel slider for min value setting
     * @param sldMaxLevel slider for max value setting
     * @param txMinLevel textbox for min value setting
     * @param txMaxLevel text box for max value setting
     * @param chbAutoRange checkbox for setting (enabling/disabling) of auto
     * range
     * @param cmbAutoRange dropdown list for selection of auto range mode
     */
    public AutoRangePack(JMpxFrame frame, JSlider sldMinLevel, JSlider sldMaxLevel,
            JTextField txMinLevel, JTextField txMaxLevel,
            JCheckBox chbAutoRange, JComboBox cmbAutoRange) {
        setComponents(frame, sldMinLevel, sldMaxLevel,
                txMinLevel, txMaxLevel, chbAutoRange, cmbAutoRange);
    }

    /**
     * Controll components initialization
     *
     * @param frame pointer to the displayed frame which will be affected by
     * components controlls
     * @param sldMinLevel slider for min value setting
     * @param sldMaxLevel slider for max value setting
     * @param txMinLevel textbox for min value setting
     * @param txMaxLevel text box for max value setting
     * @param chbAutoRange checkbox for setting (enabling/disabling) of auto
     * range
     * @param cmbAutoRange dropdown list for selection of auto range mode
     */
    public void setComponents(JMpxFrame frame, JSlider sldMinLevel, JSlider sldMaxLevel,
            JTextField txMinLevel, JTextField txMaxLevel,
            JCheckBox chbAutoRange, JComboBox cmbAutoRange) {
        // The assert is checked only when assertions are enabled. Otherwise a null frame fails in
        // reloadFrameRange().
        assert (frame != null);
        mFrame = frame;
        mSldMinLevel = sldMinLevel;
        mSldMaxLevel = sldMaxLevel;
        mTxMinLevel = txMinLevel;
        mTxMaxLevel = txMaxLevel;
        mChbAutoRange = chbAutoRange;
        mCmbAutoRange = cmbAutoRange;
        // The range must be loaded before any value is mapped. The listeners are added last, so
        // the combo model and slider bounds set in initComponents() fire no range changes.
        reloadFrameRange();
        initComponents();
        addListeners();
    }

    /**
     * Reload frame range, after changing of registration, range etc. The range
     * will be used when setting value of the components - for example when
     * user moves the slider, text box value is changed etc.
     */
    public void reloadFrameRange() {
        // Only index 0 of the frame is read. Call this again whenever the frame range changes, or
        // the slider mapping uses stale bounds.
        mFrameMin = mFrame.getFrameMin(0);
        mFrameMax = mFrame.getFrameMax(0);
    }

    /**
     * Another way of setting of max value. User can use this method for
     * automatic setting of the maximum - useful for example in first opening of
     * the frame.
     */
    public void setAutoMax() {
        // A null caller updates both slider and text and leaves the auto range checkbox as it is.
        setMaxValue(mFrameMax, null);
    }

    /**
     * Another way of setting of min value. Refer {@link #setAutoMax()}.
     */
    public void setAutoMin() {
        setMinValue(mFrameMin, null);
    }

    /**
     * Components initialization
     */
    private void initComponents() {
        if (mCmbAutoRange != null) {
            mCmbAutoRange.setModel(new DefaultComboBoxModel(STR_AUTO_RANGES));
        }
        if (mSldMinLevel != null) {
            mSldMinLevel.setMaximum(PRECISION);
            mSldMinLevel.setMinimum(0);
        }
        if (mSldMaxLevel != null) {
            mSldMaxLevel.setMaximum(PRECISION);
            mSldMaxLevel.setMinimum(0);
        }
    }

    /**
     * This method adds listeners which allow free combining control components.
     * If one component is set, it calls other related component's setter to set
     * that component too.
     */
    private void addListeners() {
        if (mSldMinLevel != null) {
            mSldMinLevel.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    // Slider position to value. For example, with frame range 0..500 and slider at
                    // 200: 500 / 1000 * 200 + 0 = 100.
                    double newValue = (mFrameMax - mFrameMin) / (double) PRECISION * mSldMinLevel.getValue() + mFrameMin;
                    setMinValue(newValue, mSldMinLevel);
                }
            });
        }
        if (mSldMaxLevel != null) {
            mSldMaxLevel.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    double newValue = (mFrameMax - mFrameMin) / (double) PRECISION * mSldMaxLevel.getValue() + mFrameMin;
                    setMaxValue(newValue, mSldMaxLevel);
                }
            });
        }
        if (mTxMinLevel != null) {
            mTxMinLevel.addKeyListener(new KeyAdapter() {

                @Override
                public void keyReleased(KeyEvent e) {
                    // keyReleased fires on every key. Text that does not parse yet, such as "-" or
                    // "1e", is ignored and the value stays unchanged.
                    try {
                        double newValue = Double.parseDouble(mTxMinLevel.getText());
                        setMinValue(newValue, mTxMinLevel);
                    } catch (Exception ex) {
                    }
                }
            });
        }
        if (mTxMaxLevel != null) {
            mTxMaxLevel.addKeyListener(new KeyAdapter() {

                @Override
                public void keyReleased(KeyEvent e) {
                    try {
                        double newValue = Double.parseDouble(mTxMaxLevel.getText());
                        setMaxValue(newValue, mTxMaxLevel);
                    } catch (Exception ex) {
                    }
                }
            });
        }
        if (mChbAutoRange != null) {
            mChbAutoRange.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Unchecking does nothing, so the current min and max stay as they are.
                    if (mChbAutoRange.isSelected()) {
                        setAutoRange();
                    }
                }
            });
        }
        if (mCmbAutoRange != null) {
            mCmbAutoRange.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // A new selection is applied at once, even while the checkbox is unchecked.
                    setAutoRange();
                }
            });
        }
    }

    /**
     * This method sets auto range according to {@link #mCmbAutoRange} settings
     */
    private void setAutoRange() {
        // The case order must match STR_AUTO_RANGES. An index of -1 (no selection) matches no case
        // and changes nothing.
        switch (mCmbAutoRange.getSelectedIndex()) {
            case AUTORANGE_MINMAX:
                // All cases pass a null caller, so applying an auto range never unchecks the
                // checkbox.
                setMinValue(mFrame.getFrameMin(0), null);
                setMaxValue(mFrame.getFrameMax(0), null);
                break;
            case AUTORANGE_FRACTILE_001:
                setMinValue(mFrame.getMpxFrame().getFractile(0, 0.001), null);
                setMaxValue(mFrame.getMpxFrame().getFractile(0, 0.999), null);
                break;
            case AUTORANGE_FRACTILE_005:
                setMinValue(mFrame.getMpxFrame().getFractile(0, 0.005), null);
                setMaxValue(mFrame.getMpxFrame().getFractile(0, 0.995), null);
                break;
            case AUTORANGE_FRACTILE_01:
                setMinValue(mFrame.getMpxFrame().getFractile(0, 0.01), null);
                setMaxValue(mFrame.getMpxFrame().getFractile(0, 0.99), null);
                break;
            case AUTORANGE_FRACTILE_05:
                setMinValue(mFrame.getMpxFrame().getFractile(0, 0.05), null);
                setMaxValue(mFrame.getMpxFrame().getFractile(0, 0.95), null);
                break;
            case AUTORANGE_SMART:
                setMinValue(mFrame.getMpxFrame().getSmartRangeMin(0), null);
                setMaxValue(mFrame.getMpxFrame().getSmartRangeMax(0), null);
                break;
        }
    }

    /**
     * Sets new min value specified in argument and synchronizes all possible
     * components with new value. The calling component ({@link #mSldMinLevel}
     * or {@link #mTxMinLevel}) is supplied as caller so that it is not set
     * again; a non-null caller also turns off auto range. <br><br> Else just
     * use null instead of the parameter.
     *
     * @param value new min value
     * @param caller parameter caller is the caller of this method supplied to
     * prevent linking of self action
     */
    private void setMinValue(double value, Object caller) {
        // Setting the slider or text below fires their listeners, which call back here. This flag
        // drops that nested call, so only the outer value is kept.
        if (mSettingMinValue) {
            return;
        }
        mSettingMinValue = true;
        mMinValue = value;
        if (mSldMinLevel != null && caller != mSldMinLevel) {
            // Value to slider position, rounded. For example, with range 0..500 and value 100:
            // 1000 / 500 * 100 + 0.5 = 200.5, which becomes 200.
            mSldMinLevel.setValue((int) (PRECISION / (mFrameMax - mFrameMin) * (value - mFrameMin) + 0.5));
        }
        if (mTxMinLevel != null && caller != mTxMinLevel) {
            mTxMinLevel.setText(mExpFormat.format(value));
        }
        // Only edits coming from the min or max components turn auto range off.
        if (mChbAutoRange != null && caller != null) {
            mChbAutoRange.setSelected(false);
        }
        // The flag is cleared before refresh(), so the frame is updated once per accepted change.
        mSettingMinValue = false;
        refresh();
    }

    /**
     * Sets new max value specified in argument and synchronizes all possible
     * components with new value. The calling component ({@link #mSldMaxLevel}
     * or {@link #mTxMaxLevel}) is supplied as caller so that it is not set
     * again; a non-null caller also turns off auto range. <br><br> Else just
     * use null instead of the parameter.
     *
     * @param value new max value
     * @param caller parameter caller is the caller of this method supplied to
     * prevent linking of self action
     */
    private void setMaxValue(double value, Object caller) {
        if (mSettingMaxValue) {
            return;
        }
        mSettingMaxValue = true;
        mMaxValue = value;
        if (mSldMaxLevel != null && caller != mSldMaxLevel) {
            mSldMaxLevel.setValue((int) (PRECISION / (mFrameMax - mFrameMin) * (value - mFrameMin) + 0.5));
        }
        if (mTxMaxLevel != null && caller != mTxMaxLevel) {
            mTxMaxLevel.setText(mExpFormat.format(value));
        }
        if (mChbAutoRange != null && caller != null) {
            mChbAutoRange.setSelected(false);
        }
        mSettingMaxValue = false;
        refresh();
    }

    /**
     * Affects the displayed frame by just set min and max values.
     */
    private void refresh() {
        // Both bounds are sent together. Until a side has been set it keeps its default of
        // -Double.MAX_VALUE or Double.MAX_VALUE.
        mFrame.setMinMax(mMinValue, mMaxValue);
        mFrame.updatePicture();
    }
}
