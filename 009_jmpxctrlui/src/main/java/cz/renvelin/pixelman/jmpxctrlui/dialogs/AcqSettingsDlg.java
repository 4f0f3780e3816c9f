/*
 * Modal Swing dialog that edits an AcqSettings object in place. The constructor builds the
 * components, lays them out with MigLayout and attaches the listeners. showDialog copies the
 * object's fields into the widgets, blocks while the dialog is shown, and returns the same object.
 * OK copies the widget values back before hiding the dialog, while Cancel only hides it. Each
 * combo's selected index is stored directly as an int field, so the order of the string arrays
 * defines the stored values. The from/to fields are enabled only while their range combo selects
 * index 1, "Manual".
 */
package cz.renvelin.pixelman.jmpxctrlui.dialogs;

import cz.renvelin.pixelman.jmpxctrlui.data.AcqSettings;
import cz.renvelin.pixelman.shared.dialogs.JEscDialog;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for acquisition settings
 */
public class AcqSettingsDlg {
/*------------------------------------------------[ Public ] -----*/

	//dialog title
	public static final String DIALOG_TITLE = "Acquisition Settings";

/*---------------------------------------[ Private members] -----*/

	//dialog
	private JEscDialog mDialog;
	
	//settings to be edited
	private AcqSettings mAcqSettings;
	
	//formatter for formatted text fields
	private ExponentialFormat mExpFormat = new ExponentialFormat();
	
/*-----------------------------------------[ Public methods ] -----*/

	/**
	 * Constructor
	 * @param owner	Parent frame for this dialog
	 */
	public AcqSettingsDlg(JFrame owner) {
		
		//create the dialog
		mDialog = new JEscDialog(owner, DIALOG_TITLE);
		// Because the dialog is modal, setVisible(true) in showDialog blocks until OK or Cancel
		// hides it, so showDialog can return straight after that call.
		mDialog.setModal(true);
		// Closing through the window frame never runs the OK listener, so the settings stay
		// unchanged, as with Cancel.
		mDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		mDialog.setResizable(false);
		
		//init gui elements
		initComponents();
		
		//pack it and center it on screen
		mDialog.pack();
		// A null reference component centers the dialog on the screen.
		mDialog.setLocationRelativeTo(null);

		//add handlers
		addHandlers();
	}


	/**
	 * Shows the dialog with given AcqSettings. 
	 * @param acqSettings The AcqSettings to edit
	 * @return The edited AcqSettings
	 */
	public AcqSettings showDialog(AcqSettings acqSettings) {
		// The caller's object is kept by reference, not copied: OK writes into it and the same
		// instance is returned, unchanged after Cancel. A null argument fails in
		// setAcqSettingsToUi.
		mAcqSettings = acqSettings;
		
		//set values to the gui
		setAcqSettingsToUi();
		
		//display the dialog
		mDialog.setVisible(true);

		//we are done
		return mAcqSettings;
	}
	
/*-----------------------------------[ private methods ] -----*/
	
