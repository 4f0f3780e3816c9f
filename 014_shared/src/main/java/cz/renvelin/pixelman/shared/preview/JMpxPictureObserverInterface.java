/*
 * Callbacks a JMpxPicture sends to its observer, each with the source picture, for zoom,
 * rectangle, coordinate, popup-menu and tooltip events.
 */
package cz.renvelin.pixelman.shared.preview;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

public interface JMpxPictureObserverInterface{

    public void zoomChanged(JMpxPicture instance, Rectangle zoom);
    public void popupMenuActivated(JMpxPicture instance, List<Rectangle> selectedRect, int x, int y);
    public void rectanglesChanged(JMpxPicture instance, List<Rectangle> rectanglesList);
    public void coordinatesChanged(JMpxPicture instance, Point coordinates);
    /**
     * The observer returns the tooltip text for the given coordinates.
     */
    public String getToolTip(JMpxPicture instance, Point coordinates);
}
