package com.drasatia.swing.binding;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A {@link ChoiceComponentBinding} with its own combo box and choices; the caller fills the combo
 * box with one item per choice.
 */
public class ComboBoxBinding<T> extends ChoiceComponentBinding<T, JComboBox> implements MultiChoiceBindingConstraint<T> {

    public ComboBoxBinding(String pProperty, boolean pReadOnly, boolean pEmptyAllowed, String pDefaultValue,
            String... pValues) {
        // The combo box starts without items; until the caller adds them, nothing can be selected
        // and the choice is "".
        super(pProperty, new JComboBox(), new DefaultMultipleChoiceBindingConstraint(pEmptyAllowed, pDefaultValue,
                pValues));
        // After super so the combo box exists when disable or enable runs.
        setReadOnly(pReadOnly);
    }

    public List<String> getChoices() {
        return getConstraint().getChoices();
    }

    public boolean isEmptyAllowed() {
        return getConstraint().isEmptyAllowed();
    }

    public Binding<T> getBinding() {
        return this;
    }

    public JComponent getComponent() {
        return getChoiceComponent();
    }
}
