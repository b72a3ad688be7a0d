package com.drasatia.swing.binding;

import java.util.List;

/**
 * A constraint that allows only some values: the choices, and the empty value if so set.
 */
public interface MultipleChoiceBindingConstraint extends SimpleBindingConstraint {

    List<String> getChoices();

    String getDefaultValue();

    /**
     * Whether the empty value is valid besides the choices.
     */
    boolean isEmptyAllowed();
}
