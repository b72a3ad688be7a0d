/*
 * Defines what scripts can do in the studio UI: add and remove menu items, open and close editors,
 * pinned tabs and script panels, browse to a URI, read the focused selection, switch drop handling
 * by MIME type, and register the EventEmitter that receives studio events.
 */
package com.drasatia.studio.core.script;

import javax.swing.Action;

public interface JsStudioContext {

  public void addMenuItem(String pMenuPlacement, Action pAction);

  public void removeMenuItem(String pMenuName, Action pAction);

  public void openEditor(String pUri);

  public void requestCloseEditor(String pURI);

  public void setEventEmitter(EventEmitter pEventEmitter);

  public void createPanel(String pName, EmitterAction pAction, EventEmitter pEvent, String pIconUri);

  public void createTab(String pUri, String pName, String pIconUri);

  public void showTab(String pTabUri);

  public void removeTab(String pTabUri);

  public void openPanel(String pUri);

  public void removePanel(String pUri);

  public void browse(String pUri);

  public String getSelectedText();

  public String[] getSelectedItems();

  public void enableDrop(String pMimeType);

  public void disableDrop(String pMimeType);
}
