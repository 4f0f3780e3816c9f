/*
 * Drives one plugin window that is created only when first needed. init asks the host for the
 * config directory, builds a per-plugin ini file named after the short name, loads the saved
 * window bounds and auto-start flag, and registers a menu item whose handler shows the view.
 * showView creates the view on first use through createView, applies the stored bounds and title
 * and hooks the close and visibility observers before showing it. exit copies the current window
 * bounds back into the settings and writes the file, so init must run before start or exit.
 */
package cz.renvelin.pixelman.shared.singlemgr;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Rectangle;

public abstract class SingleControllerWithView<I extends SingleViewInterface> {
	protected static final String STG_VIEWPOS_PREFIX = "Frame"; //$NON-NLS-1$
	protected static final String STG_AUTOSTART = "AutoStart"; //$NON-NLS-1$
	protected static final String STG_SECTION_VIEW = "ViewSettings"; //$NON-NLS-1$
	protected PixelmanFuncsInterface mFuncs;
	protected I mView = null;
	protected Settings mSettings;
	protected Rectangle mViewBounds = null;
	protected boolean mAutoStart = false;
	protected String mMenuPath = "Utilities"; //$NON-NLS-1$
	
	protected String mConfigDirectory = "configs"; //$NON-NLS-1$
	

	public boolean getAutoStart() {
		return mAutoStart;
	}
	
	public void setAutoStart(boolean value) {
		mAutoStart = value;
	}

	
	public void init(PixelmanFuncsInterface pixelmanFuncs) {
		this.mFuncs = pixelmanFuncs;
		// The array is an out-parameter: if the host leaves its element unchanged, "configs" stays
		// as the directory.
		String[] cfgPath = {"configs"}; //$NON-NLS-1$
		mFuncs.getCfgsPath(cfgPath);
		mConfigDirectory = cfgPath[0];
		// A trailing separator is cut so the join below gives one slash, e.g. "cfg/" becomes "cfg"
		// and the file becomes "cfg/<short name>.ini".
		if(mConfigDirectory.endsWith("\\") || mConfigDirectory.endsWith("/")) { //$NON-NLS-1$ //$NON-NLS-2$
			mConfigDirectory = mConfigDirectory.substring(0, mConfigDirectory.length() - 1);
		}
		mSettings = new Settings(mConfigDirectory + "/" + getPluginShortName() + ".ini"); //$NON-NLS-1$ //$NON-NLS-2$
		loadSettings();
		addMenu();
	}


	public void start() {
		if (mAutoStart)
			showView();
	}
	
	public void exit() {
		saveSettings();
		mSettings.saveToFile();
	}
	
	protected abstract I createView();
	protected abstract void onViewClose();
	protected abstract void onViewOpen();
	
	protected abstract String getPluginShortName();
	protected abstract String getPluginLongName();
	

	protected void menuActivated(long menuParam) {
		showView();
	}
	
	protected void initializeView() {
		mView = createView();
		setViewBounds();
		setViewTitle();
		addOnCloseObserver();
		
		mView.registerVisibleChangeObserver(new Observer<Boolean>() {
			@Override
			public void update(Observable o, Boolean arg) {
				viewVisibleChanged(arg);
			}
		});
	}

	
	protected void setViewBounds() {
		if (mView == null)
			return;
		mView.setViewBounds(mViewBounds);
	}
	
	public void loadSettings() {
		mViewBounds = mSettings.getRectangleValue(STG_SECTION_VIEW, STG_VIEWPOS_PREFIX, null);
		// The current field is the default, so a missing key keeps false or whatever setAutoStart
		// stored before init.
		mAutoStart = mSettings.getBooleanValue(STG_SECTION_VIEW, STG_AUTOSTART, mAutoStart);
	}
	
	public void saveSettings() {
		// When the view was never created nothing is written here, and exit still saves the file
		// with the values loaded at init.
		if (mView == null)
			return;

		mViewBounds = mView.getViewBounds();
		
		mSettings.putRectangleValue(STG_SECTION_VIEW, STG_VIEWPOS_PREFIX, mViewBounds);
		mSettings.putBooleanValue(STG_SECTION_VIEW, STG_AUTOSTART, mAutoStart);
	}
	
	protected void showView() {
		if (mView == null) {
			initializeView();
    		// onViewOpen runs only on this first creation; later calls just show the existing
    		// window again.
    		mView.showView(true);
    		onViewOpen();
    	}
    	else {
    		mView.showView(true);
    	}
	}
	
	protected void closeView() {
		// mView is still null until showView has run once, so calling this earlier throws
		// NullPointerException.
		mView.showView(false);
	}
	
    
    protected void setViewTitle() {
    	if (mView == null)
    		return;
    	mView.setViewTitle(getPluginLongName());
    }
    
    protected abstract void viewVisibleChanged(boolean visible);
    

	protected void addMenu() {
		long[] param = { 0 };
		mFuncs.addMenuItem(getPluginShortName(), getPluginLongName(),
				mMenuPath, new MenuHandler(), 0, param, 0);
	}
	
    private void addOnCloseObserver() {
    	if (mView == null)
    		return; 
    	mView.registerViewCloseObserver(new Observer<Object> () {
			@Override
			public void update(Observable o, Object arg) {
				onViewClose();
			}
		});
    }

	

	/**
	 * Being an inner class, the handler forwards to this controller's menuActivated, which
	 * subclasses can override; the default ignores menuParam.
	 */
	public class MenuHandler implements MenuFuncInterface {

		public void menuFunction(long menuParam) {
			menuActivated(menuParam);
		}

	}


}
