package cz.renvelin.jplugininterface.callbacks;

/**
 * Handler of a host callback event (acquisition finished, device changed, ...).
 */
public interface CallbackFuncInterface
{
	public void callbackFunction(long callbackParam, long userData);
}
