package com.drasatia.studio.binding;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.swing.binding.AbstractBinding;
import com.drasatia.swing.binding.BindingState;

import java.beans.PropertyChangeSupport;

import org.apache.commons.lang.Validate;

/**
 * Abstract binding of a single content property.
 */
public abstract class AbstractPropertyBinding extends AbstractBinding<Object> {
    /** The content descriptor. */
    private final ContentDescriptor mContentDescriptor;

    /** The descriptor of the bound property. */
    private final PropertyDescriptor mPropertyDescriptor;

    /** The context object. */
    private final Object mContext;

    /** The component value. */
    protected Object mValue;

    /** The bean to read and write. */
    private Object mBean;

    /**
     * Constructs a new <code>AbstractPropertyBinding</code>.
     *
     * @param pContentDescriptor The content descriptor.
     * @param pPropertyDescriptor The descriptor of the property to bind.
     * @param pContext The context object.
     *
     * @throws IllegalArgumentException If any argument is <code>null</code>.
     */
    public AbstractPropertyBinding(ContentDescriptor pContentDescriptor,
            PropertyDescriptor pPropertyDescriptor, Object pContext) {
        // All three are required. The rest of the class uses the descriptors without null checks.
        Validate.notNull(pContentDescriptor, "ContentDescriptor may not be null.");
        Validate.notNull(pPropertyDescriptor, "PropertyDescriptor may not be null.");
        Validate.notNull(pContext, "Context may not be null.");

        mContentDescriptor = pContentDescriptor;
        mPropertyDescriptor = pPropertyDescriptor;
        mContext = pContext;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue() {
        // Here the component value and the domain value are the same field.
        return mValue;
    }

    /**
     * {@inheritDoc}
     */
    public Object getDomainValue() {
        return mValue;
    }

    /**
     * {@inheritDoc}
     */
    public void setValue(Object pValue) {
        // The value is stored first, then the state is updated. An unbound binding stays UNBOUND,
        // so setValue never marks it as bound.
        setValueNoBindingEvent(pValue);

        if (getState() != BindingState.UNBOUND) {
            // Validity is checked against the new value, which is already stored at this point.
            setState(isValid() ? BindingState.BOUND_EDITED_VALID : BindingState.BOUND_EDITED_INVALID);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setDomainValue(Object pValue) {
        // null is always accepted. Any other value must be assignable to the property type: an
        // Integer passes for a Number property, a String does not.
        Validate.isTrue(
                (pValue == null)
                        || mPropertyDescriptor.getType().isAssignableFrom(pValue.getClass()),
                String.format("Invalid domain value for property %s: %s",
                        mPropertyDescriptor.getName(), pValue));

        Object oldDomainValue = getDomainValue();

        // An equal value returns early, so no change event is fired and the state does not move to
        // an edited state.
        if (pValue == null ? oldDomainValue == null : pValue.equals(oldDomainValue)) {
            return;
        }

        // Subclasses override setDomainValueImpl, so the type check and the equality short cut
        // above still apply.
        setDomainValueImpl(pValue);
    }

    /**
     * Sets the domain value.
     *
     * @param pValue The value to set.
     */
    protected void setDomainValueImpl(Object pValue) {
        setValue(pValue);
    }

    /**
     * {@inheritDoc}
     */
    public ContentDescriptor getContentDescriptor() {
        return mContentDescriptor;
    }

    /**
     * {@inheritDoc}
     */
    public PropertyDescriptor getPropertyDescriptor() {
        return mPropertyDescriptor;
    }

    /**
     * Sets the value and fires a property change, without changing the binding state.
     *
     * @param pValue The value to set.
     */
    protected void setValueNoBindingEvent(Object pValue) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();

        // This local hides the field and holds the old value for the change event.
        Object mValue = this.mValue;

        this.mValue = pValue;

        // PropertyChangeSupport fires nothing when the old and new values are equal and not null.
        propertyChangeSupport.firePropertyChange("value", mValue, pValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadOnly() {
        return super.isReadOnly() || mPropertyDescriptor.isReadOnly();
    }

    /**
     * Returns <code>true</code> if the property value is <code>null</code> or is to be treated as
     * empty. Returns <code>false</code> otherwise.
     *
     * @return <code>true</code> if the property value is <code>null</code> or is to be treated as
     *         empty. Returns <code>false</code> otherwise.
     */
    public abstract boolean isEmpty();

    /**
     * Indicates whether the current value is valid.
     *
     * @return <code>true</code> if the property value is considered valid, <code>false</code>
     *         otherwise.
     */
    protected boolean isValid() {
        // Validity is judged on the domain value, not on the component value.
        return mPropertyDescriptor.isValid(getDomainValue());
    }

    /**
     * {@inheritDoc}
     */
    public void bind(Object pBean) {
        // Binding twice throws. Use rebind to switch beans on a bound binding.
        if (getState() != BindingState.UNBOUND) {
            throw new IllegalStateException("already bound");
        }

        // Events are ignored while reading, so the values set by readImpl are not counted as
        // edits. The state is set only after the read.
        setIgnoreEvents(true);

        mBean = pBean;

        try {
            readImpl(mBean);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; only checked ones are wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        setIgnoreEvents(false);

        setStateAfterRead();
    }

    /**
     * {@inheritDoc}
     */
    public void rebind(Object pBean) {
        if (getState() == BindingState.UNBOUND) {
            throw new IllegalStateException("not bound");
        }

        setIgnoreEvents(true);

        mBean = pBean;

        try {
            readImpl(mBean);
        } catch (Exception e) {
            // Here every exception is wrapped in a new RuntimeException, including runtime ones.
            throw new RuntimeException(e);
        }

        setIgnoreEvents(false);

        setStateAfterRead();
    }

    /**
     * {@inheritDoc}
     */
    public Object unbind() {
        if (getState() == BindingState.UNBOUND) {
            throw new IllegalStateException("not bound");
        }

        setIgnoreEvents(true);

        // The bean is kept so it can be returned, because the field is cleared before onUnbind
        // runs.
        Object tempBean = mBean;

        mBean = null;

        // The value is cleared while events are ignored. The state becomes UNBOUND only after
        // onUnbind has run.
        setValueNoBindingEvent(null);

        // onUnbind sees a null bean and a null value, while the state still reads as bound.
        onUnbind();

        setIgnoreEvents(false);

        setState(BindingState.UNBOUND);

        return tempBean;
    }

    /**
     * Call back used when unbinding. Subclasses may override to free resources. This implementation
     * does nothing.
     */
    protected void onUnbind() {
    }



    /**
     * Sets the state after a read, depending on whether the current value is valid.
     */
    public void setStateAfterRead() {
        // Reading always moves the binding to an unedited state. Validity decides which of the two
        // unedited states applies.
        if (isValid()) {
            setState(BindingState.BOUND_UNEDITED);
        } else {
            setState(BindingState.BOUND_UNEDITED_INVALID);
        }
    }

    /**
     * Returns the bound bean.
     *
     * @return The bean, or <code>null</code>.
     */
    public Object getBean() {
        return mBean;
    }

    /**
     * {@inheritDoc}
     */
    public void read() {
        if (getState() == BindingState.UNBOUND) {
            throw new IllegalStateException("not bound");
        }

        setIgnoreEvents(true);
        try {
            readImpl(mBean);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        setIgnoreEvents(false);

        setStateAfterRead();
    }

    /**
     * Indicates whether this binding is bound.
     *
     * @throws IllegalStateException If this binding is unbound.
     */
    private void checkBound() {
        if (getState() == BindingState.UNBOUND) {
            throw new IllegalStateException(String.format(
                    "Binding for property \"%s\" is not bound.",
                    getPropertyDescriptor().getName()));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void write() {
        checkBound();

        // Only modified states are written. Either way, the state afterwards is set as after a
        // read, so the binding counts as unedited.
        if (getState().isModification()) {
            writeTo(mBean);
        }

        setStateAfterRead();
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(Object pBean) {
        writeTo(pBean, false);
    }

    /**
     * Writes the current property value to the specified target bean, optionally ignoring
     * invalidity.
     *
     * @param pBean The target bean.
     * @param pIgnoreInvalid Indicates whether invalid values are to be ignored.
     */
    public void writeTo(Object pBean, boolean pIgnoreInvalid) {
        checkBound();

        // An unmodified binding writes nothing, even when the target is a different bean.
        if (!isModified()) {
            return;
        }

        // TODO: Should only be allow setting invalid values if property can hold invalid values?
        if (!pIgnoreInvalid && !getState().isValid()
                && !mContentDescriptor.isAllowInvalidProperties()) {
            // Invalid values are written only when pIgnoreInvalid is true or the content
            // descriptor allows invalid properties.
            throw new IllegalStateException(String.format(
                    "Binding for property \"%s\" is not in a valid state. State: %s",
                    getPropertyDescriptor().getName(), getState()));
        }

        setIgnoreEvents(true);

        try {
            writeImpl(pBean);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            // Event handling is switched back on even when writeImpl throws.
            setIgnoreEvents(false);
        }
    }

    /**
     * Returns the context object.
     *
     * @return The context object.
     */
    public Object getContext() {
        return mContext;
    }

    /**
     * Reads the property from the specified bean.
     *
     * @param pBean The bean to read from.
     *
     * @throws Exception If an exception occur.
     */
    public abstract void readImpl(Object pBean) throws Exception;

    /**
     * Writes the property value to the specified bean.
     *
     * @param pBean The bean to write to.
     *
     * @throws Exception If unable to write value.
     */
    public abstract void writeImpl(Object pBean) throws Exception;
}
