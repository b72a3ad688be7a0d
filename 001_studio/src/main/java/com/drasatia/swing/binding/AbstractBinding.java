package com.drasatia.swing.binding;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state, the read-only flag and the listeners of a binding. Subclasses bind, read and write.
 */
public abstract class AbstractBinding<T> implements Binding<T> {

    /**
     * The binding itself is the source of every property change event.
     */
    private final PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Copy-on-write lets a listener add or remove listeners while setState is notifying; each
     * round uses the list as it was when it started.
     */
    private final List<BindingListener<T>> mBindingListeners = new CopyOnWriteArrayList<BindingListener<T>>();

    private BindingState mState = BindingState.UNBOUND;

    private boolean mReadOnly;

    /**
     * Set by subclasses while they change the component themselves, so their own listeners do not
     * count that as a user edit.
     */
    private boolean mIgnoreEvents;

    public BindingState getState() {
        return mState;
    }

    /**
     * Sets the state and, if it changed, tells the binding listeners.
     */
    protected void setState(BindingState pState) {
        final BindingState oldState = mState;
        // No event for an unchanged state, so listeners only see real transitions and never old ==
        // new.
        if (oldState == pState) {
            return;
        }
        // The new state is set before the listeners run, so getState() inside bindingUpdated
        // already returns it.
        mState = pState;
        final BindingEvent<T> event = new BindingEvent<T>(this, oldState, pState);
        for (BindingListener<T> listener : mBindingListeners) {
            listener.bindingUpdated(event);
        }
    }

    public boolean isModified() {
        return getState().isModification();
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * Sets the read-only flag; tells the "readOnly" property change listeners.
     */
    public void setReadOnly(boolean pReadOnly) {
        final boolean oldReadOnly = mReadOnly;
        mReadOnly = pReadOnly;
        // PropertyChangeSupport sends nothing when the old and new flags are equal.
        mPropertyChangeSupport.firePropertyChange("readOnly", oldReadOnly, pReadOnly);
    }

    /**
     * @return whether changes of the edited component are being ignored, e.g. while the binding
     *         itself sets the component's value.
     */
    public boolean isIgnoreEvents() {
        return mIgnoreEvents;
    }

    public void setIgnoreEvents(boolean pIgnoreEvents) {
        mIgnoreEvents = pIgnoreEvents;
    }

    public void addBindingListener(BindingListener<T> pListener) {
        mBindingListeners.add(pListener);
    }

    public void removeBindingListener(BindingListener<T> pListener) {
        mBindingListeners.remove(pListener);
    }

    @SuppressWarnings("unchecked")
    public BindingListener<T>[] getBindingListeners() {
        // Returns a copy; changing the array does not change the listeners.
        return mBindingListeners.toArray(new BindingListener[0]);
    }

    /**
     * @return the support through which the binding tells its property changes; the binding is
     *         the source of the events.
     */
    protected PropertyChangeSupport getPropertyChangeSupport() {
        return mPropertyChangeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener pListener) {
        mPropertyChangeSupport.addPropertyChangeListener(pListener);
    }

    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mPropertyChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener pListener) {
        mPropertyChangeSupport.removePropertyChangeListener(pListener);
    }

    public void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mPropertyChangeSupport.removePropertyChangeListener(pPropertyName, pListener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return mPropertyChangeSupport.getPropertyChangeListeners();
    }
}