	/**
	 * @brief	Adds component handlers
	 */
	private void addHandlers() {
		
		//ok press action
		jBtnOK.addActionListener(new ActionListener() {
			// Reads the widgets first, so the object holds the new values before setVisible(false)
			// releases the blocked showDialog call.
			@Override
			public void actionPerformed(ActionEvent evt) {
				//get data from ui
				getAcqSettingsFromUI();
				//close dialog
				mDialog.setVisible(false);
			}
		});
		
		//cancel press action
		jBtnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				//close dialog
				mDialog.setVisible(false);
			}
		});
		
		//frame range combo
		jCmbFrameRange.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Index 1 is "Manual" in strFrameRange; "Min-Max" (0) and "Smart" (2) disable both
				// edits. The listener runs on both the deselect and select events, and recomputing
				// from the current index gives the same result each time.
				jEdtFrameFrom.setEnabled(jCmbFrameRange.getSelectedIndex() == 1);
				jEdtFrameTo.setEnabled(jCmbFrameRange.getSelectedIndex() == 1);
			}
		});
		
		//int range combo
		jCmbIntRange.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Same rule for the integral range, which uses the same strFrameRange list.
				jEdtIntFrom.setEnabled(jCmbIntRange.getSelectedIndex() == 1);
				jEdtIntTo.setEnabled(jCmbIntRange.getSelectedIndex() == 1);
			}
		});
	}

	/**
	 * @brief	Copies acqSettings to gui components
	 */
	private void setAcqSettingsToUi() {
		
		// Each int field is used as a combo index. A value outside the list, such as colorMap 4
		// with four entries, makes setSelectedIndex throw IllegalArgumentException.
		jCmbColorMap.setSelectedIndex(mAcqSettings.colorMap);
		jCmbFrameRange.setSelectedIndex(mAcqSettings.imgRangeFrame);
		jCmbImgOutput.setSelectedIndex(mAcqSettings.imgOutputType);
		jCmbIncIntegral.setSelectedIndex(mAcqSettings.incIntegral);
		jCmbIntRange.setSelectedIndex(mAcqSettings.imgRangeIntegral);
		// strDigits runs "0" to "9" in order, so the index equals the digit count; 0 means
		// auto-detection, per the hint label.
		jCmbRepDigits.setSelectedIndex(mAcqSettings.repDigits);
		jCmbRepOutput.setSelectedIndex(mAcqSettings.repOutput);
		jCmbRepStart.setSelectedIndex(mAcqSettings.repStart);
		
		jEdtFrameFrom.setText(String.valueOf(mAcqSettings.imgRangeFrameFrom));
		jEdtFrameTo.setText(String.valueOf(mAcqSettings.imgRangeFrameTo));
		jEdtIntFrom.setText(String.valueOf(mAcqSettings.imgRangeIntFrom));
		jEdtIntTo.setText(String.valueOf(mAcqSettings.imgRangeIntTo));

		// Selecting an index that is already current fires no ItemEvent, so the listeners may not
		// run; the enabled state is therefore set here explicitly.
		jEdtFrameFrom.setEnabled(jCmbFrameRange.getSelectedIndex() == 1);
		jEdtFrameTo.setEnabled(jCmbFrameRange.getSelectedIndex() == 1);
		jEdtIntFrom.setEnabled(jCmbIntRange.getSelectedIndex() == 1);
		jEdtIntTo.setEnabled(jCmbIntRange.getSelectedIndex() == 1);
	}
	
	/**
	 * @brief	Copies gui component values to acqSettings
	 */
	private void getAcqSettingsFromUI() {
		// Values are stored as positions in the string arrays, so for example imgOutputType 3
		// means "Raw+Filtered". Reordering an array changes the meaning of saved values.
		mAcqSettings.colorMap = jCmbColorMap.getSelectedIndex();
		mAcqSettings.imgRangeFrame = jCmbFrameRange.getSelectedIndex(); 
		mAcqSettings.imgOutputType = jCmbImgOutput.getSelectedIndex(); 
		mAcqSettings.incIntegral = jCmbIncIntegral.getSelectedIndex(); 
		mAcqSettings.imgRangeIntegral = jCmbIntRange.getSelectedIndex(); 
		mAcqSettings.repDigits = jCmbRepDigits.getSelectedIndex();
		mAcqSettings.repOutput = jCmbRepOutput.getSelectedIndex();
		mAcqSettings.repStart = jCmbRepStart.getSelectedIndex();
		// The edits are read even while disabled, so the manual values are kept when a non-manual
		// range is chosen. The text is parsed by the same ExponentialFormat that backs the fields,
		// and intValue truncates any fraction.
		mAcqSettings.imgRangeFrameFrom = mExpFormat.parse(jEdtFrameFrom.getText(), 0).intValue();
		mAcqSettings.imgRangeFrameTo = mExpFormat.parse(jEdtFrameTo.getText(), 0).intValue();
		mAcqSettings.imgRangeIntFrom = mExpFormat.parse(jEdtIntFrom.getText(), 0).intValue();
		mAcqSettings.imgRangeIntTo = mExpFormat.parse(jEdtIntTo.getText(), 0).intValue();
	}


