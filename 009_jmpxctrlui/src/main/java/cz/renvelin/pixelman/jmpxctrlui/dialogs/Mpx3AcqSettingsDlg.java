/*
 * Shows a modal Swing dialog that edits the mode, block, counter and second-counter timing fields
 * of an Mpx3AcqParameters object. The constructor builds and lays out the controls, then attaches
 * the button handlers. showDialog copies the object's fields into the widgets and blocks until the
 * dialog closes. OK writes the widget state back into that same object; Cancel and the window
 * close button leave it untouched. Either way the caller gets back the reference it passed in,
 * changed in place or not.
 */
package cz.renvelin.pixelman.jmpxctrlui.dialogs;

import cz.renvelin.jplugininterface.structs.Mpx3AcqParameters;
import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class Mpx3AcqSettingsDlg {
    //region Class Variables
    private JEscDialog mDialog;
    public static final String DIALOG_TITLE = "Specific Acquisition Settings";
    private Mpx3AcqParameters mAcqParams;
    private ExponentialFormat mExpFormat = new ExponentialFormat();
    //endregion

    //region Constructor
    public Mpx3AcqSettingsDlg(JFrame owner) {
        mDialog = new JEscDialog(owner, DIALOG_TITLE);
        mDialog.setModal(true);
        // Closing through the window decoration disposes without the OK handler running, so it
        // acts like Cancel.
        mDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        mDialog.setResizable(false);
        initComponents();
        mDialog.pack();
        // A null argument centres the dialog on the screen rather than on the owner frame.
        mDialog.setLocationRelativeTo(null);
        addHandlers();
    }
    //endregion

    public Mpx3AcqParameters showDialog(Mpx3AcqParameters acqParams) {
        mAcqParams = acqParams;
        setAcqParamsToUi();
        // Because the dialog is modal, this call blocks until an OK or Cancel handler disposes it,
        // so the return below sees any values OK wrote.
        mDialog.setVisible(true);
        return mAcqParams;
    }

    //region Event Handlers
    private void addHandlers() {
        jBtnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Writing the fields back before dispose matters, because dispose releases the
                // blocked setVisible call in showDialog.
                getAcqParamsFromUi();
                mDialog.dispose();
            }
        });
        jBtnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mDialog.dispose();
            }
        });
    }
    //endregion

    //region Private Methods
    private void setAcqParamsToUi() {
        // Each stored integer is used directly as a combo index, so it must be in range: opMode 0
        // to 11, columnBlock 0 to 14, rowBlock 0 to 8, counterDepth 0 to 3, counterSel 0 to 2.
        // JComboBox.setSelectedIndex throws IllegalArgumentException for anything outside that
        // range except -1.
        jCmbOpMode.setSelectedIndex(mAcqParams.opMode);
        jCmbColumnBlock.setSelectedIndex(mAcqParams.columnBlock);
        jCmbRowBlock.setSelectedIndex(mAcqParams.rowBlock);
        jCmbCounterDepth.setSelectedIndex(mAcqParams.counterDepth);
        jCmbCounterSel.setSelectedIndex(mAcqParams.counterSel);
        // Both doubles are rendered as text through the same ExponentialFormat that the text
        // fields use.
        jEdtCounterDelay.setText(mExpFormat.format(mAcqParams.secondCounterStartDelay));
        jEdtCounterTime.setText(mExpFormat.format(mAcqParams.secondCounterTime));
    }

    private void getAcqParamsFromUi() {
        // Stored values are list positions, not the displayed numbers; choosing "12" in the depth
        // combo stores 2.
        mAcqParams.opMode = jCmbOpMode.getSelectedIndex();
        mAcqParams.columnBlock = jCmbColumnBlock.getSelectedIndex();
        mAcqParams.rowBlock = jCmbRowBlock.getSelectedIndex();
        mAcqParams.counterDepth = jCmbCounterDepth.getSelectedIndex();
        mAcqParams.counterSel = jCmbCounterSel.getSelectedIndex();
        // Text that does not parse falls back to 0 through the second argument.
        mAcqParams.secondCounterStartDelay = mExpFormat.parse(jEdtCounterDelay.getText(), 0).doubleValue();
        mAcqParams.secondCounterTime = mExpFormat.parse(jEdtCounterTime.getText(), 0).doubleValue();
    }
    //endregion

    //region Controls - Variables
    String[] strCounter = new String[]{"First", "Second", "Both"};
    String[] strDepth = new String[]{"1", "4", "12", "24"};
    String[] strRows = new String[]{"All rows", "1-1", "1-2", "1-4", "1-8", "1-16", "1-32", "1-64", "1-128"};
    String[] strColumns = new String[]{"All columns", "(32) 1 - 32", "(32) 33 - 64", "(32) 65 - 96", "(32) 97 - 128",
            "(32) 129 - 160", "(32) 161 - 192", "(32) 193 - 224", "(32) 225 - 256", "(64) 1 - 64", "(64) 65 - 128",
            "(64) 129 - 192", "(64) 193 - 256", "(128) 1 - 128 ", "(128) 129 - 256",};
    String[] strOpModes = new String[]{"Single pixel mode + full sequential RW", "Single pixel mode + semi-sequential RW", "Single pixel mode + continuous RW",
            "Charge summing mode + full sequential RW", "Charge summing mode + semi-sequential RW", "Charge summing mode + continuous RW",
            "Color in single pixel mode + full sequential RW", "Color in single pixel mode + semi-sequential RW", "Color in single pixel mode + continuous RW",
            "Color in charge summing mode + full sequential RW", "Color in charge summing mode + semi-sequential RW", "Color in charge summing mode + continuous RW"};
    //endregion

    //region Controls - Declaration
    private JPanel jPnlMainPanel, jPnlOpMode;
    private JLabel jLblOpMode = new JLabel("Operation Mode:"), jLblColumnBlock = new JLabel("Column Block:"), jLblRowBlock = new JLabel("Row Block:"),
            jLblCounterSel = new JLabel("Counter:");
    private JComboBox jCmbOpMode = new JComboBox<>(new DefaultComboBoxModel(strOpModes)),
            jCmbColumnBlock = new JComboBox<>(new DefaultComboBoxModel(strColumns)),
            jCmbRowBlock = new JComboBox<>(new DefaultComboBoxModel(strRows)),
            jCmbCounterSel = new JComboBox<>(new DefaultComboBoxModel(strCounter));
    private JPanel jPnlCounters;
    private JLabel jLblCounterDepth = new JLabel("Counter Depth:"), jLblCounterTime = new JLabel("2nd Counter Time [s]:"),
            jLblCounterDelay = new JLabel("2nd Counter Delay [s]:");
    private JComboBox jCmbCounterDepth = new JComboBox<>(new DefaultComboBoxModel(strDepth));
    /**
     * These fields depend on mExpFormat having been initialized earlier in the class, which
     * declaration order guarantees.
     */
    private JFormattedTextField jEdtCounterTime = new JFormattedTextField(mExpFormat),
            jEdtCounterDelay = new JFormattedTextField(mExpFormat);
    private JPanel jPnlButtons;
    private JButton jBtnOK = new JButton("OK"), jBtnCancel = new JButton("Cancel");
    //endregion

    //region Controls - Layout
    private void initComponents() {
        // Main Panel with Frame
        mDialog.getContentPane().add(jPnlMainPanel = new JPanel(new MigLayout("",
                "10 [grow, fill] 10",
                "10 [] 0 []  0 [] 10")));

        // The wrap keyword stacks each sub-panel on its own row of the main panel.
        jPnlMainPanel.add(jPnlOpMode = new JPanel(new MigLayout("",
                "r [] r [grow, fill]  r",
                "r [] r [] r  ")), "wrap");
        jPnlOpMode.add(jLblOpMode, "");
        jPnlOpMode.add(jCmbOpMode, "wrap, sg x 1");
        jPnlOpMode.add(jLblColumnBlock, "");
        // split 3 puts this combo, the Row Block label and the row combo into one cell, so the
        // three sit on the same row next to the Column Block label.
        jPnlOpMode.add(jCmbColumnBlock, "split 3, grow x, sg x 2");
        jPnlOpMode.add(jLblRowBlock, "");
        jPnlOpMode.add(jCmbRowBlock, "wrap, grow x, sg x 2");
        jPnlOpMode.add(jLblCounterDepth, "");
        // The same split keeps the depth combo, the Counter label and the counter combo together
        // on one row.
        jPnlOpMode.add(jCmbCounterDepth, "sg x 2, split 3, grow x");
        jPnlOpMode.add(jLblCounterSel, "");
        jPnlOpMode.add(jCmbCounterSel, "sg x 2, grow x, wrap");

        jPnlMainPanel.add(jPnlCounters = new JPanel(new MigLayout("",
                "r [grow,fill] r [grow, fill] r",
                "r [] r [] r ")), "wrap");
        // The labels fill the first row and the fields the second, so time sits in the left column
        // and delay in the right.
        jPnlCounters.add(jLblCounterTime, "");
        jPnlCounters.add(jLblCounterDelay, "wrap");
        jPnlCounters.add(jEdtCounterTime, "sg x 4");
        jPnlCounters.add(jEdtCounterDelay, "sg x 4");

        // align right pushes the OK and Cancel pair to the right edge of the bottom row.
        jPnlMainPanel.add(jPnlButtons = new JPanel(new MigLayout("align right",
                "r [] r [] r",
                " r [] 0")), "");
        jPnlButtons.add(jBtnOK, "sg x 5");
        jPnlButtons.add(jBtnCancel, "sg x 5");
    }
    //endregion
}
