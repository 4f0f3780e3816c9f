/*
 * Tests whether a rectangle lies wholly on one attached screen and can recenter it on the default
 * screen. Screen bounds are cached in static fields by getMonitorsBounds, which only
 * isBoundsVisible calls. So changeBoundsToVisible needs an earlier isBoundsVisible call with
 * non-null bounds.
 */
package cz.renvelin.pixelman.shared.gui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public class MultiMonitor {

    private static GraphicsEnvironment mGraphEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
    private static Rectangle[] mMonitorsBounds = null;
    private static Rectangle mDefMonitorBounds = null;


    public static boolean isBoundsVisible(Rectangle bounds) {

        if (bounds == null) {
            return true;
        }

        MultiMonitor.getMonitorsBounds();

        // A rectangle spanning two screens counts as not visible.
        for (Rectangle rect : mMonitorsBounds) {
            if (rect.contains(bounds)) {
                return true;
            }
        }
        return false;
    }

    public static void changeBoundsToVisible(Rectangle bounds) {
        // Puts the rectangle's midpoint on the default screen's midpoint and keeps its size. For a
        // screen at 0,0 of width 1920 and a rectangle of width 800, x = 0 + 960 - 400 = 560.
        bounds.x = mDefMonitorBounds.x + (mDefMonitorBounds.width / 2) - (bounds.width /2 );
        bounds.y = mDefMonitorBounds.y + (mDefMonitorBounds.height / 2) - (bounds.height /2 );
    }


    private static void getMonitorsBounds() {
        GraphicsDevice[] devices = mGraphEnv.getScreenDevices();

        // nedelat znovu pokud pocet obrazovek se nezmenil
        if ((mMonitorsBounds != null) && (mMonitorsBounds.length == devices.length)) {
            return;
        }

        mMonitorsBounds = new Rectangle[devices.length];
        for (int i=0; i< devices.length; i++) {
            mMonitorsBounds[i] = devices[i].getDefaultConfiguration().getBounds();
        }

        mDefMonitorBounds = mGraphEnv.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    }
}
