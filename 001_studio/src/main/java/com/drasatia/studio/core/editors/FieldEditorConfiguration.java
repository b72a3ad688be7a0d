/*
 * Four callbacks a FieldEditorFactory asks about each property descriptor: whether to skip it,
 * whether to label it, whether to make it read-only, and how to wrap its editor for display.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.editors.PropertyEditorUI;

import javax.swing.JComponent;

/**
 * Decides which fields a {@link FieldEditorFactory} shows, and how.
 */
public interface FieldEditorConfiguration {

    public boolean exclude(PropertyDescriptor pPropertyDescriptor);

    public boolean includeLabels(PropertyDescriptor pPropertyDescriptor);

    public boolean isReadOnly(PropertyDescriptor pPropertyDescriptor);

    public JComponent decorate(PropertyEditorUI pPropertyEditorUI);
}
