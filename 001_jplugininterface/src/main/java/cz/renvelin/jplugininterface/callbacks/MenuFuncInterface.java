package cz.renvelin.jplugininterface.callbacks;

/**
 * Handler of a menu item added to the host's menu.
 */
public interface MenuFuncInterface
{
	public void menuFunction(long menuParam);
}
