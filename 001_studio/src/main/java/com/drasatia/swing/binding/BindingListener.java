package com.drasatia.swing.binding;

import java.util.EventListener;

/**
 * Is told when the state of a binding changes.
 */
public interface BindingListener<T> extends EventListener {

    /**
     * Called synchronously from setState, after the binding's new state is already set.
     */
    void bindingUpdated(BindingEvent<T> pEvent);
}
