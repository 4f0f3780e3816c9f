/*
 * Contract for a loader extension that takes a quit callback, names itself and installs a menu.
 */
package cz.renvelin.pixelman.shared;

import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;

public interface JMpxLoaderExtensionInterface {
  
  void setQuitCallbackInterface(CallbackFuncInterface callbackInterface);
  
  String getExtensionName();
  
  void installMenu();
}
