/*
 * Declares the contract for a Swing view that supplies its own menu bar and panel and can be
 * docked as a tab in a DockViewInterface. The view names its dock by a string ID that matches
 * DockViewInterface.getDockViewID. Changes to the dock ID, closing, dock menu choices and
 * visibility are pushed to Observer callbacks registered through the register methods.
 */
package cz.renvelin.pixelman.shared.multidevmgr;

import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Rectangle;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * 
 * View whose content can be docked as a tab into a dock view
 * 
 */

public interface DevViewInterface
{
    /**
     * These are the only two styles declared for setViewStyle, which takes them as a plain int
     * rather than an enum.
     */
    public static final int VIEW_STYLE_NORMAL = 0;
    public static final int VIEW_STYLE_MINIMAL = 1;

    public void setDockViewID(String dockViewID);
    public String getDockViewID();
    public void setDockViews(List<DockViewInterface> dockViews);
    public boolean isDocked();
    public JMenuBar getViewMenuBar();
    public JPanel getViewPanel();
    public void setViewBounds(Rectangle bounds);
    public Rectangle getViewBounds();
    public void showView(boolean visible);
    public String getViewTitle();
    public void setViewTitle(String title);
    public void setViewParentFrame(JFrame parent);
    public void setViewStyle(int viewStyle);
    public void registerDockViewIDChangeObserver(Observer<String> o);
    public void registerViewCloseObserver(Observer<Object> o);
    public void registerDockMenuObserver(Observer<String> o);
    public void registerVisibleChangeObserver(Observer<Boolean> o);
    public void notifyVisibleObservers(boolean visible);
    public void notifyCloseObservers();
}
