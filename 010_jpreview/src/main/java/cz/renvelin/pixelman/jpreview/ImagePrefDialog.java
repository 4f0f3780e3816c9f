/*
 * Modal dialog that edits the save-image preferences held in an ImagePref: the image size mode,
 * width, height and three drawing flags. The constructor builds the layout, attaches the listeners
 * and packs once. showDialog then copies a given ImagePref into the controls and blocks until the
 * dialog closes. OK writes the controls back into that same object before disposing, while Cancel
 * only disposes. In both cases the object passed in is returned.
 */
package cz.renvelin.pixelman.jpreview;

import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.gui.CheckBoxList;
import cz.renvelin.pixelman.shared.gui.validation.DecimalRangeValidator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/*!
 * Dialog for preview preferences settings
 */
public class ImagePrefDialog {

    protected JEscDialog mDialog;
    
    /**
     * The ImagePref being edited. showDialog sets it, and only the OK handler writes to it.
     */
    private ImagePref mImagePref = null;

    public ImagePrefDialog() {
        mDialog = new JEscDialog();
        mDialog.setTitle("Preview Preferences");
        
        layoutDialog();
        addHandlers();
        mDialog.pack();
        mDialog.setLocationRelativeTo(null);
        mDialog.setModal(true);
    }

    public ImagePref showDialog(ImagePref a_ImagePref) {
        mImagePref = a_ImagePref;
        
        // set image size in dropdown
        jCmbImageSize.setSelectedIndex(convertImageSizeToComboBoxIndex(a_ImagePref.imageSize));
        
        // simple controls
        jEdtImageWidth.setText(String.valueOf(a_ImagePref.width));
        jEdtImageHeight.setText(String.valueOf(a_ImagePref.height));
        jChlParams.setChecboxSelected(0, a_ImagePref.drawBorder); // draw border rectangle
        jChlParams.setChecboxSelected(1, a_ImagePref.drawLabels); // draw labels
        jChlParams.setChecboxSelected(2, a_ImagePref.drawColorBar); // draw color bar

        // edit corresponds to combo box (simulated change event)
        jEdtImageHeight.setEnabled(jCmbImageSize.getSelectedIndex() > 1);
        jEdtImageWidth.setEnabled(jCmbImageSize.getSelectedIndex() > 1);

        // show the dialog and return the saved values
        mDialog.setVisible(true);

        // The dialog is modal, so setVisible returns only after OK or Cancel disposes it. This
        // returns the reference that was passed in, changed only if OK was pressed.
        return mImagePref;
    }

