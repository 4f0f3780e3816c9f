/*
 * Contract for handing a device name and an array of source files to whoever implements
 * addToDevice.
 */
package cz.renvelin.pixelman.jframebrowser;

import java.io.File;

public interface AddToDeviceObserver {
    public void addToDevice(String deviceName, File[] srcFiles);
}
