/*
 * Modal dialog that collects conversion settings: a destination type (chosen folder or same
 * location as the original), a folder path, an output format index, a name pattern and a
 * single-file flag. showDialog pre-fills the controls from one-element arrays and then blocks
 * while the dialog is visible. Afterwards it writes every control's value back into those arrays
 * whatever the outcome, and returns true only when OK or Enter ended the dialog. The constructor
 * builds the layout and handlers before pack, so the packed size comes from the added components.
 */
package cz.renvelin.pixelman.jframebrowser;

import cz.renvelin.pixelman.shared.dialogs.JEscDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class ConvertDialog {
    public static final String DIALOG_TITLE = "Convert frames";

    private JEscDialog mDialog;
    /**
     * Set true only by onBtnOkClicked and reset to false at the start of each showDialog, so
     * closing the window or pressing Cancel yields false.
     */
    private boolean mResult;

    public ConvertDialog(JFrame owner) {
        mDialog = new JEscDialog(owner, DIALOG_TITLE);
        mDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        mDialog.setResizable(false);
        layoutPanels();
        addHandlers();
        // Packing after layoutPanels sizes the dialog to fit the controls it now holds.
        mDialog.pack();
        mDialog.setLocationRelativeTo(null); // center this dialog on the screen
        // Because the dialog is modal, setVisible(true) in showDialog does not return until a
        // handler hides the dialog.
        mDialog.setModal(true);
    }

    /**
     * Each array is an in/out parameter using index 0 only, so it needs at least one element. A -1
     * index or a null string leaves that control as it was, e.g. the default name "[N]_[C]". The
     * values are written back even after Cancel, so callers must check the return value before
     * using them.
     */
    public boolean showDialog(String[] destName, String[] destFolder, int[] destFormat, int[] destType, boolean[] singleFile) {
        mResult = false; // if the dialog is canceled, it will not return true
        // JComboBox.setSelectedIndex throws IllegalArgumentException outside -1..size-1, so
        // destType must be 0..1 and destFormat 0..6.
        if (destType[0] != -1)
            jCmbDestType.setSelectedIndex(destType[0]);
        if (destFormat[0] != -1)
            jCmbDestFormat.setSelectedIndex(destFormat[0]);
        if (destFolder[0] != null)
            jEdtDestFolder.setText(destFolder[0]);
        if (destName[0] != null)
            jEdtDestName.setText(destName[0]);
        mDialog.setVisible(true);
        // Reached only after the dialog is hidden, so these reads see the user's final edits.
        destName[0] = jEdtDestName.getText();
        destFolder[0] = jEdtDestFolder.getText();
        destFormat[0] = jCmbDestFormat.getSelectedIndex();
        destType[0] = jCmbDestType.getSelectedIndex();
        // The checkbox is never pre-filled, so on a reused instance it keeps its state from the
        // previous showDialog.
        singleFile[0] = jChbSingleFile.isSelected();
        return mResult;
    }

    private void addHandlers() {
        jBtnOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                onBtnOkClicked();
            }
        });

        jBtnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
            mResult = false; // if the dialog is canceled, it will not return true
            mDialog.setVisible(false);
            }
        });

        jBtnSelect.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                // Directory-only chooser; approving replaces the folder text with the absolute
                // path, while cancelling leaves the field unchanged.
                JFileChooser dialog = new JFileChooser();
                dialog.setDialogType(JFileChooser.OPEN_DIALOG);
                dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (dialog.showOpenDialog(mDialog) == JFileChooser.APPROVE_OPTION)
                    jEdtDestFolder.setText(dialog.getSelectedFile().getAbsolutePath());
            }
        });

        // One listener is shared by both text fields, so pressing Enter in either accepts the
        // dialog exactly as OK does.
        KeyListener listener = new KeyListener()
        {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    onBtnOkClicked();
            }
        };

        jEdtDestFolder.addKeyListener(listener); // handlers for Enter button
        jEdtDestName.addKeyListener(listener);
    }

    /**
     * Hiding the modal dialog makes setVisible(true) in showDialog return, and showDialog then
     * reports true.
     */
    private void onBtnOkClicked() {
        mResult = true;
        mDialog.setVisible(false);
    }

    // --------------------------
	// GUI stuff
	// --------------------------

    private String[] strDestType = {"Select destination folder", "Same location as original"};
    /**
     * The index of an entry here is the destFormat value callers receive, e.g. 3 means "Binary
     * matrix" and 6 "No file". The same holds for the two destType entries, so reordering either
     * array changes what callers get.
     */
    private String[] strDestFormat = {"ASCII matrix", "ASCII [X,C]", "ASCII [X,Y,C]", "Binary matrix", "Binary [X,C]", "Binary [X,Y,C]", "No file"};

    private JLabel jLblFormat =  new JLabel("Destination format:");
    private JLabel jLblName =  new JLabel("Destination name:");
    private JLabel jLblHint =  new JLabel("Hint: in destination name can be used [N] for original name, [C] for file counter");

    private JTextField jEdtDestFolder = new JTextField();
    /**
     * Default pattern, shown until a caller passes a non-null name.
     */
    private JTextField jEdtDestName = new JTextField("[N]_[C]");

    private JComboBox jCmbDestType = new JComboBox(new DefaultComboBoxModel(strDestType));
    private JComboBox jCmbDestFormat = new JComboBox(new DefaultComboBoxModel(strDestFormat));

    private JButton jBtnSelect = new JButton("...");
    private JButton jBtnOK = new JButton("OK");
    private JButton jBtnCancel = new JButton("Cancel");
    private JCheckBox jChbSingleFile = new JCheckBox("Single file");

    private void layoutPanels() {
        // Three columns with 10-pixel outer gaps: combo or label, a growing field, and a narrow
        // third column for the folder button. Four rows follow with related gaps between them.
        mDialog.setLayout(new MigLayout("", " 10 [fill] r [fill, grow] [] 10", "10 []  [] r [] r []  10"));

        mDialog.add(jCmbDestType, "");
        mDialog.add(jEdtDestFolder, "");
        // ":20:20" leaves the minimum unset and pins both preferred and maximum width to 20
        // pixels.
        mDialog.add(jBtnSelect, "w :20:20, wrap");

        mDialog.add(jLblFormat, "");
        mDialog.add(jLblName, "span 2, wrap");
        mDialog.add(jCmbDestFormat, "");
        mDialog.add(jEdtDestName, "span 2, wrap");

        mDialog.add(jLblHint, "span 3, wrap");
        mDialog.add(jChbSingleFile);
        
        JPanel jPnlButtons;
		// The nested panel takes the two columns right of the checkbox and right-aligns the
		// buttons.
		mDialog.add(jPnlButtons = new JPanel(new MigLayout("align right", "r [] r [] r", " r [] 0")), "span 2");
        // Size group "1" gives OK and Cancel the same width.
        jPnlButtons.add(jBtnOK, "sgx 1");
        jPnlButtons.add(jBtnCancel, "sgx 1");

    }
}
