package cz.renvelin.pixelman.shared.singlemgr;

import cz.renvelin.pixelman.shared.gui.Observer;

import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * Interface for single view designated for task, when programmer shoul generate view function
 */
public interface SingleViewInterface {

    /**
     * Values accepted by setViewStyle.
     */
    public final static int VIEW_STYLE_NORMAL = 0;
    public final static int VIEW_STYLE_MINIMAL = 1;

    //view bounds
    public void setViewBounds(Rectangle bounds);
    public Rectangle getViewBounds();

    /**
     * Passing true on an open view raises it; passing false hides and disposes it.
     */
    public void showView(boolean visible);

    //view title
    public String getViewTitle();
    public void setViewTitle(String title);

    public void setViewParentFrame(JFrame parent);

    public void setViewStyle(int viewStyle);

    //event handlers
    public void registerViewCloseObserver(Observer<Object> o);
    public void registerVisibleChangeObserver(Observer<Boolean> o);
    /**
     * Public, so a view can report visibility changes it detects itself; repeated states are
     * filtered by the implementation.
     */
    public void notifyVisibleObservers(boolean visible);

}
