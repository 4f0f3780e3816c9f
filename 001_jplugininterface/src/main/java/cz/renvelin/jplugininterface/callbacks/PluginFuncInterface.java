package cz.renvelin.jplugininterface.callbacks;

/**
 * Handler of a function item: in and out are native addresses of the packed parameter buffers.
 */
public interface PluginFuncInterface
{
	/**
	 * userData is the item's ExtFunctionInfo.userData; the returned int is what callFuncItem
	 * returns.
	 */
	public int pluginFunc(long userData, long in, long out);
}
