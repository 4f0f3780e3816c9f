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
 * Base class for device controllers ... receives commands from app core and sends data to view, receives
 * change of view, ...
 *
 * @param <I> type of the device view
 */
public abstract class DevControllerWithView<I extends DevViewInterface> implements DevControllerWithViewInterface {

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

  abstract protected void viewVisibleChanged(boolean newVisibility);

  public class MenuHandler implements MenuFuncInterface {

    /**
     * Callback function, which will be called by the Pixelman plugin manager
     * when the user clicks on the menu item
     *
     * @param menuParam Parameter assigned to the menu item and
     *                  returned here by the Pixelman plugin manager.
     *                  The plugin can use it to identify the user or type of camera etc.
     *                  because the same function may be assigned to more than one menu item
     *                  or the plugin may have more than one instance
     */
    public void menuFunction(long menuParam) {
      menuActivated(menuParam);
    }
  }

  /**
   * This will be called by Pixelman plugin manager when the menu item is clicked
   *
   * @param menuParam Parameter assigned to the menu item and returned here by the Pixelman plugin manager,
   *                  set to the device ID when the menu item is added
   */
  protected void menuActivated(long menuParam) {
    showView(true);
  }

  protected void setViewBounds() {
    if (mView == null)
      return;
    // Bounds saved for a monitor that is no longer attached are moved back onto a visible screen
    // before they are applied.
    if (!MultiMonitor.isBoundsVisible(mViewBounds))
      MultiMonitor.changeBoundsToVisible(mViewBounds);
    mView.setViewBounds(mViewBounds);
  }

  @Override
  /*
   * Loads settings from settings manager, see below
   */
  public void loadSettings() {
    mViewBounds = mSettings.getRectangleValue(STG_SECTION_VIEW, STG_VIEWPOS_PREFIX, null);
    // The current field value is the default, so a missing key keeps whatever setAutoStart set
    // before loading.
    mAutoStart = mSettings.getBooleanValue(STG_SECTION_VIEW, STG_AUTOSTART, mAutoStart);
    mDockViewID = mSettings.getStringValue(null, STG_DOCK_VIEW_ID, mDockViewID);
    // Kept apart from mDockViewID because the saved dock view may not be registered yet;
    // addDockView applies it once that ID arrives.
    mSavedDockViewID = mDockViewID;
  }

  @Override
  /**
   * Save settings
   */
  public void saveSettings() {
    // Without a view there are no bounds to read, so nothing is written, including auto-start and
    // the dock ID.
    if (mView == null)
      return;
    mViewBounds = mView.getViewBounds();
    // save to settings
    mSettings.putRectangleValue(STG_SECTION_VIEW, STG_VIEWPOS_PREFIX, mViewBounds);
    // auto-start
    mSettings.putBooleanValue(STG_SECTION_VIEW, STG_AUTOSTART, mAutoStart);
    //dock view
    mSettings.putStringValue(null, STG_DOCK_VIEW_ID, mDockViewID == null ? "" : mDockViewID);
  }

  protected void showView(boolean focus) {
    if (mView == null) // plugin without view
      return;
    if (!mView.isDocked())
      mView.showView(true);
    else {
      DockViewInterface dockView = getDevViewDockInterface(mView, mDockViewID);
      if (dockView != null){
        // The dock view window is opened only when hidden; focus is passed separately so
        // auto-start can show it without taking focus.
        if (!dockView.isViewVisible()) // docked view visibility
          dockView.showView(true); // make it visible
        if (focus)
          dockView.focusView(mView);//make this view visible
      } else { // dock view not found
        // The stored dock view ID names no registered dock view, so the view is undocked instead
        // of staying hidden with nowhere to appear.
        mView.setDockViewID(null); // undock
      }
    }
  }

  protected void closeView() {
    // A docked view has no window of its own to hide; closing is left to the dock view.
    if (mView.isDocked()) {// dock view window cannot be closed directly
      return;
    }
    mView.showView(false);
  }

  protected String getViewBaseTitle() {
    // Without device information only the plain plugin name is used; a custom name takes
    // precedence over the interface and board ID.
    if (mDeviceInfo == null) {
      return getPluginLongName();
    }
    // custom name
    if (!mCustomName.equals(""))
      return getPluginLongName() + " (" + mCustomName + ")";
    else
      return getPluginLongName() + " (" + mDeviceInfo.ifaceName + " " + mDeviceInfo.chipboardID + ")";
  }

  protected void setViewTitle() {
    if (mView == null)
      return;
    mView.setViewTitle(getViewBaseTitle());
  }

