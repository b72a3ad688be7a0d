package com.drasatia.studio.core.editors;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The base class for {@code PropertyEditorUI}s.
 * <p/>
 *
 * @param <T> The type of the value displayed in the {@code UI}.
 */
public abstract class AbstractPropertyEditorUI<T> implements PropertyEditorUI {

    /**
     * The {@code ResourceMap}.
     */
    protected final ResourceMap mResourceMap = Application.getInstance().getContext().getResourceMap();

    /**
     * The {@code AbstractPropertyBinding}.
     */
    protected final AbstractPropertyBinding mBinding;

    /**
     * The {@code ResourceRecorder}.
     */
    protected final ResourceRecorder mResourceRecorder;

    /**
     * The type of the value displayed in the {@code UI}.
     */
    protected final Class<? extends T> mValueType;

    /**
     * The names of the observed binding properties.
     */
    private static final String READ_ONLY_PROPERTY = "readOnly";
    private static final String VALUE_PROPERTY = "value";

    /**
     * The listeners are kept in fields so dispose can remove the same instances; dispose therefore
     * expects initListeners to have run.
     */
    private BindingListener<Object> mBindingListener;
    private PropertyChangeListener mReadOnlyListener;
    private PropertyChangeListener mValueListener;

    /**
     * Flag to avoid sending events to eachother.
     * <p/>
     * <h3>Important</h3>
     * This is not multi thread safe and should only be used in the EDT.
     *
     * @see #setValueFromBinding() 
     * @see #setValueToBinding()
     */
    private boolean mIgnoreEvent = false;

    /**
     * Creates a property editor {@code UI}.
     *
     * @param binding The {@code PropertyBinding}.
     */
    protected AbstractPropertyEditorUI(AbstractPropertyBinding binding,
            ResourceRecorder resourceRecorder,
            Class<? extends T> valueType) {
        Validate.notNull(binding, "Binding may not be null");
        Validate.notNull(resourceRecorder, "ResourceRecorder may not be null");
        Validate.notNull(valueType, "ValueType may not be null");

        // The property's declared type must be assignable to valueType, so that mValueType.cast
        // accepts values of that type.
        Validate.isTrue(valueType.isAssignableFrom(binding.getPropertyDescriptor().getType()),
                "Wrong property type : ", binding.getPropertyDescriptor().getType());

        mBinding = binding;
        mResourceRecorder = resourceRecorder;
        mValueType = valueType;
    }

    public final PropertyDescriptor getPropertyDescriptor() {
        return mBinding.getPropertyDescriptor();
    }

    public final AbstractPropertyBinding getBinding() {
        return mBinding;
    }

    public void initModels() {
        // No default implementation provided
    }

    public void initCommands() {
        // No default implementation provided
    }

    public void initComponents() {
        // No default implementation provided
    }

    /**
     * A binding update refreshes both value and enabled state, a readOnly change only the state,
     * and a value change only the value.
     */
    public void initListeners() {
        // Create listeners
        mBindingListener = new BindingListener<Object>() {

            public void bindingUpdated(BindingEvent<Object> event) {
                setValueFromBinding();
                setComponentState();
            }

        };

        mReadOnlyListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent event) {
                setComponentState();
            }

        };

        mValueListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent event) {
                setValueFromBinding();
            }

        };

        // Add listeners
        mBinding.addBindingListener(mBindingListener);
        mBinding.addPropertyChangeListener(READ_ONLY_PROPERTY, mReadOnlyListener);
        mBinding.addPropertyChangeListener(VALUE_PROPERTY, mValueListener);
    }

    public void initLayout() {
        // No default implementation provided
    }

    /**
     * Copies the binding's current value and state into the UI once, since the listeners only
     * react to later changes.
     */
    public void initState() {
        setValueFromBinding();
        setComponentState();
    }

    /**
     * Listeners are removed in the reverse order of registration.
     */
    public void dispose() {
        // Dispose the resources
        mResourceRecorder.disposeAll();

        // Remove listeners
        mBinding.removePropertyChangeListener(VALUE_PROPERTY, mValueListener);
        mBinding.removePropertyChangeListener(READ_ONLY_PROPERTY, mReadOnlyListener);
        mBinding.removeBindingListener(mBindingListener);
    }

    /**
     * Sets new {@code value} received from the {@code binding} to the {@code UI}.
     */
    protected final void setValueFromBinding() {
        // Nothing is copied while the binding is UNBOUND. The flag check drops re-entrant calls,
        // e.g. a value event fired while this class is itself writing to the binding.
        if (!mIgnoreEvent && mBinding.getState() != BindingState.UNBOUND) {
            T value = mValueType.cast(mBinding.getValue());

            // A null binding value shows the descriptor's default instead. The default is only
            // displayed: setValueToBinding is blocked while the flag is set, so it is not written
            // back.
            if (value == null) {
                value = mValueType.cast(mBinding.getPropertyDescriptor().getDefaultValue());
            }

            // Prevent resetting the value
            mIgnoreEvent = true;

            try {
                setValueToUI(value);

            } finally {
                mIgnoreEvent = false;
            }
        }
    }

    /**
     * Sets new {@code value} received from the {@code UI} to the {@code binding}.
     */
    protected final void setValueToBinding() {
        if (!mIgnoreEvent && mBinding.getState() != BindingState.UNBOUND) {
            T value = getValueFromUI();

            // Prevent resetting the value
            mIgnoreEvent = true;

            try {
                // The value change fired by setValue reaches setValueFromBinding while the flag is
                // set and is dropped, so the UI is not rewritten with its own input.
                mBinding.setValue(value);

            } finally {
                mIgnoreEvent = false;
            }
        }
    }

    /**
     * Updates the {@code enabled} state of the component to reflect the {@code BindingState}.
     */
    protected final void setComponentState() {
        // Editable only when the binding is bound and not read-only.
        setUIEnabled(mBinding.getState() != BindingState.UNBOUND && !mBinding.isReadOnly());
    }

    /**
     * Changes the value of the editor component to {@code value}.
     *
     * @param value The new value of the editor component.
     */
    protected abstract void setValueToUI(T value);

    /**
     * Returns the current value of the editor component.
     *
     * @return The current value of the editor component.
     */
    protected abstract T getValueFromUI();

    /**
     * Changes the editability of the editor component.
     *
     * @param isEnabled The new editability of the editor component.
     */
    protected abstract void setUIEnabled(boolean isEnabled);

}
