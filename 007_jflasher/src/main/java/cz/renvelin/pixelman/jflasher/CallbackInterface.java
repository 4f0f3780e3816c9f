/*
 * Defines the one method for delivering typed text messages to a listener.
 */
package cz.renvelin.pixelman.jflasher;

public interface CallbackInterface {
	public void callbackFunction(int Type, String Message);
}
