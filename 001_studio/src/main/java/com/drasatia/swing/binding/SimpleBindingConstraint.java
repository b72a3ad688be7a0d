package com.drasatia.swing.binding;

/**
 * Says whether a value is valid.
 */
public interface SimpleBindingConstraint {

    /**
     * The value is the current text of the bound component.
     */
    boolean isValid(String pValue);
}
