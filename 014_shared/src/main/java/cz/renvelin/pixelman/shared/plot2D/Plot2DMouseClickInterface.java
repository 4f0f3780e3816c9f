/*
 * Callback that receives the plot coordinates of a mouse click.
 */
package cz.renvelin.pixelman.shared.plot2D;

public interface Plot2DMouseClickInterface {
    public void mouseClicked(double x, double y);
}
