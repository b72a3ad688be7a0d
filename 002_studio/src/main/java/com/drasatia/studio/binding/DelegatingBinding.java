/*
 * Typed binding contract exposing a domain value, inheritance and emptiness flags, and its parent
 * AbstractPropertyBinding and property descriptor.
 */
package com.drasatia.studio.binding;

import com.drasatia.domain.PropertyDescriptor;

/**
 * Delegating binding.
 */
public interface DelegatingBinding<T> {

    boolean isInherited();

    boolean isEmpty();

    void setDomainValue(T pValue);

    T getDomainValue();

    AbstractPropertyBinding getParentBinding();

    PropertyDescriptor getPropertyDescriptor();

}
