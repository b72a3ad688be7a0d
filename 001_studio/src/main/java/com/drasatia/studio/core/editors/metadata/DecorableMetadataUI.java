package com.drasatia.studio.core.editors.metadata;

import com.drasatia.studio.editors.PropertyEditorUI;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A property editor that also supplies a descriptive label and, optionally, a separate edit
 * control.
 */
public interface DecorableMetadataUI extends PropertyEditorUI
{
  /**
   * @return The label which describes the property field.
   */
  JLabel getLabel();

  /**
   * Depending on the context, this method may return null if the edit control
   * is incorporated into the value component.
   * 
   * @return The control which can be used to edit the value of the property or
   *         null if the edit control is incorporated in the value component.
   */
  JComponent getEditControl();
}
