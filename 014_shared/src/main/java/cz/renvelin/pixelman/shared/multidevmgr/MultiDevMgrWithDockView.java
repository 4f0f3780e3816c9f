/*
 * Extends a device manager so that every controller it creates is attached to one or more dock
 * views, and keeps each view's on-screen bounds between runs. Each view gets its own Settings
 * file, named after its dock view ID, inside the config directory. Bounds are read when the
 * manager is constructed and written back in exit, before the parent manager shuts down.
 */
package cz.renvelin.pixelman.shared.multidevmgr;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.gui.MultiMonitor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiDevMgrWithDockView<C extends DevControllerWithViewInterface, V extends DockViewInterface> extends MultiDevMgr<C> {
    protected static final String STG_SECTION_VIEW = "ViewSettings";
    protected static final String STG_VIEWPOS_PREFIX = "View";
    /**
     * One Settings object per view, keyed by the view itself; a view without an entry here is
     * skipped by both loadSettings and saveSettings.
     */
    private HashMap<V,Settings> mSettings = new HashMap<V,Settings>();
    /**
     * Filled only by loadSettings with the bounds read from file; saveSettings reads the current
     * bounds from each view instead.
     */
    protected HashMap<V, Rectangle> mViewBounds = new HashMap<V, Rectangle>();
    protected ArrayList<V> mDockViews = new ArrayList<V>();
    
    public MultiDevMgrWithDockView(Class<C> objectClass, V dockView, PixelmanFuncsInterface pixelmanFuncs) {
        super(objectClass, pixelmanFuncs);
        mDockViews.add(dockView);
        mSettings.put(dockView, new Settings(mConfigDirectory + "/" + dockView.getDockViewID() + ".ini"));
        // Runs only after the view and its Settings are registered, because loadSettings walks
        // mDockViews and looks each view up in mSettings.
        loadSettings();
    }

    public MultiDevMgrWithDockView(Class<C> objectClass, ArrayList<V> dockViews, PixelmanFuncsInterface pixelmanFuncs) {
        super(objectClass, pixelmanFuncs);
        // With an empty list no views are registered and loadSettings is not called.
        if (dockViews.size() == 0) return;
        mDockViews.addAll(dockViews);
        for (V v : dockViews) {
            mSettings.put(v, new Settings(mConfigDirectory + "/" + v.getDockViewID() + ".ini"));
        }
        loadSettings();
    }
    
    @Override
    public synchronized void exit() {
        try {
            // A failure while saving is printed and swallowed so that super.exit still runs.
            saveSettings();
        } catch (Exception ex) { ex.printStackTrace(); };
        super.exit();
    }

    /**
     * Attaches the view to every existing controller; controllers created later receive it through
     * createController. Saved bounds for this view are not loaded here.
     */
    public void addDockViewToControllers(V view) {
        mDockViews.add(view);
        mSettings.put(view, new Settings(mConfigDirectory + "/" + view.getDockViewID() + ".ini"));        
        for(C c: mControllers.values()) {
            c.addDockView(view);
        }
    }
    
    @Override
    protected synchronized C createController(int devID, DevInfo info) {
        C c = super.createController(devID, info);
        for (V v: mDockViews) {
            c.addDockView(v);
            // A view with an empty name takes the plugin name of the controller being created as
            // its title.
            if (v.getDockViewName().equals("")) v.setViewTitle(c.getPluginNameNice());
        }
        return c;
    }

    protected void loadSettings() {
        for (V v: mDockViews) {
            Settings s = mSettings.get(v);
            if (s == null) continue;
            Rectangle bounds = s.getRectangleValue(STG_SECTION_VIEW, STG_VIEWPOS_PREFIX, null);
            if (bounds != null) {
                mViewBounds.put(v, bounds);
                // Bounds that MultiMonitor reports as not visible are passed to
                // changeBoundsToVisible before the view receives them.
                if (!MultiMonitor.isBoundsVisible(bounds)) MultiMonitor.changeBoundsToVisible(bounds);
                v.setViewBounds(bounds);
            }
        }
    }
    
    protected void saveSettings() {
        for (V v: mDockViews) {
            Rectangle bounds = v.getViewBounds();
            if (bounds != null) {
                Settings s = mSettings.get(v);
                if (s != null) {
                   // Written under the same section and key prefix that loadSettings reads, and
                   // each view's file is saved separately.
                   s.putRectangleValue(STG_SECTION_VIEW, STG_VIEWPOS_PREFIX, bounds);
                   s.saveToFile();
                }
            }
        }
    }

}
