package cz.renvelin.jplugininterface.structs;

/**
 * Holder of an int array filled by the host.
 */
public class IntArrayRef
{
	/**
	 * The holder lets a callee hand back a new array, which a plain parameter could not.
	 */
	public int[] array;
}
