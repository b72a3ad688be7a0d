/*
 * Base for two-state actions: each invocation flips SWING_SELECTED_KEY and then runs the subclass
 * work, and any change of that key reconfigures the action from the resource base name or from the
 * base name plus ".selected".
 */
package com.drasatia.studio.core.action;

import com.drasatia.studio.core.StudioAction;
import com.drasatia.swing.ConfigurationUtil;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public abstract class ToggleAction extends StudioAction {

  public ToggleAction(String pBaseName) {
    super(pBaseName);

    // Catches every change of the selected key, whether it comes from actionPerformed or from
    // elsewhere, so text and icons always match the state.
    addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pEvent) {
        if (SWING_SELECTED_KEY.equals(pEvent.getPropertyName())) {
          reConfigure();
        }
      }
    });
    reConfigure();
  }

  private void reConfigure() {
    final ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
    if (isSelected()) {
      // For a base name "x.Foo", the selected state reads its resources from "x.Foo.selected".
      ConfigurationUtil.configureAction(this, getBaseName() + ".selected", resourceMap);
    }
    else {
      ConfigurationUtil.configureAction(this, getBaseName(), resourceMap);
    }
  }

  public final void actionPerformed(ActionEvent pEvent) {
    // Flipped before the subclass runs, so actionPerformedImpl sees the new state.
    putValue(SWING_SELECTED_KEY, !isSelected());
    actionPerformedImpl(pEvent);
  }

  protected boolean isSelected() {
    // A missing value counts as not selected.
    return Boolean.TRUE.equals(getValue(SWING_SELECTED_KEY));
  }

  protected abstract void actionPerformedImpl(ActionEvent pEvent);
}
