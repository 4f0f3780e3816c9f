/*
 * Builds a Swing settings window for one detector device and exposes its fields as setters for
 * incoming values and observers for user edits. The constructor picks one of two layouts from the
 * readout type: file-device mode shows a path, next-file and next-frame editor, and every other
 * type shows bias, Timepix clock, THL DAC, flags and chip info. Text edits are reported when focus
 * leaves a field or Enter is released, and only when the text differs from its value at focus
 * gain. The caller must create the view, register observers, then push state through the setters.
 */
package cz.renvelin.pixelman.jdevicespecific;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.gui.Colors;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.ObservableJButton;
import cz.renvelin.pixelman.shared.gui.ObservableJChbMenuItem;
import cz.renvelin.pixelman.shared.gui.ObservableJCheckBox;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.gui.validation.DecimalRangeValidator;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;
import cz.renvelin.pixelman.shared.multidevmgr.DevView;

import java.awt.Color;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class JDeviceSpecificView extends DevView {
	/**
	 * Readout type codes compared against the constructor's readoutType; only FILEDEV and FITPIX
	 * change behaviour in this class.
	 */
	private static final int USB = 0; private static final int FITPIX = 1; private static final int FILEDEV  = 2; private static final int DUMMY = 3;
	
	/**
	 * Must stay declared above jEdtBias and jEdtTpxClock, because their field initializers use it
	 * and initializers run in textual order.
	 */
	private ExponentialFormat   mExpFormat = new ExponentialFormat(2, 5);
	private Observable<Double>  mBiasObservable = new Observable<Double>();
	private Observable<Double>  mTpxClockObservable = new Observable<Double>();
	private Observable<Double>  mThlDacObservable = new Observable<Double>();
	private Observable<String>  mFileDir = new Observable<String>();
 	private Observable<String>  mNextFile = new Observable<String>();
	private Observable<String>  mNextFrame = new Observable<String>();
	
	/**
	 * Both are set before initComponents runs, which reads mReadoutType to decide whether to build
	 * the Options menu.
	 */
	private int mReadoutType = USB, mChipType = 0;
	
	public JDeviceSpecificView(int readoutType, int chipType, boolean showAdvancedPanel) {
		mFrame.setIconImage(SharedFuncs.getPixelmanIcon());
		mReadoutType = readoutType;
		mChipType    = chipType;
		// Components are created first, then either the file-device or the chip layout is built
		// and given matching listeners, so a view of one kind has no listeners on the other kind's
		// fields.
		initComponents();
		if (mReadoutType == FILEDEV) {
			layoutPanelsFileDevice();
			addHandlersFileDevice();
		}
		else {
			layoutPanels(showAdvancedPanel);
			addHandlers();
		}
			
		mFrame.pack();
		mFrame.setTitle("Device Specific Settings");
		mFrame.setLocationRelativeTo(null);
	}
	
	public void showDialog() {
		mFrame.setVisible(true);
	}
	
	public JFrame getFrame() { return mFrame; }
	
		
	public void setBias(double bias) {
		jEdtBias.setText(mExpFormat.format(bias));
	}
	
	public void setTpxClock(double clock) {
		jEdtTpxClock.setText(mExpFormat.format(clock));
	}
	
	public void setThlDac(int thlDac) {
		jSpnThlDac.setValue(thlDac);
	}
	
	public void  setMpxPower(boolean on) {
		 jChbMpxPower.setSelected(on);
	}
	
	public void setLogFile(boolean on) {
 		jChbLogFile.setSelected(on);
	}
	
	public void setDevSerNumber(String value) { jLblDevSerNum.setText(value); }
	
	public void setBurstMode(boolean on) {
		jChbBurst.setSelected(on);
	}
	
	public void setMaskBits(int value) {
		jLblMaskBits.setText(String.valueOf(value));
	}
	
	/**
	 * The value -1 is shown as "Mixed" in dark green; any other value is printed as a number in
	 * black, so a colour change is always undone.
	 */
	public void setThlBits(int value) {
		if (value == -1) {
			jLblThlBits.setText("Mixed");
			jLblThlBits.setForeground(Colors.DARK_GREEN);
		}
		else {
			jLblThlBits.setText(String.valueOf(value));
			jLblThlBits.setForeground(Color.BLACK);
		}
	}
	
	/**
	 * Values outside -1 to 4 match no case and leave the label showing its previous text.
	 */
	public void setMode(int value) {
		switch (value) {
		case -1: jLblModeBits.setText("-"); break;
		case 0: jLblModeBits.setText("Medipix"); break;
		case 1: jLblModeBits.setText("ToT"); break;
		case 2: jLblModeBits.setText("1 Hit"); break;
		case 3: jLblModeBits.setText("Timepix"); break;
		case 4: jLblModeBits.setText("Mixed"); break;
		}
	}
	
	/**
	 * Installs a fresh model from 0 to the given maximum with the value reset to 0, so set the
	 * maximum before calling setThlDac.
	 */
	public void setMaxThlDac(int value) {
		jSpnThlDac.setModel(new SpinnerNumberModel(0, 0, value, 1));
	}
	
	/**
	 * The cast relies on initComponents having installed a DecimalRangeValidator on this field;
	 * only the upper bound of the 0 to 100 default changes.
	 */
	public void setMaxClock(int value) {
		((DecimalRangeValidator) jEdtTpxClock.getInputVerifier()).setFromTo(0, value);
	}
	
	public void setFileDir(String fileDir) {
		jEdtFileDir.setText(fileDir);
	}
	
	public void setNextFile(String value) {
		jEdtNextFile.setText(value);
	}
	
	public void setNextFrame(String value) {
		jEdtNextFrame.setText(value);
	}
	
	public void setStopOnLast(boolean value) {
		jChbStopOnLast.setSelected(value);
	}
	
	public void registerBiasObserver(Observer<Double> o) {		mBiasObservable.addObserver(o);	}
	public void registerTpxClockObserver(Observer<Double> o) {	mTpxClockObservable.addObserver(o);	}
	/**
	 * THL changes arrive as Double even though the spinner holds integers; see the change listener
	 * in addHandlers.
	 */
	public void registerThlDacObserver(Observer<Double> o) {	mThlDacObservable.addObserver(o);	}
	public void registerBurstObserver(Observer<Boolean> o) {	jChbBurst.addObserver(o);  }
	public void registerMpxPowerObserver(Observer<Boolean> o) {	jChbMpxPower.addObserver(o);}
	public void registerLogFileObserver(Observer<Boolean> o) {	jChbLogFile.addObserver(o);	}
	public void registerFileDir(Observer<String> o) {	mFileDir.addObserver(o);	}
	public void registerNextFile(Observer<String> o) {	mNextFile.addObserver(o);	}
	public void registerNextFrame(Observer<String> o) {	mNextFrame.addObserver(o);	}
	public void registerStopOnLast(Observer<Boolean> o) {	jChbStopOnLast.addObserver(o);	}
		
	public void setDigTestResult(String text) { jLblDigTestResult.setText(text);	}
	
	/**
	 * Locks editing while running. Example for a non-file device with Burst ticked and running
	 * true: bias, clock and THL become disabled, while with Burst unticked they stay enabled.
	 * Burst itself can only be enabled for FITPIX readout when idle.
	 */
	public void setGuiEnabledState(boolean running) {
		if (mReadoutType == FILEDEV ) {
			jEdtFileDir.setEnabled(!running);
			jEdtNextFile.setEnabled(!running);
			jEdtNextFrame.setEnabled(!running);
			jChbStopOnLast.setEnabled(!running);
			jBtnBrowse.setEnabled(!running);
		}
		else {
			jEdtBias.setEnabled(!running || !jChbBurst.isSelected());
			jChbMpxPower.setEnabled(!running);
			jChbBurst.setEnabled(!running && mReadoutType == FITPIX);
			// the clock setting only applies to Timepix chips (chip type 3)
			jEdtTpxClock.setEnabled(mChipType == 3 && (!running || !jChbBurst.isSelected()));
			jChbLogFile.setEnabled(!running);
			jSpnThlDac.setEnabled(!running || !jChbBurst.isSelected());
		}
	}
	
	public void setDacProcessing(boolean processing) {
		jSpnThlDac.setBackground(processing ? Colors.LIGHT_YELLOW : Color.WHITE);
	}
		
	/**
	 * The menu item is set first and the relayout, run on the Swing thread, reads it back, so the
	 * layout follows the latest call even when several are queued.
	 */
	public void showAdvancedPanel(boolean visible) {
		jMitShowAdvanced.setSelected(visible);
		SharedFuncs.runInSwingThread(new Runnable(){ @Override public void run() {
			layoutPanels(jMitShowAdvanced.isSelected());
			// removeAll and re-adding in layoutPanels do not relayout by themselves; revalidate
			// and pack resize the frame to the new row count.
			jPnlMainPanel.revalidate();
			mFrame.pack();
		}});
	}
	
	public void registerDigitalTestObserver(Observer<Object> o) { jBtnDigitalTest.addObserver(o); }
	public void registerShowAdvancedObserver(Observer<Boolean> o) { jMitShowAdvanced.addObserver(o); }
	
	private void addHandlers() {
		// One listener object serves both focus and key events for a field, so Enter and focus
		// loss share the same change detection.
		EditFocusListener biasList = new EditFocusListener(jEdtBias, mBiasObservable);
		EditFocusListener tpxList = new EditFocusListener(jEdtTpxClock, mTpxClockObservable);
		jEdtBias.addFocusListener(biasList);
		jEdtTpxClock.addFocusListener(tpxList);
		jEdtBias.addKeyListener(biasList);
		jEdtTpxClock.addKeyListener(tpxList);
		jSpnThlDac.addChangeListener(new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				// Also fires when setThlDac sets a different value, because the spinner model
				// notifies on any value change, not only user input.
				mThlDacObservable.notifyObservers(new Double(((Integer) jSpnThlDac.getValue()).intValue()));
			}});
	}
	
	private void addHandlersFileDevice() {
		EditFocusListenerStr fileDir = new EditFocusListenerStr(jEdtFileDir, mFileDir);
		EditFocusListenerStr nextFile = new EditFocusListenerStr(jEdtNextFile, mNextFile);
		EditFocusListenerStr nextFrame = new EditFocusListenerStr(jEdtNextFrame, mNextFrame);
		
		jEdtFileDir.addFocusListener(fileDir);
		jEdtNextFile.addFocusListener(nextFile);
		jEdtNextFrame.addFocusListener(nextFrame);
		jEdtFileDir.addKeyListener(fileDir);
		jEdtNextFile.addKeyListener(nextFile);
		jEdtNextFrame.addKeyListener(nextFrame);
	
		jBtnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OpenSaveFileDialog dialog = new OpenSaveFileDialog();
				dialog.getDialog().setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				// A null result means no selection, and the field and observers are left
				// unchanged.
				String fileName = dialog.show(true, mFrame, "Select File/Directory", OpenSaveFileDialog.ALL_FILES);
				if (fileName != null) {
					// setText fires no focus event, so the observers are notified here directly.
					jEdtFileDir.setText(fileName);
					mFileDir.notifyObservers(fileName);
				}
			}});
	}
	
	/**
	 * Reports a numeric field's text as a Double, but only if it differs case-insensitively from
	 * its text at focus gain; for example "1E2" against "1e2" counts as unchanged.
	 */
	class EditFocusListener implements FocusListener, KeyListener {
		private String mOld = ""; private JTextField mField; private Observable<Double> mObservable;
		public EditFocusListener(JTextField field, Observable<Double> observable) {			mField = field;	mObservable = observable;		}
		@Override public void focusGained(FocusEvent e) {		mOld = mField.getText().toUpperCase();		}
		@Override public void focusLost(FocusEvent e) {
			// commitEdit throws when the text cannot be parsed by the formatter, which skips the
			// notification through the outer catch.
			try { if (mField instanceof JFormattedTextField) ((JFormattedTextField) mField).commitEdit();
				if (!mOld.equals(mField.getText().toUpperCase())) {
					try {
						// The field text is parsed with Double.valueOf; text it rejects is
						// silently dropped.
						mObservable.notifyObservers(Double.valueOf(mField.getText()));
					} catch (Exception ex) { }
				}
			} catch (Exception ex) {	}
		}
		@Override public void keyTyped(KeyEvent e) {	}
		@Override public void keyPressed(KeyEvent e) {		}
		@Override public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter commits only when the field's input verifier accepts the text, so a value
				// outside its range is never sent. The field must have a verifier, which
				// initComponents sets for bias and clock. Because mOld is refreshed only on focus
				// gain, each Enter with text still differing from that value notifies again.
				if (mField.getInputVerifier().verify(mField)) 
					focusLost(null);
			}
		}
	}
	
	/**
	 * String variant for the file-device fields: no formatter and no verifier, so any changed text
	 * is sent as is.
	 */
	class EditFocusListenerStr implements FocusListener, KeyListener {
		private String mOld = ""; private JTextField mField; private Observable<String> mObservable;
		public EditFocusListenerStr(JTextField field, Observable<String> observable) {			mField = field;	mObservable = observable;		}
		@Override public void focusGained(FocusEvent e) {		mOld = mField.getText().toUpperCase();		}
		@Override public void focusLost(FocusEvent e) {
			try {
				if (!mOld.equals(mField.getText().toUpperCase())) {
					mObservable.notifyObservers(mField.getText());
				}
			} catch (Exception ex) {	}
		}
		@Override public void keyTyped(KeyEvent e) {	}
		@Override public void keyPressed(KeyEvent e) {		}
		@Override public void keyReleased(KeyEvent e) {
			// Passing null is fine because focusLost never reads its event.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {focusLost(null); }
		}
	}
	
	private JMenuBar mMenuBar = new JMenuBar();
	
	// for USB FitPix Advanced
	private JFormattedTextField jEdtBias = new JFormattedTextField(mExpFormat);
	private JFormattedTextField jEdtTpxClock = new JFormattedTextField(mExpFormat);	
 	/**
 	 * Default range 0 to 1023 until setMaxThlDac replaces the model.
 	 */
 	private  JSpinner jSpnThlDac = new JSpinner(new SpinnerNumberModel(0, 0, 1023, 1));	
		
	private LayoutManager mNormalLayout, mDigTestLayout;
	private JLabel jLblMaskBits = new JLabel("Default");
	private JLabel jLblModeBits = new JLabel("Medipix");
	private JLabel jLblThlBits = new JLabel("Default");
	private JLabel jLblDevSerNum= new JLabel("-");
	
	private JLabel jLblDigTestResult= new JLabel("");
		
	private ObservableJButton jBtnDigitalTest = new ObservableJButton("Digital test");
 	private ObservableJCheckBox jChbBurst = new ObservableJCheckBox("Burst Mode");
    private ObservableJCheckBox jChbMpxPower  = new ObservableJCheckBox("Mpx Power");
	private ObservableJCheckBox jChbLogFile = new ObservableJCheckBox("Detail Log");
	
	// for File Device
	private JTextField  jEdtFileDir = new JTextField(""), jEdtNextFile = new JTextField(""), jEdtNextFrame = new JTextField("");
	private JButton jBtnBrowse = new JButton("...");
	private ObservableJCheckBox jChbStopOnLast = new ObservableJCheckBox("Stop on last frame");
	
	//Menu
	private JMenu jMenOptions = new JMenu("Options");
	private ObservableJChbMenuItem jMitShowAdvanced = new ObservableJChbMenuItem("Show advanced settings");
	
	private void initComponents() {
		// The two layouts share columns and differ only by the third row that holds the digital
		// test panel.
		mNormalLayout = new MigLayout("", " 5[] [] []  [] 12 [grow, fill, r] 5", "5 [] r [] 5");
		mDigTestLayout = new MigLayout("", " 5[] [] []  [] 12 [grow, fill, r] 5", "5 [] r [] r [] 5");
		
		jPnlMainPanel = new JPanel(mNormalLayout);
		jPnlInfo = new JPanel(new MigLayout("", "0[r]r[] 10 [r]r[]0", "0[] r[] 0"));
		jPnlChbs = new JPanel(new MigLayout("", "0[]0", "0[]0[]0"));
		jPnlDigTest = new JPanel(new MigLayout("", "0 [fill] 15 [] push []0", "0[]0"));
		
		// info panel
		jPnlInfo.add(new JLabel("Masked:"), "");
		jPnlInfo.add(jLblMaskBits, "");
		jPnlInfo.add(new JLabel("Mode:"), "");
		jPnlInfo.add(jLblModeBits, "wrap");
		jPnlInfo.add(new JLabel("THL Adj:"), "");
		jPnlInfo.add(jLblThlBits, "w 30::");
		jPnlInfo.add(new JLabel("USB:"), "");
		jPnlInfo.add(jLblDevSerNum, "wrap");
		
		jPnlChbs.add(jChbBurst, "wrap");
		jPnlChbs.add(jChbLogFile, "");
		
		jPnlDigTest.add(jBtnDigitalTest, "");
		jPnlDigTest.add(jLblDigTestResult, "");
		jPnlDigTest.add(jChbMpxPower, "");
		
		jChbBurst.setBorder(BorderFactory.createEmptyBorder());
		jChbMpxPower.setBorder(BorderFactory.createEmptyBorder());
		jChbLogFile.setBorder(BorderFactory.createEmptyBorder());
		
 		// Both fields start with a 0 to 100 range; setMaxClock adjusts the clock's upper bound
 		// later.
 		jEdtBias.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtBias, 0, 100));
		jEdtTpxClock.setInputVerifier(new DecimalRangeValidator(mParentFrame, jEdtTpxClock, 0, 100));	
		
		// File devices get no Options menu, so jMitShowAdvanced is never shown for them.
		if (mReadoutType != FILEDEV) { jMenOptions.add(jMitShowAdvanced); mMenuBar.add(jMenOptions); }
		mMenuBar.add(mDockingMenu);
		mFrame.setJMenuBar(mMenuBar);
		mFrame.add(jPnlMainPanel);
	}
	
	/**
	 * Rebuilds the chip layout from scratch. Row one holds the three labels and row two the three
	 * editors, while the checkbox and info panels span both rows. With showDigTest true the
	 * spinner ends row two and the digital test panel fills a third row across five columns.
	 */
	private void layoutPanels(boolean showDigTest) {
		jMitShowAdvanced.setSelected(showDigTest);
		jPnlMainPanel.removeAll();
		jPnlMainPanel.setLayout(showDigTest ? mDigTestLayout : mNormalLayout);
		jPnlMainPanel.add(new JLabel("Bias:"), "");
		jPnlMainPanel.add(new JLabel("Tpx Clock:"), "");
		jPnlMainPanel.add(new JLabel("THL:"), "");
		jPnlMainPanel.add(jPnlChbs, "spany 2");
		jPnlMainPanel.add(jPnlInfo, "spany 2, wrap");
 		jPnlMainPanel.add(jEdtBias, "w 50::");
		jPnlMainPanel.add(jEdtTpxClock, "w 70::");
		// Wrapping only in the advanced layout keeps the normal layout at exactly two rows,
		// matching mNormalLayout.
		jPnlMainPanel.add(jSpnThlDac, "w 50::" + (showDigTest ? ", wrap" : ""));
		if (showDigTest) jPnlMainPanel.add(jPnlDigTest, "span 5, grow");
	}
	
	private void layoutPanelsFileDevice() {
		// Replaces jPnlMainPanel with a new panel and adds it to the frame, so getMainPanel
		// returns this panel for file devices.
		mFrame.add(jPnlMainPanel = new JPanel(new MigLayout("", " 5 [] r[] [] [] 5", "5 [] r [] 5")));
		jPnlMainPanel.add(new JLabel("File or Directory:"), "span 2");
		jPnlMainPanel.add(new JLabel("Next file:"), "");
		jPnlMainPanel.add(new JLabel("Next frame:"), "wrap");
		jPnlMainPanel.add(jEdtFileDir, " w 150::");
		jPnlMainPanel.add(jBtnBrowse, " w ::20");	
		jPnlMainPanel.add(jEdtNextFile, " w 50::");
		jPnlMainPanel.add(jEdtNextFrame, " w 50::");	
		// The empty constraint leaves the checkbox on the second row after the two counter fields.
		jPnlMainPanel.add(jChbStopOnLast, " ");
		
		mMenuBar.add(mDockingMenu);
		mFrame.setJMenuBar(mMenuBar);
	}
	
	private JPanel jPnlMainPanel, jPnlChbs, jPnlInfo, jPnlDigTest; // for USB FitPix Advanced
	protected JPanel getMainPanel() {return jPnlMainPanel; }
	protected JMenuBar getMainMenuBar() { return  mMenuBar; }
}
