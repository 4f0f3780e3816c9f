/*
 * Receives progress text, such as plugin loading steps.
 */
package cz.renvelin.pixelman.jmpxloader;

public interface StatusInterface {
	public void status(String text);

}
