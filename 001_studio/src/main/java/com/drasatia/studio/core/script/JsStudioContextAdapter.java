/*
 * Implements JsStudioContext with empty bodies, so a subclass overrides only the operations it
 * needs.
 */
package com.drasatia.studio.core.script;

import javax.swing.Action;

public class JsStudioContextAdapter implements JsStudioContext {

  @Override
  public void addMenuItem(String pMenuPlacement, Action pAction) {
  }

  @Override
  public void removeMenuItem(String pMenuName, Action pAction) {
  }

  @Override
  public void openEditor(String pURI) {
  }

  @Override
  public void requestCloseEditor(String pURI) {
  }

  @Override
  public void setEventEmitter(EventEmitter pEventEmitter) {
  }

  @Override
  public void createPanel(String pURI, EmitterAction pAction, EventEmitter pEvent, String pIconUri) {
  }

  @Override
  public void createTab(String pURI, String pName, String pIconUri) {
  }

  @Override
  public void showTab(String pTabUri) {
  }

  @Override
  public void removeTab(String pTabUri) {
  }

  @Override
  public void openPanel(String pMethodName) {
  }

  @Override
  public void removePanel(String pMethodName) {
  }

  @Override
  public void browse(String pURI) {
  }

  @Override
  public String getSelectedText() {
    // Selected text comes back as null, while selected items come back as an empty array rather
    // than null.
    return null;
  }

  @Override
  public String[] getSelectedItems() {
    return new String[0];
  }

  @Override
  public void enableDrop(String pMimeType) {
  }

  @Override
  public void disableDrop(String pMimeType) {
  }
}
