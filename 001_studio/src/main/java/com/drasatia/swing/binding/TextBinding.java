package com.drasatia.swing.binding;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A text field bound to a string property of the bean, valid as {@link #isValidValue(String)}
 * says.
 */
public class TextBinding<T> extends TextComponentBinding<T, JTextField> implements BindingConstraint<T> {

    public TextBinding(String pProperty, JTextField pTextField, boolean pReadOnly) {
        super(pProperty, pTextField);
        setReadOnly(pReadOnly);
    }

    /**
     * @return whether the text may be written; this implementation: true.
     */
    public boolean isValidValue(String pValue) {
        // Override point for subclasses; by default any text is valid.
        return true;
    }

    @Override
    protected boolean isValid() {
        // Replaces the superclass check, so validity rests on isValidValue alone.
        return isValidValue(getTextComponent().getText());
    }

    public Binding<T> getBinding() {
        return this;
    }

    public JComponent getComponent() {
        return getTextComponent();
    }
}