/*-------------------------------------------------[ GUI ] -----*/

	//ugly GUI about to start..
	
	//some more consts
	String strDefs[] = { "-" };
	/**
	 * Field initializers run in textual order, so these arrays must stay above the combo fields
	 * that build their models from them.
	 */
	String strRepOutput[] = { "Suffix to file name (r_index)", "Separate directory" };
	String strStart[] = { "Start from 0 (overwrite)", "Continue series" };
	String strColorMap[] = { "Grey", "Jet", "Hot", "Cool" };
	String strImgoutput[] = { "None", "Raw", "Filtered", "Raw+Filtered" };
	/**
	 * Shared by the frame and integral range combos, so both use index 1 for manual entry.
	 */
	String strFrameRange[] = { "Min-Max", "Manual", "Smart" };
	String strIncInt[] = { "None", "Data", "Image", "Data+Image" };
	String strDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	
	//GUI components
	private JPanel jPnlMainPanel;
	private JPanel jPnlRepetition;
	private JLabel jLblRepOutput = new JLabel("Output:");
	/**
	 * All widgets are created by field initializers before the constructor body runs, so
	 * initComponents only places them and addHandlers can rely on them.
	 */
	private JComboBox jCmbRepOutput = new JComboBox<String>(new DefaultComboBoxModel(strRepOutput));
	private JLabel jLblRepDigits = new JLabel("Digits:");
	private JComboBox jCmbRepDigits = new JComboBox<String>(new DefaultComboBoxModel(strDigits));
	private JLabel jLblRepDigitsHint = new JLabel("(0 = auto-detection)");
	private JLabel jLblRepStart = new JLabel("Next start:");
	private JComboBox jCmbRepStart = new JComboBox<String>(new DefaultComboBoxModel(strStart));
	private JPanel jPnlImgOutput;
	private JLabel jLblColorMap = new JLabel("Color map:");
	private JComboBox jCmbColorMap = new JComboBox<String>(new DefaultComboBoxModel(strColorMap));
	private JLabel jLblImageOutput = new JLabel("Image output:");
	private JComboBox jCmbImgOutput = new JComboBox<String>(new DefaultComboBoxModel(strImgoutput));
	private JLabel jLblFrameRange = new JLabel("Frame range:");
	private JLabel jLblFrameFrom = new JLabel("From:");
	private JLabel jLblFrameTo = new JLabel("To:");
	private JComboBox jCmbFrameRange = new JComboBox<String>(new DefaultComboBoxModel(strFrameRange));
	/**
	 * All four edits share the mExpFormat instance, which must be declared above them to be
	 * non-null here.
	 */
	private JFormattedTextField jEdtFrameFrom = new JFormattedTextField(mExpFormat);
	private JFormattedTextField jEdtFrameTo = new JFormattedTextField(mExpFormat);
	private JLabel jLblIntRange = new JLabel("Integral range:");
	private JLabel jLblIntFrom = new JLabel("From:");
	private JLabel jLblIntTo = new JLabel("To:");
	private JComboBox jCmbIntRange = new JComboBox<String>(new DefaultComboBoxModel(strFrameRange));
	private JFormattedTextField jEdtIntFrom = new JFormattedTextField(mExpFormat);
	private JFormattedTextField jEdtIntTo = new JFormattedTextField(mExpFormat);
	private JPanel jPnlOthers;
	private JLabel jLblIncIntegral = new JLabel("Incremental integral:");
	private JComboBox jCmbIncIntegral = new JComboBox<String>(new DefaultComboBoxModel(strIncInt));
	private JPanel jPnlButtons;
	private JButton jBtnOK = new JButton("OK");
	private JButton jBtnCancel = new JButton("Cancel");
	
	//init all these disgusting components
	private void initComponents() {

		// The main panel is one filling column with 10 px side insets, and the four section panels
		// are stacked with no gaps between them.
		mDialog.getContentPane().add(jPnlMainPanel = new JPanel(new MigLayout("", "10 [grow, fill] 10", "10 [] 0 [] 0 [] 0 [] 10")));
		
		jPnlMainPanel.add(jPnlRepetition = new JPanel(new MigLayout("", "r [] r [grow, fill]  r", "r [] r [] r [] r ")), "wrap");
		jPnlRepetition.setBorder(new TitledBorder("Repetition"));
		jPnlRepetition.add(jLblRepOutput, "");
		jPnlRepetition.add(jCmbRepOutput, "wrap, sg x 1");
		jPnlRepetition.add(jLblRepDigits, "");
		// split 2 puts the digits combo and its hint label in one cell, and w ::80 caps the
		// combo's width at 80 px.
		jPnlRepetition.add(jCmbRepDigits, "split 2, w ::80");
		jPnlRepetition.add(jLblRepDigitsHint, "wrap");
		jPnlRepetition.add(jLblRepStart, "");
		jPnlRepetition.add(jCmbRepStart, "wrap, sg x 1");
		
		// Three columns: the labels, then two growing columns capped at 100 px that hold the From
		// and To edits.
		jPnlMainPanel.add(jPnlImgOutput = new JPanel(new MigLayout("", "r [] r [grow, fill, ::100] r [grow, fill, ::100] r", "r []  [] r [] [] r [] r")), "wrap");
		jPnlImgOutput.setBorder(new TitledBorder("Image output"));
		jPnlImgOutput.add(jLblImageOutput, "");
		jPnlImgOutput.add(jCmbImgOutput, "span 2, wrap");
		jPnlImgOutput.add(jLblColorMap, "");
		jPnlImgOutput.add(jCmbColorMap, "span 2, wrap");
		// Each range takes two rows: a row of captions, then the combo under "Frame range:" with
		// the From and To edits under their captions.
		jPnlImgOutput.add(jLblFrameRange, "");
		jPnlImgOutput.add(jLblFrameFrom, "");
		jPnlImgOutput.add(jLblFrameTo, "wrap");
		jPnlImgOutput.add(jCmbFrameRange, "sg x 2, w ::100");
		jPnlImgOutput.add(jEdtFrameFrom, "sg x 3");
		jPnlImgOutput.add(jEdtFrameTo, "sg x 3, wrap");
		jPnlImgOutput.add(jLblIntRange, "");
		jPnlImgOutput.add(jLblIntFrom, "");
		jPnlImgOutput.add(jLblIntTo, "wrap");
		jPnlImgOutput.add(jCmbIntRange, "sg x 2, w ::100");
		jPnlImgOutput.add(jEdtIntFrom, "sg x 3");
		jPnlImgOutput.add(jEdtIntTo, "sg x 3, wrap");

		jPnlMainPanel.add(jPnlOthers = new JPanel(new MigLayout("", "r [] r [grow, fill] r", " r [] r")), "wrap");
		jPnlOthers.setBorder(new TitledBorder("Others"));
		jPnlOthers.add(jLblIncIntegral, "");
		jPnlOthers.add(jCmbIncIntegral, "");

		// The buttons sit in their own right-aligned panel in the last row of the main panel.
		jPnlMainPanel.add(jPnlButtons = new JPanel(new MigLayout("align right", "r [] r [] r", " r [] 0")), "");
		// Both buttons use the same size group, so they get the same size.
		jPnlButtons.add(jBtnOK, "sgx 4");
		jPnlButtons.add(jBtnCancel, "sgx 4");
	}
}
