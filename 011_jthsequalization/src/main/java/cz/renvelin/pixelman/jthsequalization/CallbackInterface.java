/*
 * Callback that receives a device ID together with raw and pixel counts.
 */
package cz.renvelin.pixelman.jthsequalization;

public interface CallbackInterface {
    public void callback(int devID, int rawCount, int pixCount);
}
