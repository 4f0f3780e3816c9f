package cz.renvelin.pixelman.shared.multidevmgr;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.gui.MultiMonitor;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Base class for device controllers ... receives commands from app core and
 * sends data to view, receives change of view, ...
 * 
 * This is nearly exact copy of DevControllerWithView ... but GUI is created
 * only when the plugin is used for the first time.
 * 
 * @param <I> type of the device view
 */
public abstract class DevControllerWithViewDynamic<I extends DevViewInterface> 
                      implements DevControllerWithViewInterface 
{

  protected static final String STG_VIEWPOS_PREFIX   = "Frame";
  protected static final String STG_AUTOSTART        = "AutoStart";
  protected static final String STG_SECTION_VIEW     = "ViewSettings";
  protected static final String STG_CUSTOM_NAME      = "CustomName";
  protected static final String STG_DOCK_VIEW_ID     = "DockViewID";
  
  protected PixelmanFuncsInterface mFuncs;
  protected int mDevID;
  protected DevInfo mDeviceInfo;
  
  protected I mView = null;
  protected LinkedHashMap<String, DockViewInterface> mDockViews = new LinkedHashMap<>();
  protected String mDockViewID = null;
  
  protected Settings mSettings;
  protected Rectangle mViewBounds = null;
  protected boolean mAutoStart  = false; 
  protected String mCustomName = "";
  
  // dock view ID loaded from the settings, applied once that dock view is added
  protected String mSavedDockViewID = null;
  
  // set once the controller and its view have been created on first use
  protected boolean mControllerInitialized  = false;
  
  public boolean getAutoStart() {
    return mAutoStart;
  }
  
  public void setAutoStart(boolean value) {
  	mAutoStart = value;
  }
    
	abstract protected I createView();

	
	abstract protected List<DockViewInterface> getDockDevViewsList();
	
	abstract protected void onViewCloseAction();
	
	abstract protected String getPluginShortName();
	
	abstract protected String getPluginLongName();
	
  abstract protected void viewVisibleChanged(boolean newValue);
  
  
  /**
   * Initialize controller when the plugin is used for the first time ... as soon it has been started  
   * */
  protected void initializeController(){
  	// Settings are loaded on first use; start() reads only the auto-start flag before that.
  	loadSettings();
  	fillDockViews(getDockDevViewsList());
   	mView = createView();
	  // Unlike the eager variant there is no null check, so createView must return a view here.
	  mView.setDockViews(new ArrayList<>(mDockViews.values()));
	  // initial setting
		setViewBounds();
   	setViewTitle();
   	// observer to transform close event to this method call
    addOnCloseObserver();
    mView.registerVisibleChangeObserver(new Observer<Boolean>() {
      @Override
      public void update(Observable o, Boolean newValue) {
        viewVisibleChanged(newValue);
      }
    });
    // dock view
    mView.setDockViewID(mDockViewID);
    if (mView.isDocked())
      dockView(false);
    // observer for changed of dock view id
    addDockViewIDChangedObserver();
    // add observer to docking menu of view
    mView.registerDockMenuObserver(new DockingMenuObserver());
    // remember that controller has been initialized
    mControllerInitialized = true;
  }
  

  public class MenuHandler implements MenuFuncInterface {
    
    /**
     * Callback function, which will be called by the Pixelman plugin manager
     * when the user clicks on the menu item
     * 
     * @param menuParam Parameter assigned to the menu item and 
     * returned here by the Pixelman plugin manager. 
     * The plugin can use it to identify the user or type of camera etc.
     * because the same function may be assigned to more than one menu item
     * or the plugin may have more than one instance
     */
    public void menuFunction(long menuParam) {
      menuActivated(menuParam);
    }
  }

  /**
   * This will be called by Pixelman plugin manager when the menu item is clicked
   * @param menuParam Parameter assigned to the menu item and returned here by the Pixelman plugin manager, 
   * set to the device ID when the menu item is added
   */
  protected void menuActivated(long menuParam)
  {
    // initialize ... if needed
    if (!mControllerInitialized) {
      // The flag is also set at the end of initializeController; setting it again here has no
      // further effect.
      initializeController();
      mControllerInitialized = true;
    }
    // show it
    showView();
  }
    
  protected void setViewBounds() {
    if (mView == null)
      return;
    if (!MultiMonitor.isBoundsVisible(mViewBounds))
      MultiMonitor.changeBoundsToVisible(mViewBounds);
    mView.setViewBounds(mViewBounds);
  }
    
  @Override
  /**
   * Loads settings from settings manager, see below
   */
  public void loadSettings() {
    mViewBounds = mSettings.getRectangleValue(STG_SECTION_VIEW, STG_VIEWPOS_PREFIX,null);
    mAutoStart = mSettings.getBooleanValue(STG_SECTION_VIEW, STG_AUTOSTART, mAutoStart);
    mDockViewID = mSettings.getStringValue(null, STG_DOCK_VIEW_ID, mDockViewID);
    mSavedDockViewID = mDockViewID;
  }
  
  @Override
  /**
   * Save settings
   */
  public void saveSettings() {
    if (mView == null)
      return;

    mViewBounds = mView.getViewBounds();
    // save to settings
    mSettings.putRectangleValue(STG_SECTION_VIEW, STG_VIEWPOS_PREFIX, mViewBounds);
    // auto-start
    mSettings.putBooleanValue(STG_SECTION_VIEW, STG_AUTOSTART, mAutoStart);
    // dock view
    mSettings.putStringValue(null, STG_DOCK_VIEW_ID, mDockViewID == null ? "" : mDockViewID);
  }
  
  protected void showView() {
    if (!mView.isDocked())
      mView.showView(true);
    else {
      DockViewInterface dockView = getDevViewDockInterface(mView, mDockViewID);
      if (dockView != null){
        // The dock view is always shown and focused here, even when start() opens the view at
        // auto-start.
        dockView.showView(true); // make it visible
        dockView.focusView(mView);//make this view visible
      } else { // dock view not found
        mView.setDockViewID(null); // undock
      }
    }
  }
  
  protected void closeView() {
    if (mView.isDocked()) {// dock view window cannot be closed directly
      return;
    }
		mView.showView(false);
  }

	protected void setViewTitle() {
    if (mView == null)
    	return;
    // Without device information only the plain plugin name is used; a custom name takes
    // precedence over the interface and board ID.
    if (mDeviceInfo == null) {
      mView.setViewTitle(getPluginLongName());
      return;
    }
    // custom name
    if (!mCustomName.equals(""))
      mView.setViewTitle(getPluginLongName() + " (" + mCustomName + ")");
    else
      mView.setViewTitle(getPluginLongName() + " ("+ mDeviceInfo.ifaceName + " " + mDeviceInfo.chipboardID + ")");
  }

  protected void onDockViewIDChanged() {
  	// change from nonempty to empty means undocking
  	if (mDockViewID != null && !mDockViewID.equals("")) // there was dockview set
    	if (!mView.isDocked()) { // but was now undocked               
        undockView(true); // remove from dockview and make it visible        
      } 
	  // change value to new one      
    mDockViewID = mView.getDockViewID(); // we will set DockView ID to mDockView ID ... either new or null

    if (mView.isDocked()) 
      dockView(true); // we should dock ... add DevView to DockView ...
    
    return;	
	}
	
	/**
	 * Looks up the dock view with the given ID
	 * @return the dock view, or null if there is none
	 */
	protected DockViewInterface getDevViewDockInterface(DevViewInterface view, String dockViewID) {
	  if (mDockViews == null || mDockViews.size() == 0)
    	return null;
	  if (dockViewID == null)
	  	return null;
	  else
	  	return mDockViews.get(dockViewID); // may be null
	}

	/**
	 * Handles a dock view selected in the docking menu of the view
	 * @param newDockViewID ID of the selected dock view, null or empty to undock
	 */
	protected void dockViewIDChanged(String newDockViewID) {
		// if dock changed and was already docked, undockView
		if (mView.isDocked() && newDockViewID != null && !newDockViewID.equals("")) // if was already docked and dock changed
    	mView.setDockViewID(null); // undock
    	
    mView.setDockViewID(newDockViewID); // is now docked or (when empty) undocked
	}
	
	/**
	 * Adds a dock view this device view can be docked to
	 * @param dockView
	 */
	public void addDockView(DockViewInterface dockView) {
    mDockViews.put(dockView.getDockViewID(), dockView);
    if (mView != null) {
      mView.setDockViews(new ArrayList<>(mDockViews.values()));
      // already docked to this dock view
      if (mView.isDocked() && mDockViewID.equals(dockView.getDockViewID()))
        dockView(false); // docking without making the window visible
      // dock to the dock view remembered in the settings once it becomes available
      if (mSavedDockViewID != null && mDockViewID == null && mSavedDockViewID.equals(dockView.getDockViewID())) {
        mView.setDockViewID(mSavedDockViewID);
        mSavedDockViewID = null; // only once
        dockView(false);
      }
    }
  }
	
	public void removeDockView(DockViewInterface dockView) {
	  mDockViews.remove(dockView.getDockViewID());
  }

	public void removeAllDockView() {
	  mDockViews.clear();
  }
	

  /**
   * Called from device manager
   * Lets the plugin to get their copy of device information and do necessary initializations  
   * @param f interface to access Pixelman functions
	 * @param assignedID ID assigned to the device by the device manager
   * @param info information structure about the device
   */
	public void init(PixelmanFuncsInterface f, int assignedID, DevInfo info)
  {
  	mFuncs = f;
  	mDevID = assignedID;
    mDeviceInfo = info;
    // custom name if available
    String customName[] = {""};
    int err = mFuncs.mpxCtrlGetCustomName(mDevID, customName); 
    if (err == 0)
    	mCustomName = customName[0];
      
  	// settings are loaded later in initializeController
    addMpxMenu();
    // skip initialization for now ... will be called later
  }


  /**
   * Short name of the plugin ... used in settings etc.
   * @return plugin name
   */
  public String getPluginName()
  {
    return getPluginShortName();
  }

  
  /**
   * Nice name of the plugin ... visible in menu item and in window title
   * @return plugin name
   */
  public String getPluginNameNice()
  {
  	return getPluginLongName();
  }
    
  
  /**
   * Get ID assignment of this plugin provided by the DeviceManager
   * Plugins may need this ID to access device specific data or settings
   * managed by the DeviceManager.  
   * @return received ID
   */
  public int getDevID()
  {
  	return mDevID;
  }

  
  /**
   * Called by the plugin manager to indicate start of Pixelman
   */
  public void start()
  {
    //show plugin gui
    if (!mControllerInitialized)
      mAutoStart = mSettings.getBooleanValue(STG_SECTION_VIEW, STG_AUTOSTART, mAutoStart);
    if (mAutoStart) {
      // initialize ... if needed
      if (!mControllerInitialized) {
        initializeController();
        mControllerInitialized = true;
      }
      showView(); // make it visible and focused
    }
  }
  
  
  /**
   * Will be called when exiting Pixelman, can be used to cleanup
   * or save data
   */
  public void exit()
  {
  	// An unused plugin has no view and loaded no settings, so nothing is saved; its stored
  	// settings stay as they were.
  	if (!mControllerInitialized) // View not created if not used ... with this flag we simply avoid checking for View ...
  	  return;
    saveSettings();
    mSettings.saveToFile();
  }
  

  /**
   * Called when the usb connection is reestablished
   * Plugin can react to reconnection of the camera
   */
  public void reconnect()
  {
    if (mDevID < 0) { // no device connected
      return;
    }
    if (mFuncs != null) { // reading new device information
      DevInfo info = new DevInfo();
      mFuncs.mpxCtrlGetDevInfo(mDevID, info);
      mDeviceInfo = info;
    }
    // update gui with new parameters
    setViewBounds();
    setViewTitle();
  }
 
    
  /**
   * Plugins can provide settings manager, which will be used.
   * Plugin should return null, if it doesn't support own settings file
   * @return settings manager or null
   */
  public  Settings getSettings()
  {
  	return mSettings;
  }
  
  @Override
  public void setSettings(Settings newSettings)
  {
  	mSettings = newSettings;
  }
  

  /**
   * Sub-classes should return short name of the plugin here: 
   * e.g. &quot;monitor&quot;
   * 
   * @return short plugin name
   */
  public String getSettingsFileNamePrefix()
  {
  	return getPluginName();
  }
  
  

// ************** dock *******************

	/** start docking ... add dev info to view */ 
	private void dockView(boolean makeDockViewVisible) {
		DockViewInterface dockView = getDevViewDockInterface(mView, mView.getDockViewID());
    if (dockView != null) {
      dockView.addDevView(mView, !mCustomName.equals("")?mCustomName:mDeviceInfo.ifaceName + " " + mDeviceInfo.chipboardID);
      // observer for undocked ...
      dockView.registerUndockObserver(mView, new UndockedObserver());
      mView.showView(false); // closing view window but dockable      
      if (!dockView.isViewVisible()) { // dock view is not open
      	if (makeDockViewVisible) // make it open if needed
      		dockView.showView(true); // set dockview visible ... because this one is not visible
        // do not focus anything ...
      }
    }
	}
	/** stop docking ... remove dev view from dock view */ 
	private void undockView(boolean makeVisible) {
		DockViewInterface dockView = getDevViewDockInterface(mView, mDockViewID);
    if (dockView != null){
      dockView.removeDevView(mView);
    }
  	mView.showView(makeVisible); // make it visible or not ... 
  }
	
  class UndockedObserver implements Observer<String> {
    @Override
    public void update(Observable<String> observable, String unDockedViewName) {
      if (mView != null){
        mView.setDockViewID(null); // undock view
      }
    }
  }
	private void fillDockViews(List<DockViewInterface> dockDevsViewList) {
    if (dockDevsViewList == null)
      return;
    for (DockViewInterface dev : dockDevsViewList){
      mDockViews.put(dev.getDockViewID(), dev);
    }

	}
	 	
  /**
   * Adds menu item to Pixelman menu
   */
  protected void addMpxMenu()
  {
  	if(mDevID < 0)
  	{
  		return;
  	}
  		
		// add menu item ...
		long something[] = new long[1];
  	mFuncs.addMpxMenuItem(mDevID, getPluginShortName(), getPluginLongName(), "", new DevControllerWithViewDynamic.MenuHandler(), mDevID, something , 0);
  }
  /**
   * Register close view observer to view ... so this controller will be notified about close
   */
  private void addOnCloseObserver() {
    if (mView == null)
      return;
    // set observer to transform close event to this method call
    mView.registerViewCloseObserver(new Observer<Object>() {
      public void update(Observable observable, Object something) {
        // call handler
        onViewCloseAction();
      }
    });
  }
  /**
   * Add and observer to be notified if the name of the docking view changed ... in settings or elsewhere
   * Controller is responsible to redock the view
   */
  private void addDockViewIDChangedObserver() {
    if (mView == null)
      return;
    // set observer to transform dock view name changed event to this method call
    mView.registerDockViewIDChangeObserver(new Observer<String>() {
      public void update(Observable observable, String something) { // argument is not used
        // call handler
        onDockViewIDChanged();
      }
    });
  }
  /**
   * Register observer to receiver notifications about docking menu
   */
  class DockingMenuObserver implements Observer<String> {
    @Override
    public void update(Observable<String> observable, String NewDockOrNone) {
      dockViewIDChanged(NewDockOrNone);
    }
  }
  
}
