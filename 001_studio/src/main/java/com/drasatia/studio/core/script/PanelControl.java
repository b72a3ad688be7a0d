/*
 * Represents one script panel by URI and keeps its emitter, owning container, script scope and
 * optional action. show builds a UI of a named type through ScriptUIfactory, puts the UI's root
 * component into this panel's own PanelControlUI, and returns the UI's model to the script.
 * getComponent exposes the panel root to the container.
 */
package com.drasatia.studio.core.script;

import com.drasatia.studio.core.script.ui.PanelControlUI;
import com.drasatia.studio.core.script.ui.ScriptPanelContainer;
import com.drasatia.studio.core.script.ui.ScriptUI;
import com.drasatia.studio.core.script.ui.ScriptUIfactory;

import java.net.URI;
import java.util.Map;

import javax.swing.JComponent;

import org.mozilla.javascript.Scriptable;

public class PanelControl {
  private final URI mUri;

  private final EventEmitter mEmitter;

  private final ScriptPanelContainer mContainer;

  private final Scriptable mScope;

  private final PanelControlUI mPanelControlUI;

  private EmitterAction mAction;

  public PanelControl(String pUri, EventEmitter pEmitter, ScriptPanelContainer pContainer, Scriptable pScope) {
    // URI.create throws IllegalArgumentException for a malformed URI string.
    mUri = URI.create(pUri);
    mEmitter = pEmitter;
    mContainer = pContainer;
    mScope = pScope;
    mPanelControlUI = new PanelControlUI();
  }

  public Object show(String pName) {
    return show(pName, null);
  }

  public Object show(String pName, Object pOptions) {
    @SuppressWarnings("unchecked")
    Map<String, Object> options = (Map<String, Object>) Utils.convertJavaScriptObjectToJava(pOptions);

    // The name is upper-cased before valueOf, so "form" and "FORM" match the same constant; an
    // unknown name throws IllegalArgumentException, and a null name throws NullPointerException.
    ScriptUI scriptUI = ScriptUIfactory.createScriptUI(ScriptUIfactory.ScriptUIType.valueOf(pName.toUpperCase()), options, mEmitter, this);
    mPanelControlUI.show(scriptUI.getRootComponent());
    return scriptUI.getModel();

  }

  public URI getUri() {
    return mUri;
  }

  public EmitterAction getAction() {
    return mAction;
  }

  public void setAction(EmitterAction pAction) {
    this.mAction = pAction;
  }

  public void alert() {
    // Alerting is delegated to the container, which receives this panel's URI as a string.
    mContainer.alertPanel(mUri.toString());
  }

  public JComponent getComponent() {
    return mPanelControlUI.getRootComponent();

  }

  public Scriptable getScope() {
    return mScope;
  }
}
