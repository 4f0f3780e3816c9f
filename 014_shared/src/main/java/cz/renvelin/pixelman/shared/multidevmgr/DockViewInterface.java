/*
 * Declares the dock side of the pairing, a container that adds and removes DevViewInterface views
 * and is matched to them by its getDockViewID string. It reports selection changes and undock
 * requests through Observer callbacks.
 */
package cz.renvelin.pixelman.shared.multidevmgr;

import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Rectangle;

import javax.swing.JMenuBar;

public interface DockViewInterface
{
    public void addDevView(final DevViewInterface view, final String viewTitle);
    public void removeDevView(final DevViewInterface view);
    public String getDockViewID();
    public String getDockViewName();
    public void setViewMenuBar(JMenuBar menuBar);
    public void registerSelectedViewChangedObserver(Observer<DevViewInterface> o);
    public void setViewBounds(Rectangle bounds);
    public Rectangle getViewBounds();
    public void showView(boolean visible);
    public void focusView(DevViewInterface view);
    public boolean isViewVisible();
    public boolean isDevViewVisible(DevViewInterface devView);
    public void setViewTitle(String title);
    public void packView();
    /**
     * Undock observers are registered per dev view, so each docked view gets its own callback.
     */
    public void registerUndockObserver(DevViewInterface devView, Observer<String> o);
}
