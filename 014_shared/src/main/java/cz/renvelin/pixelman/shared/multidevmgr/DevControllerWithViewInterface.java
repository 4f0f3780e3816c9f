package cz.renvelin.pixelman.shared.multidevmgr;

/**
 * Device controller with DevView API specification
 *
 */
public interface DevControllerWithViewInterface extends DevControllerInterface{
    /**
     * Method add views that onto which this plugin can be docked
     *
     * @param dockView dock view
     */
    public void addDockView(DockViewInterface dockView);

    /**
     * Method remove views that onto which this plugin can be docked
     *
     * @param dockView dock view
     */
    public void removeDockView(DockViewInterface dockView);
    /**
     * Method remove all dock views
     *
     */
    public void removeAllDockView();
}
