package com.drasatia.domain;

/**
 * A rule the value of a property must satisfy.
 */
public interface Constraint {

    /**
     * Tells whether the given property value satisfies this rule.
     */
    boolean isValid(Object pValue);
}
