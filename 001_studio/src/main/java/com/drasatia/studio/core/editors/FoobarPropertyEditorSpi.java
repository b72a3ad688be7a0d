/*
 * Plugs a text editor into the editor lookup for properties whose mimetype is "text/foo". The only
 * difference from the plain text editor is a cyan caret.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.editors.spi.PropertyEditorSpi;

import java.awt.Color;

public class FoobarPropertyEditorSpi extends PropertyEditorSpi {

  private static final String MIMETYPE = "text/foo";

  @Override
  public boolean supports(PropertyDescriptor pPropertyDescriptor) {
    // Calling equals on the constant means a null mimetype yields false rather than an exception.
    return MIMETYPE.equals(pPropertyDescriptor.getMimetype());
  }

  @Override
  public PropertyEditorUI createPropertyEditor(AbstractPropertyBinding pBinding, ResourceRecorder pChild) {
    return new FoobarPropertyEditorUI(pBinding);
  }

  /**
   * Reuses the plain text editor and only recolours its caret.
   */
  private static class FoobarPropertyEditorUI extends TextPropertyEditorUI {
    private FoobarPropertyEditorUI(AbstractPropertyBinding pBinding) {
      super(pBinding);
      getRootComponent().setCaretColor(Color.CYAN);
    }
  }
}
