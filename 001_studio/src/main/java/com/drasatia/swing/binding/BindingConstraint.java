package com.drasatia.swing.binding;

import javax.swing.JComponent;

/**
 * A component to edit a value with, and the binding that checks and keeps the value.
 */
public interface BindingConstraint<T> {

    /**
     * The binding that checks and stores what is edited in the component.
     */
    Binding<T> getBinding();

    JComponent getComponent();
}
