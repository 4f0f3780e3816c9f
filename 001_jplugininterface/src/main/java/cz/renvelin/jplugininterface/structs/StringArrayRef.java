package cz.renvelin.jplugininterface.structs;

/**
 * Holder of a string array filled by the host.
 */
public class StringArrayRef
{
	/**
	 * The holder lets a callee hand back a new array, which a plain parameter could not.
	 */
	public String[] array;
}
