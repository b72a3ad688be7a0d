package com.drasatia.swing.binding;

/**
 * A {@link BindingConstraint} whose component offers a fixed set of choices.
 */
public interface MultiChoiceBindingConstraint<T> extends BindingConstraint<T> {

    /**
     * Whether the component may also be left with no choice made.
     */
    boolean isEmptyAllowed();
}
