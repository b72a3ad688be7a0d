/*
 * Event registration and dispatch contract for scripts; event names, handlers and scopes are
 * untyped Objects, so they can carry script values.
 */
package com.drasatia.studio.core.script;

public interface EventEmitter {
  public void emit(String pEvent);
  
  public void emit(String pEvent, Object pData);
  
  public void on(Object pEventName, Object pHandler);

  public void on(Object pEventName, Object pHandler, Object pScope);

  public void addListener(Object pEventName, Object pHandler);

  public void addListener(Object pEventName, Object pHandler, Object pScope);

  public void once(Object pEventName, Object pHandler);

  public void removeListener(Object pEventName, Object pHandler);

  public void removeAllListeners(Object pEventName);
}
