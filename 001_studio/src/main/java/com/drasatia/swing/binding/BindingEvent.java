package com.drasatia.swing.binding;

import java.util.EventObject;

/**
 * Tells that the state of a binding (the source) has changed.
 */
public class BindingEvent<T> extends EventObject {

    private final BindingState mOldState;

    private final BindingState mNewState;

    /**
     * When sent by AbstractBinding.setState, the old and new states always differ.
     */
    public BindingEvent(Binding<T> pSource, BindingState pOldState, BindingState pNewState) {
        super(pSource);
        mOldState = pOldState;
        mNewState = pNewState;
    }

    public BindingState getOldState() {
        return mOldState;
    }

    public BindingState getNewState() {
        return mNewState;
    }
}