  /**
   * Runs after the view's dock ID has changed; mDockViewID still holds the old ID here, so the old
   * dock view can be found and emptied before the new ID is copied in.
   */
  protected void onDockViewIDChanged() {
    // change from nonempty to empty means undocking
    if (mDockViewID != null && !mDockViewID.equals("")) {// there was dockview set
        // Old ID set but view no longer docked: the view leaves the old dock view and is shown
        // again as its own window.
        if (!mView.isDocked()) { // but was now undocked
         undockView(true); // remove from dockview and make it visible
        }
    }
    // change value to new one
    mDockViewID = mView.getDockViewID(); // we will set DockView ID to mDockView ID ... either new or null
    // A new dock view opens visibly here because the change came from the user, unlike docking at
    // start-up.
    if (mView.isDocked()) {
      dockView(true); // we should dock ... add DevView to DockView ...
    }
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
    if (mView.isDocked() && newDockViewID != null && !newDockViewID.equals("")) {// if was already docked and dock changed
      mView.setDockViewID(null); // undock
    }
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
        // Setting the ID on the view may also notify the dock view ID observer, which calls
        // onDockViewIDChanged and docks from there as well.
        mView.setDockViewID(mSavedDockViewID);
        mSavedDockViewID = null; // only once
        dockView(false);
      }
    }
  }
  
  /**
   * Only the lookup entry is removed; a view docked there keeps its dock ID.
   */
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
  public void init(PixelmanFuncsInterface f, int assignedID, DevInfo info) {
    mFuncs = f;
    mDevID = assignedID;
    mDeviceInfo = info;
    // custom name if available
    String customName[] = {""};
    int err = mFuncs.mpxCtrlGetCustomName(mDevID, customName);
    if (err == 0)
      mCustomName = customName[0];

    // Settings are loaded before the view exists so setViewBounds and setDockViewID below can use
    // the loaded values.
    loadSettings();

    addMpxMenu();

    // dock
    fillDockViews(getDockDevViewsList());

    // creating ViewInterface
    mView = createView();
    // Subclasses may return null here; everything after this assumes a view, so nothing
    // view-related is set up.
    if (mView == null) // plugin without view
      return;
    // dock view ids
    mView.setDockViews(new ArrayList<>(mDockViews.values()));
    // initial settings
    setViewBounds();
    setViewTitle();
    // observer to transform close event to this method call
    addOnCloseObserver();
    // observer to monitor for change in visibility
    mView.registerVisibleChangeObserver(new Observer<Boolean>(){
      @Override
      public void update(Observable o, Boolean newValue) {
        viewVisibleChanged(newValue);
      }
    });
    // dock view
    mView.setDockViewID(mDockViewID);
    if (mView.isDocked()) {
      dockView(false); // dock without making the dock view visible
    }
    // observer for changed of dock view id
    addDockViewIDChangedObserver();

    // add observer to docking menu of view
    mView.registerDockMenuObserver(new DockingMenuObserver());
  }

  class DockingMenuObserver implements Observer<String> {
    @Override
    public void update(Observable<String> observable, String NewDockOrNone) {
      dockViewIDChanged(NewDockOrNone);
    }
  }

  /**
   * Short name of the plugin ... used in settings etc.
   *
   * @return plugin name
   */
  public String getPluginName() {
    return getPluginShortName();
  }

  /**
   * Nice name of the plugin ... visible in menu item and in window title
   *
   * @return plugin name
   */
  public String getPluginNameNice() {
    return getPluginLongName();
  }

  /**
   * Get ID assignment of this plugin provided by the DeviceManager
   * Plugins may need this ID to access device specific data or settings
   * managed by the DeviceManager.
   *
   * @return received ID
   */
  public int getDevID() {
    return mDevID;
  }

  /**
   * Called by the plugin manager to indicate start of Pixelman
   */
  public void start() {
    //show plugin gui
    if (mAutoStart) {
      showView(false); // make it visible without focus
    }
  }

  /**
   * Will be called when exiting Pixelman, can be used to cleanup
   * or save data
   */
  public void exit() {
    saveSettings();
    mSettings.saveToFile();
  }

  /**
   * Called when the usb connection is reestablished
   * Plugin can react to reconnection of the camera
   */
  public void reconnect() {
    // A negative ID means no device; no menu entry was added either.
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
   *
   * @return settings manager or null
   */
  public Settings getSettings() {
    return mSettings;
  }

  @Override
  public void setSettings(Settings newSettings) {
    mSettings = newSettings;
  }

  /**
   * Sub-classes should return short name of the plugin here:
   * e.g. &quot;monitor&quot;
   *
   * @return short plugin name
   */
  public String getSettingsFileNamePrefix() {
    return getPluginName();
  }

  // ************** dock *******************

  /** start docking ... add dev info to view */
  private void dockView(boolean makeDockViewVisible) {
    DockViewInterface dockView = getDevViewDockInterface(mView, mView.getDockViewID());
    if (dockView != null) {
      // The label in the dock view follows a rule like the window title: custom name,
      // otherwise interface name and board ID, or the plugin name without device information.
      dockView.addDevView(mView, !mCustomName.equals("") ? mCustomName : mDeviceInfo == null ? getPluginLongName() : mDeviceInfo.ifaceName + " " + mDeviceInfo.chipboardID);
      // observer for undocked ...
      dockView.registerUndockObserver(mView, new UndockedObserver());
      // The separate window is hidden because the view now lives inside the dock view.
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
    if (dockView != null) {
      dockView.removeDevView(mView);
    }
    // The view itself is always shown or hidden even when the old dock view is no longer
    // registered.
    mView.showView(makeVisible); // make it visible or not ...
  }

  class UndockedObserver implements Observer<String>{
    @Override
    public void update(Observable<String> observable, String unDockedViewName) {
      // Undocking started from the dock view goes through the view's dock ID, so the change
      // observer runs the usual onDockViewIDChanged path.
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
  protected void addMpxMenu() {
    if (mDevID < 0) {
      return;
    }
    // add menu item ...
    long[] something = new long[1];
    // The device ID is passed as the menu parameter, which comes back to menuActivated.
    mFuncs.addMpxMenuItem(mDevID, getPluginShortName(), getPluginLongName(), "", new DevControllerWithView.MenuHandler(), mDevID, something, 0);
  }
  /**
   * Register close view observer to view ... so this controller will be notified about close
   */
  private void addOnCloseObserver() {
    if (mView == null)
      return;
    mView.registerViewCloseObserver(new Observer<Object>() {
      public void update(Observable observable, Object something) {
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
    mView.registerDockViewIDChangeObserver(new Observer<String>() {
      public void update(Observable observable, String something) { // argument is not used
        onDockViewIDChanged();
      }
    });
  }
}
