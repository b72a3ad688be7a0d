package com.drasatia.swing.binding;

import com.drasatia.common.util.Observable;

/**
 * Links a bean to what the user edits: {@link #bind(Object)} shows the bean's value, edits change
 * the {@link BindingState}, {@link #write()} puts the edited value back into the bean and
 * {@link #read()} shows the bean's value again. State changes go to the {@link BindingListener}s,
 * other changes (e.g. "readOnly") to the property change listeners.
 */
public interface Binding<T> extends Observable {

    /**
     * Binds the bean and reads it.
     *
     * @throws IllegalStateException if this binding is bound already.
     */
    void bind(T pBean);

    /**
     * Unbinds the bean, dropping any edits.
     *
     * @return the bean that was bound.
     */
    T unbind();

    /**
     * The bound bean, or null while unbound.
     */
    T getBean();

    /**
     * Reads the value of the bound bean again, dropping any edits.
     */
    void read();

    /**
     * Writes an edited value to the bound bean; the binding is then unedited.
     */
    void write();

    /**
     * Writes an edited value to the given bean; the state does not change.
     *
     * @throws IllegalStateException if the value is invalid.
     */
    void writeTo(T pBean);

    /**
     * Writes an edited value to the given bean, even an invalid one if so asked.
     */
    void writeTo(T pBean, boolean pIgnoreInvalid);

    /**
     * UNBOUND until bind and again after unbind.
     */
    BindingState getState();

    /**
     * True for the edited states, valid or not.
     */
    boolean isModified();

    boolean isReadOnly();

    /**
     * A read-only binding makes its component not editable.
     */
    void setReadOnly(boolean pReadOnly);

    void addBindingListener(BindingListener<T> pListener);

    void removeBindingListener(BindingListener<T> pListener);

    /**
     * A copy of the listeners at the time of the call.
     */
    BindingListener<T>[] getBindingListeners();
}