	public void addHandlers() {

        // Indices 0 and 1 take their size from the data or the window. Width and height are
        // therefore editable only at indices 2 and 3, the two custom sizes.
        jCmbImageSize.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent ie) {
                jEdtImageHeight.setEnabled(jCmbImageSize.getSelectedIndex() > 1); // enable size setting only >= "Custom data size"
                jEdtImageWidth.setEnabled(jCmbImageSize.getSelectedIndex() > 1);
            }
        });

        // when OK is pressed
        jBtnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The ImagePref is updated in place, field by field, so the caller sees the new
                // values through the reference it already holds.
                mImagePref.width = Integer.valueOf(jEdtImageWidth.getText());
                mImagePref.height = Integer.valueOf(jEdtImageHeight.getText());
                mImagePref.imageSize = convertComboBoxIndexToImageSize(jCmbImageSize.getSelectedIndex());
                mImagePref.drawBorder = jChlParams.isCheckBoxSelected(0);
                mImagePref.drawLabels = jChlParams.isCheckBoxSelected(1);
                mImagePref.drawColorBar = jChlParams.isCheckBoxSelected(2);

                mDialog.dispose();
            }
        });

        // on cancel pressed
        jBtnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mDialog.dispose();
            }
        });
	}

    // converts values from internal image size to combo box select index
    private int convertImageSizeToComboBoxIndex(int a_ImageSize) {
        // Internal sizes 1 to 4 map to indices 0 to 3. For example, size 3 gives index 2, "Custom
        // data size", which enables the size fields. Any other value falls back to index 1, "Same
        // as in window".
        switch (a_ImageSize) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
            	return 3;
        }
        
        // default
        return 1;
    }
    
    // converts value from combo box select index to internal image size 
    private int convertComboBoxIndexToImageSize(int a_ComboIndex) {

        // Reverses the mapping above: indices 0 to 3 become sizes 1 to 4, so index 3 gives 4. Any
        // other index, such as -1 when nothing is selected, yields 1.
        switch (a_ComboIndex) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
        }

        // default
        return 1;
    }

    // instance variables from GUI editor
    String[] mImageSizeModelStr = new String[]{"Same as Data", "Same as in window", "Custom data size", "Custom total size"};
    /**
     * Must come after mImageSizeModelStr, because instance initializers run in textual order and
     * this model is built from that array. All these fields are set before the constructor body
     * calls layoutDialog.
     */
    private DefaultComboBoxModel mImageSizeModel = new DefaultComboBoxModel(mImageSizeModelStr);
    private javax.swing.JPanel jPnlMainPanel;
    private javax.swing.JPanel jPnlImagePref;
    private javax.swing.JLabel jLblImageSize = new javax.swing.JLabel("Image size:");
    private javax.swing.JLabel jLblImageWidth = new javax.swing.JLabel("Width:");
    private javax.swing.JLabel jLblImageHeight = new javax.swing.JLabel("Height:");
    private javax.swing.JComboBox jCmbImageSize = new javax.swing.JComboBox(mImageSizeModel);
    private javax.swing.JTextField jEdtImageWidth = new javax.swing.JTextField("");
    private javax.swing.JTextField jEdtImageHeight = new javax.swing.JTextField("");
    private CheckBoxList jChlParams = new CheckBoxList(new String[]{"Draw border rectangle", "Draw labels", "Draw color bar"});
    private javax.swing.JPanel jPnlButtons;
    private javax.swing.JButton jBtnOK = new javax.swing.JButton("OK");
    private javax.swing.JButton jBtnCancel = new javax.swing.JButton("Cancel");

    private void layoutDialog() {
        // The main panel has one growing column with 10-pixel margins. Its first row, which holds
        // the preferences panel, grows, and the button row below keeps its preferred height.
        mDialog.add(jPnlMainPanel = new javax.swing.JPanel(new MigLayout((""), "10 [grow, fill]  10", " 10 [grow, fill] r [] 10 ")));
        // The preferences panel has three columns, with the first one growing. Its rows hold the
        // labels, then the combo box and size fields, then the checkbox list, which takes the
        // remaining height.
        jPnlMainPanel.add(jPnlImagePref = new javax.swing.JPanel(new MigLayout((""), "r [grow, fill] r [fill] r [fill] r", "r [] r [] r [grow, fill] r")), ("wrap"));
        jPnlImagePref.setBorder(new TitledBorder("Save Image Preferences"));
        // add controls into panel
        jPnlImagePref.add(jLblImageSize, "");
        jPnlImagePref.add(jLblImageWidth, "");
        jPnlImagePref.add(jLblImageHeight, "wrap");
        jPnlImagePref.add(jCmbImageSize, "grow x");
        jPnlImagePref.add(jEdtImageWidth, "");
        jPnlImagePref.add(jEdtImageHeight, "wrap");
        jPnlImagePref.add(new JScrollPane(jChlParams), "span 3, grow x, grow y");

        // buttons at bottom
        jPnlMainPanel.add(jPnlButtons = new javax.swing.JPanel(new MigLayout(("align right"), "r [] r [] r", " r [] 0")), "");
        jPnlButtons.add(jBtnOK, "sgx 1");
        jPnlButtons.add(jBtnCancel, "sgx 1");

        // restrict image size
        jEdtImageWidth.setInputVerifier(new DecimalRangeValidator(mDialog, jEdtImageWidth, 1, Integer.MAX_VALUE));
        jEdtImageHeight.setInputVerifier(new DecimalRangeValidator(mDialog, jEdtImageHeight, 1, Integer.MAX_VALUE));
    }

}
