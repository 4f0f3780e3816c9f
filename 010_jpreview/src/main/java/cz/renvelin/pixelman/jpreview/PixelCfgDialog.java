/*
 * A modal Swing dialog that reads and writes per-pixel configuration fields of a device through
 * SharedFuncsNative. The constructor builds and packs the layout once. showPixCfgDialog restores
 * the ticked checkboxes from Settings and fills the lists for the chip type and frame size. It
 * then preselects a region from the caller's rectangle, loads the first pixel's current values and
 * shows the dialog. Ticking a checkbox enables its value list; OK writes every ticked field over
 * the region, saves the checkbox state and closes, while Cancel only closes.
 */
package cz.renvelin.pixelman.jpreview;

import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.gui.CheckBoxList;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class PixelCfgDialog {

    /**
     * Lays out three stacked panels in one MigLayout column: region selection, pixel configuration
     * and the button row. Shared size groups (sgx) give combos in one group equal widths, so the
     * From and To lists line up and the three threshold lists match.
     */
    public void initComponents() {
        mDialog.add(jPnlMainPanel = new JPanel(new MigLayout("", "10 [grow, fill]  10", " r[] r [] r [] r")));

        jPnlMainPanel.add(jPnlRegionSel = new JPanel(new MigLayout("", "r [grow, fill] [grow, fill] [] [] r", "r [] [] [] r")), "wrap");
        jPnlRegionSel.setBorder(new TitledBorder("Region Selection"));
        jPnlRegionSel.add(jLblRegionType, "");
        jPnlRegionSel.add(jCmbRegionType, "growx, sgx 1, span 3, wrap");
        jPnlRegionSel.add(jLblColumnFrom, "");
        jPnlRegionSel.add(jCmbColumnFrom, "growx, sgx 2");
        jPnlRegionSel.add(jLblColumnTo, "");
        jPnlRegionSel.add(jCmbColumnTo, "growx, sgx 2, wrap");
        jPnlRegionSel.add(jLblRowFrom, "");
        jPnlRegionSel.add(jCmbRowFrom, "growx, sgx 2");
        jPnlRegionSel.add(jLblRowTo, "");
        jPnlRegionSel.add(jCmbRowTo, "growx, sgx 2, wrap");

        jPnlMainPanel.add(jPnlPixelCfg = new JPanel(new MigLayout("", "r [grow, fill] [fill] [fill] [fill] r", "r [] [] [] [] r")), "wrap");
        jPnlPixelCfg.setBorder(new TitledBorder("Pixel Configuration"));
        // The checkbox list sits in the first column, spans five rows and has a preferred width of
        // 100. Its entries are added per chip type in showPixCfgDialog.
        jPnlPixelCfg.add(jTxtCfgTypeScrollPane = new JScrollPane(jChlCfgType), "span y 5, grow y, w :100:");

        jPnlPixelCfg.add(jLblMaskBit, "");
        jPnlPixelCfg.add(jCmbMaskBit, "growx, sgx 3, span 2, wrap");
        jPnlPixelCfg.add(jLblTestBit, "");
        jPnlPixelCfg.add(jCmbTestBit, "growx, sgx 3, span 2, wrap");
        jPnlPixelCfg.add(jLblMode, "");
        jPnlPixelCfg.add(jCmbMode, "growx, sgx 3, span 2, wrap");
        jPnlPixelCfg.add(jLblThl, "");
        jPnlPixelCfg.add(jLblThh, "");
        jPnlPixelCfg.add(jLblGain, "wrap");
        // Threshold and gain lists are capped at a maximum width of 70 and share one size group.
        jPnlPixelCfg.add(jCmbThl, "growx, sgx 4, w ::70");
        jPnlPixelCfg.add(jCmbThh, "growx, sgx 4, w ::70");
        jPnlPixelCfg.add(jCmbGain, "growx, sgx 4, w ::70, wrap");

        jPnlMainPanel.add(jPnlButtons = new JPanel(new MigLayout("align right", "r [] r [] r", " r [] 0")), "");
        jPnlButtons.add(jBtnOK, "sgx 5");
        jPnlButtons.add(jBtnCancel, "sgx 5");
    }

    /**
     * Builds and packs the dialog once. It is modal, so setVisible(true) in showPixCfgDialog
     * blocks the caller until OK or Cancel disposes it.
     */
    public PixelCfgDialog() {
        super();
        mDialog = new JEscDialog();
        mDialog.setTitle("Set Pixel Configuration");
        this.initComponents();
        mDialog.pack();
        mDialog.setLocationRelativeTo(null);
        mDialog.setResizable(false);
        mDialog.setModal(true);
    }

    /**
     * Precondition: the selection must lie inside the frame, because its corners become combo
     * indices and an index beyond the list makes setSelectedIndex throw. The order of steps
     * matters: settings load before the checkbox state is applied, lists fill before anything is
     * selected in them, and listeners are attached only after the initial selections.
     */
    public void showPixCfgDialog(DevInfo devInfo, int devID, Rectangle selection, Settings settings) {
        mChipType = devInfo.mpxType;
        // The rectangle is repurposed: width and height hold the inclusive end column and end row,
        // not sizes. Example: selection (3,5,4,2) becomes x=3, y=5, width=6, height=6.
        mSelection = new Rectangle(selection.x, selection.y, selection.x + selection.width - 1, selection.y + selection.height - 1);
        mDeviceID = devID;
        mDeviceInfo = devInfo;
        mSettings = settings;
        this.loadSettings();
        // The column and row lists are rebuilt on every call so that they match the current
        // device's frame size.
        mColumnFrom.removeAllElements();
        mColumnTo.removeAllElements();
        mRowFrom.removeAllElements();
        mRowTo.removeAllElements();
        mThlModel.removeAllElements();
        mThhModel.removeAllElements();
        // Lists show 1-based numbers while indices are 0-based. Index i stands for column or row
        // i+1, so the selected index is the coordinate passed to the native calls.
        this.fillComboWithNumbers(mColumnFrom, 1, devInfo.rowLen);
        this.fillComboWithNumbers(mColumnTo, 1, devInfo.rowLen);
        // Row count is pixCount divided by rowLen; for example, 65536 pixels with rowLen 256 give
        // rows 1 to 256.
        this.fillComboWithNumbers(mRowFrom, 1, devInfo.pixCount / devInfo.rowLen);
        this.fillComboWithNumbers(mRowTo, 1, devInfo.pixCount / devInfo.rowLen);
        // Gain and mode start with empty models and get their real ones only on the chip type that
        // has that field. On other chips they list nothing, and their selected index is -1.
        jCmbGain.setModel(new DefaultComboBoxModel<>());
        jCmbMode.setModel(new DefaultComboBoxModel<>());
        // Chip type picks the checkbox labels and the threshold ranges: 0 to 31 for THL and THH on
        // type 4, 0 to 15 for THL on type 3 with THH left empty, and 0 to 7 for both otherwise.
        if (4 == mChipType) {
            jChlCfgType.addCheckBoxes(mCheckBoxesMpx3);
            // THL and THH models are cleared above, so each call fills them for the current chip
            // only.
            this.fillComboWithNumbers(mThlModel, 0, 31);
            this.fillComboWithNumbers(mThhModel, 0, 31);
            jCmbGain.setModel(mGainModel);
        } else if (3 == mChipType) {
            jChlCfgType.addCheckBoxes(mCheckBoxesTpx);
            this.fillComboWithNumbers(mThlModel, 0, 15);
            jCmbMode.setModel(mModeModel);
        } else {
            jChlCfgType.addCheckBoxes(mCheckBoxesMpx);
            this.fillComboWithNumbers(mThlModel, 0, 7);
            this.fillComboWithNumbers(mThhModel, 0, 7);
        }
        // These four calls select the rectangle's start and end corners as list indices.
        jCmbColumnFrom.setSelectedIndex(mSelection.x);
        jCmbColumnTo.setSelectedIndex(mSelection.width);
        jCmbRowFrom.setSelectedIndex(mSelection.y);
        jCmbRowTo.setSelectedIndex(mSelection.height);
        // A To list stays enabled only when the selection spans more than one column or row. For a
        // one-pixel selection both are disabled and the region type becomes Single pixel (index
        // 0); otherwise it becomes Submatrix (index 4).
        jCmbColumnTo.setEnabled(mSelection.width - mSelection.x > 0);
        jCmbRowTo.setEnabled(mSelection.height - mSelection.y > 0);
        if ((jCmbColumnTo.isEnabled() == false) && (jCmbRowTo.isEnabled() == false)) {
            jCmbRegionType.setSelectedIndex(0);
        } else {
            jCmbRegionType.setSelectedIndex(4);
        }
        // Applies the remembered checkbox mask, which also enables or disables each value list.
        this.setSelectedBitsFromVariable();
        // Fills the value lists with the current configuration of the selection's top-left pixel.
        this.getPixelCfg(mSelection.x, mSelection.y);
        this.addListeners();
        mDialog.setVisible(true);
    }

    /**
     * Appends the decimal strings from..to inclusive; nothing is added when from is greater than
     * to.
     */
    private void fillComboWithNumbers(DefaultComboBoxModel model, int from, int to) {
        int i, max = to;
        for (i = from; i <= max; i++) {
            model.addElement(String.valueOf(i));
        }
    }

    /**
     * The observer receives the index of the toggled box and enables its value list. OK writes to
     * the device before saving settings, so the stored mask matches what was written; Cancel
     * writes nothing and leaves the saved mask as it was.
     */
    private void addListeners() {

        jChlCfgType.registerObserver(new Observer<Integer>() {
            @Override
            public void update(Observable<Integer> o, Integer arg) {
                PixelCfgDialog.this.checkBoxChanged(arg, jChlCfgType.isCheckBoxSelected(arg));
            } });

        jBtnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mDialog.dispose();
            }
        });
        jBtnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setPixelCfg();
                saveSettings();
                mDialog.dispose();
            }
        });
        jCmbRegionType.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onRegionTypeChange();
            }
        });
    }

    /**
     * Enables the range lists the chosen region type uses and sets their selections: 0 Single
     * pixel, 1 Full matrix, 2 Selected columns, 3 Selected rows, 4 Submatrix. Ranges come from
     * mSelection. Axes the type does not limit are set to the whole frame, from the first item to
     * the last.
     */
    private void onRegionTypeChange()
    {
        int selIdx = jCmbRegionType.getSelectedIndex();
        // With Full matrix (index 1) all four lists are disabled, since both axes span the frame.
        jCmbColumnTo.setEnabled((selIdx == 2) || (selIdx == 4));
        jCmbRowTo.setEnabled((selIdx == 3) || (selIdx == 4));
        jCmbColumnFrom.setEnabled((selIdx == 0) || (selIdx == 2) || (selIdx == 4));
        jCmbRowFrom.setEnabled((selIdx == 0) || (selIdx == 3) || (selIdx == 4));

        if (selIdx == 0) {
            jCmbColumnFrom.setSelectedIndex(mSelection.x);
            jCmbColumnTo.setSelectedIndex(mSelection.x);
            jCmbRowFrom.setSelectedIndex(mSelection.y);
            jCmbRowTo.setSelectedIndex(mSelection.y);
        }
        if ((selIdx == 2) || (selIdx == 4)) {
            jCmbColumnFrom.setSelectedIndex(mSelection.x);
            jCmbColumnTo.setSelectedIndex(mSelection.width);
        }
        if ((selIdx == 3) || (selIdx == 4)) {
            jCmbRowFrom.setSelectedIndex(mSelection.y);
            jCmbRowTo.setSelectedIndex(mSelection.height);
        }
        // Example: Selected columns on a 256-row frame keeps the chosen columns and sets rows to
        // indices 0 to 255.
        if ((selIdx == 1) || (selIdx == 2)) {
            jCmbRowFrom.setSelectedIndex(0);
            jCmbRowTo.setSelectedIndex(jCmbRowTo.getItemCount() - 1);
        }
        if ((selIdx == 1) || (selIdx == 3)) {
            jCmbColumnFrom.setSelectedIndex(0);
            jCmbColumnTo.setSelectedIndex(jCmbColumnTo.getItemCount() - 1);
        }
    }

    /**
     * Maps a checkbox index to the value list it controls, which depends on chip type. On type 3,
     * box 2 is the Timepix mode and box 3 is THL; elsewhere box 2 is THL and box 3 is THH. Box 4
     * is gain, and only type 4 enables it. Lists a chip lacks are disabled whenever their box
     * index is processed.
     */
    private void checkBoxChanged(int index, boolean checked)
    {
            if (index == 0) jCmbMaskBit.setEnabled(checked);
            if (index == 1) jCmbTestBit.setEnabled(checked);
            if ((index == 2) && (3 != mChipType)) jCmbThl.setEnabled(checked);
            if (index == 2) jCmbMode.setEnabled(checked && (3 == mChipType));
            if ((index == 3) && (3 == mChipType)) jCmbThl.setEnabled(checked);
            if (index == 3) jCmbThh.setEnabled(checked && (3 != mChipType));
            if (index == 4) jCmbGain.setEnabled(checked && (4 == mChipType));
    }

    /**
     * Checkbox i is stored as bit 2<<i, that is bit i+1, so box 0 uses 0x2 and box 4 uses 0x20.
     * The loop covers five indices on every chip, so value lists are set even where only four
     * boxes exist; the checkbox list itself is touched only for boxes that exist.
     */
    private void setSelectedBitsFromVariable() {
        int i;
        for (i = 0; i < 5; i++) {//NOTE: Magic number is prone to be wrong...
            this.checkBoxChanged(i, (mSelectedBits & (2<<i)) > 0);
            if (i < jChlCfgType.getCheckboxesCount())
                jChlCfgType.setChecboxSelected(i, ((mSelectedBits & (2<<i)) > 0));
        }
    }

    /**
     * Leaves the current selection unchanged when the index lies outside the list, for example a
     * negative value or one past the last item, instead of letting setSelectedIndex throw.
     */
    private void setComboBoxIndex(JComboBox box, int newIndex) {
        if ((newIndex < 0) || (newIndex >= box.getItemCount())) {
            return;
        }
        box.setSelectedIndex(newIndex);
    }

    /**
     * The third argument is the native field number: 0 mask, 1 test, 2 THL, 3 THH, 4 mode, 5 gain.
     * Each returned value is used directly as a list index, because every list's item at index i
     * stands for value i.
     */
    private void getPixelCfg(int column, int row) {
        this.setComboBoxIndex(jCmbMaskBit, SharedFuncsNative.getPixCfgBits(column, row, 0, mDeviceID));
        this.setComboBoxIndex(jCmbTestBit, SharedFuncsNative.getPixCfgBits(column, row, 1, mDeviceID));
        this.setComboBoxIndex(jCmbThl, SharedFuncsNative.getPixCfgBits(column, row, 2, mDeviceID));
        if (4 == mChipType) { //Medipix3
            this.setComboBoxIndex(jCmbThh, SharedFuncsNative.getPixCfgBits(column, row, 3, mDeviceID));
            this.setComboBoxIndex(jCmbGain, SharedFuncsNative.getPixCfgBits(column, row, 5, mDeviceID));
        } else if (3 == mChipType) { //Timepix
            this.setComboBoxIndex(jCmbMode, SharedFuncsNative.getPixCfgBits(column, row, 4, mDeviceID));
        } else {
            this.setComboBoxIndex(jCmbThh, SharedFuncsNative.getPixCfgBits(column, row, 3, mDeviceID));
        }
    }

    /**
     * Writes each ticked field over columns fromX to toX and rows fromY to toY, with the ends
     * exclusive. The value written is the index selected in that field's list.
     */
    private void setPixelCfg() {
        int frameWidth = mDeviceInfo.rowLen;
        int frameHeight = mDeviceInfo.pixCount/mDeviceInfo.rowLen;
        int maskBit = jCmbMaskBit.getSelectedIndex();
        int testBit = jCmbTestBit.getSelectedIndex();
        int thlAdj = jCmbThl.getSelectedIndex();
        int thhAdj = jCmbThh.getSelectedIndex();
        int mode = jCmbMode.getSelectedIndex();
        int gain = jCmbGain.getSelectedIndex();
        int fromX = jCmbColumnFrom.getSelectedIndex();
        int fromY = jCmbRowFrom.getSelectedIndex();
        // The +1 turns inclusive To indices into exclusive ends. For Single pixel the To lists are
        // ignored; a pixel at column 3, row 5 gives fromX 3, toX 4, fromY 5 and toY 6.
        int toX = ((jCmbRegionType.getSelectedIndex() == 0)?fromX:jCmbColumnTo.getSelectedIndex()) + 1;
        int toY = ((jCmbRegionType.getSelectedIndex() == 0)?fromY:jCmbRowTo.getSelectedIndex()) + 1;

        if (jChlCfgType.isCheckBoxSelected(0)) SharedFuncsNative.setPixCfgBits(fromX, toX, fromY, toY, 0, maskBit, mDeviceID, frameWidth, frameHeight);
        if (jChlCfgType.isCheckBoxSelected(1)) SharedFuncsNative.setPixCfgBits(fromX, toX, fromY, toY, 1, testBit, mDeviceID, frameWidth, frameHeight);
        // On Timepix checkbox 3 writes field 2 (THL) and checkbox 2 field 4 (mode); on other chips
        // checkbox 2 writes THL and checkbox 3 field 3 (THH).
        if (jChlCfgType.isCheckBoxSelected(3 == mChipType ? 3 : 2)) SharedFuncsNative.setPixCfgBits(fromX, toX, fromY, toY, 2, thlAdj, mDeviceID, frameWidth, frameHeight);
        // THH is written on every chip except type 3, whose THH list is empty.
        if (3 != mChipType)
        if (jChlCfgType.isCheckBoxSelected(3)) SharedFuncsNative.setPixCfgBits(fromX, toX, fromY, toY, 3, thhAdj, mDeviceID, frameWidth, frameHeight);
        // Only type 3 writes mode (field 4), and it takes it from checkbox 2.
        if (3 == mChipType)
        if (jChlCfgType.isCheckBoxSelected(2)) SharedFuncsNative.setPixCfgBits(fromX, toX, fromY, toY, 4, mode, mDeviceID, frameWidth, frameHeight);
        // Only type 4 writes gain (field 5), from checkbox 4; on other chips the gain list has no
        // items.
        if (4 == mChipType)
        if (jChlCfgType.isCheckBoxSelected(4)) SharedFuncsNative.setPixCfgBits(fromX, toX, fromY, toY, 5, gain, mDeviceID, frameWidth, frameHeight);
    }

    /**
     * Passes the current mSelectedBits, which is 0x3f before any load or save, as the third
     * argument of the settings lookup.
     */
    private void loadSettings() {
        mSelectedBits = mSettings.getIntegerValue(STG_PIXDLG_SECTION, STG_SELBITS, mSelectedBits);
    }

    /**
     * Rebuilds the mask only from the checkboxes present now, so bits for boxes the current chip
     * lacks are dropped. Example: with boxes 0 and 2 ticked, the stored value is 0x2 | 0x8 = 0xA.
     * Saving on a four-box chip clears gain bit 0x20, so the gain box later starts unticked on a
     * type 4 chip.
     */
    private void saveSettings() {
        mSelectedBits = 0;
        for (int i = 0; i < jChlCfgType.getModel().getSize(); i++) {
            mSelectedBits |= (jChlCfgType.isCheckBoxSelected(i)) ? (2 << i) : 0;
        }
        mSettings.putIntegerValue(STG_PIXDLG_SECTION, STG_SELBITS, mSelectedBits);
    }

    protected JEscDialog mDialog;

    private static final String[] mTimepixModeStr = {"Medipix", "TOT", "Timepix 1-hit", "Timepix"};
    private static final String[] mCheckBoxesMpx3 = {"Mask Bit", "Test Bit", "THL Adj.", "THH Adj.", "Gain"};
    private static final String[] mCheckBoxesTpx = {"Mask Bit", "Test Bit", "Timepix mode", "THL Adj"};
    private static final String[] mCheckBoxesMpx = {"Mask Bit", "Test Bit", "THL Adj.", "THH Adj."};
    private static final String[] mGainStr = {"0", "1"};
    private static final String STG_PIXDLG_SECTION = "PixelCfgDialog";
    private static final String STG_SELBITS = "SelectedBits";
    /**
     * Item order matters, because onRegionTypeChange and setPixelCfg identify region types by
     * index.
     */
    private DefaultComboBoxModel mRegionTypeModel = new DefaultComboBoxModel(new String[]{"Single pixel", "Full matrix", "Selected columns", "Selected rows", "Submatrix"});
    /**
     * Mask and test-bit items are listed in value order, so the selected index is the bit value
     * that gets written.
     */
    private DefaultComboBoxModel mMaskModel = new DefaultComboBoxModel(new String[]{"0 (masked)", "1 (unmasked)"});
    private DefaultComboBoxModel mTestBitModel = new DefaultComboBoxModel(new String[]{"0 (TP active)", "1 (TP disabled)"});
    private DefaultComboBoxModel mThlModel = new DefaultComboBoxModel();
    private DefaultComboBoxModel mThhModel = new DefaultComboBoxModel();
    private DefaultComboBoxModel mModeModel = new DefaultComboBoxModel(mTimepixModeStr);
    private DefaultComboBoxModel mGainModel = new DefaultComboBoxModel(mGainStr);
    private DefaultComboBoxModel mColumnFrom = new DefaultComboBoxModel();
    private DefaultComboBoxModel mColumnTo = new DefaultComboBoxModel();
    private DefaultComboBoxModel mRowFrom = new DefaultComboBoxModel();
    private DefaultComboBoxModel mRowTo = new DefaultComboBoxModel();
    private int mChipType = 0;
    /**
     * Checkbox mask in the 2<<i encoding; 0x3f sets the bits for all five boxes.
     */
    private int mSelectedBits = 0x3f;
    /**
     * Holds the start column and row in x and y and the inclusive end column and row in width and
     * height, as set in showPixCfgDialog.
     */
    private Rectangle mSelection = new Rectangle();

    private int mDeviceID = 0;
    private DevInfo mDeviceInfo;

    private Settings mSettings;

    private JPanel jPnlMainPanel;
    private JPanel jPnlRegionSel;
    private JLabel jLblRegionType = new JLabel("Region Type:");
    private JComboBox jCmbRegionType = new JComboBox(mRegionTypeModel);
    private JLabel jLblColumnFrom = new JLabel("X (Column) From:");
    private JComboBox jCmbColumnFrom = new JComboBox(mColumnFrom);
    private JLabel jLblColumnTo = new JLabel("To:");
    private JComboBox jCmbColumnTo = new JComboBox(mColumnTo);
    private JLabel jLblRowFrom = new JLabel("Y (Row) From:");
    private JComboBox jCmbRowFrom = new JComboBox(mRowFrom);
    private JLabel jLblRowTo = new JLabel("To:");
    private JComboBox jCmbRowTo = new JComboBox(mRowTo);
    private JPanel jPnlPixelCfg;
    private JScrollPane jTxtCfgTypeScrollPane;
    private CheckBoxList jChlCfgType = new CheckBoxList();
    private JButton jBtnOK = new JButton("OK");
    private JButton jBtnCancel = new JButton("Cancel");
    private JLabel jLblMaskBit = new JLabel("Mask Bit:");
    private JComboBox jCmbMaskBit = new JComboBox(mMaskModel);
    private JLabel jLblTestBit = new JLabel("Test Bit:");
    private JComboBox jCmbTestBit = new JComboBox(mTestBitModel);
    private JLabel jLblMode = new JLabel("Timepix m.:");
    private JComboBox jCmbMode = new JComboBox(mModeModel);
    private JLabel jLblThl = new JLabel("THL Adj.:");
    private JLabel jLblThh = new JLabel("THH Adj.:");
    private JLabel jLblGain = new JLabel("Gain:");
    private JComboBox jCmbThl = new JComboBox(mThlModel);
    private JComboBox jCmbThh = new JComboBox(mThhModel);
    private JComboBox jCmbGain = new JComboBox(mGainModel);
    private JPanel jPnlButtons;
}
