/*
 * Defines the contract between a device controller and its Swing view. Setters push acquisition
 * state, log text and panel visibility into the view, and getters read back choices the user made
 * there. The add*Observer methods register callbacks, and each Observer's type parameter fixes the
 * payload a handler receives: Object where none is needed, Boolean for checkable menu items,
 * Integer for numeric choices, String for text values, Object[] for grouped values.
 */
package cz.renvelin.pixelman.jmpxctrlui;

import cz.renvelin.pixelman.jmpxctrlui.data.AcqParameters;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqStatus;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 * This interface declares callbacks and JSwing functions required by DeviceController to interact with its own UI.  
 */
public interface MpxDeviceViewInterface {
	/**
	 * The returned JFrame is the window that Swing dialogs opened on the view's behalf can take as
	 * their owner.
	 */
	public JFrame 			getParentFrame();

	/**
	 * Paired with getAcqParameters, so a controller can push parameters into the view and later
	 * read back any edits as an AcqParameters object.
	 */
	public void 			setAcqParameters(AcqParameters acqParameters);
	public AcqParameters 	getAcqParameters();

	public void 			setLogMessages(String logMessages);
	/**
	 * Each String in the Vector is one remote path in the filter chain.
	 */
	public void 			fillFilterChain(Vector<String> filterChainRemotePaths);

	public void 			setAcqStatus(AcqStatus status);
	
	public boolean 			getLoadSaveDacsPixCfg();
	public void 			setLoadSaveDacsPixCfg(boolean enable);
	
	public boolean 			getSuppressedMask();
	public void 			setSuppressedMask(boolean suppressed);

	/**
	 * The boolean and repeatX here correspond to the Boolean and Integer payloads of
	 * addMenuRefreshDacsObserver and addMenuRefreshDacsFramesObserver, so the controller can echo
	 * both values back after handling either one.
	 */
	public void 			setRefreshDacs(boolean refreshDacs, int repeatX);
	public void 			setRefreshPixCfg(boolean refreshPixCfg, int repeatX);

	public void 			setPreviewVisible(boolean visible);
	
	public void 			setUiEnableState(boolean enable);	
	
	public void 			setAutoStart(boolean auto);
	public boolean 			getAutoStart();
	
	public void 			setMpxType(int mpxType);
	
	public void 			setShowFilterPanel(boolean show);
	public void 			setShowLogPanel(boolean show);
	public void 			setShowCommentPanel(boolean show);
	
	/**
	 * Returns a JMenu, so a caller can append its own items to the view's tools menu.
	 */
	public JMenu 			getToolsMenu();

	public void 		addAcqParamsObserver(Observer<Object> o);
	/**
	 * Start and abort handlers receive the view itself, so they can call getters such as
	 * getAcqParameters on it directly.
	 */
	public void 		addStartObserver(Observer<MpxDeviceViewInterface> o);
	public void 		addAbortObserver(Observer<MpxDeviceViewInterface> o);
	public void 		addClearLogObserver(Observer<Object> o);
	public void 		addCommentChangedObserver(Observer<String> o);
	public void 		addFilterChainNeedRefreshObserver(Observer<Object> o);

	//menu 
	public void 		addMenuReconnectDevObserver(Observer<Object> o);
	public void 		addMenuRestartDevObserver(Observer<Object> o);
	public void 		addMenuLoadConfigObserver(Observer<String> o);
	public void 		addMenuSaveConfigObserver(Observer<String> o);
	public void 		addMenuSaveConfigDefObserver(Observer<Object> o);
	public void 		addMenuLoadBinPixCfgObserver(Observer<String> o);
	public void 		addMenuSaveBinPixCfgObserver(Observer<String> o);
	public void 		addMenuLoadFramesObserver(Observer<String> o);
	/**
	 * This interface does not fix the element types of the Object[] payload, so a handler must
	 * rely on the implementing view for their order and meaning.
	 */
	public void 		addMenuSaveFramesObserver(Observer<Object[]> o);
	public void 		addMenuExitObserver(Observer<Object> o);
	public void 		addMenuSetModeObserver(Observer<Integer> o);
	public void 		addMenuResetPixCfgObserver(Observer<Integer> o);
	public void 		addMenuLoadAsciiObserver(Observer<Object[]> o);
	public void 		addMenuSaveAsciiObserver(Observer<Object[]> o);
	public void 		addMenuTestPulsesObserver(Observer<Object> o);
	public void 		addMenuSetCommentObserver(Observer<Object> o);
	public void 		addMenuDevSettingsObserver(Observer<Object> o);
	public void 		addMenuAcqSettingsObserver(Observer<Object> o);
	public void 		addMenuSpecAcqSettingsObserver(Observer<Object> o);
	
	//menu checkable items
	public void 		addMenuPreviewObserver(Observer<Object> o);
	public void 		addMenuAutoStartObserver(Observer<Boolean> o);
	public void 		addMenuRefreshDacsObserver(Observer<Boolean> o);
	public void 		addMenuRefreshPixCfgObserver(Observer<Boolean> o);
	/**
	 * The Integer payload here pairs with the repeatX argument of setRefreshDacs.
	 */
	public void 		addMenuRefreshDacsFramesObserver(Observer<Integer> o);
	public void 		addMenuRefreshPixCfgFramesObserver(Observer<Integer> o);
	public void 		addMenuSupressMaskedPixObserver(Observer<Boolean> o);
	public void 		addMenuLoadSaveDacsPixCfgObserver(Observer<Boolean> o);
	public void 		addMenuShowLogPanelObserver(Observer<Boolean> o);
	public void 		addMenuShowFilterPanelObserver(Observer<Boolean> o);
	public void 		addMenuShowCommentPanelObserver(Observer<Boolean> o);
	
	public void 		addMenuSwTriggerStartObsever(Observer<Object> o);
	public void 		addMenuSwTriggerStopObserver(Observer<Object> o);
	
	public void 		addMenuAbortOperationObserver(Observer<Object> o);
	
	public void 		addMenuUndockedObserver(Observer<Object> o);
	public void 		addMenuDockedObserver(Observer<Object> o);
	public void 		addMenuPreviewDockedObserver(Observer<Object> o);
}
