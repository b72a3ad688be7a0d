/*
 * Binds a Property's value and, when option descriptors are given, its options to child bindings,
 * all grouped under one composite root binding. The constructor builds the value binding from the
 * given descriptors. It wraps any option descriptors in a map descriptor inside a placeholder
 * content descriptor, so the factory returns a map binding for them. bind, rebind and read load
 * the bean into the children with events suppressed, then set the state from the value's validity;
 * write and writeTo copy the children back into a bean. Read-only changes and child state events
 * on the root are mirrored onto this binding.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorBuilder;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.swing.binding.AbstractBinding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.BindingStateHelper;
import com.drasatia.swing.binding.CompositeBinding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Binds with a map-propertydescriptors representing options and a propertydescriptor representing
 * the value. If you don't want to have options, call this binding with a pOptionDescriptors
 * parameter set to null.
 */
public class PropertyWithOptionsBinding extends AbstractBinding<Property> {

    private final MapPropertyBinding mOptionsBinding;

    private final AbstractPropertyBinding mValueBinding;

    private final ContentDescriptor mContentDescriptor;

    private final PropertyDescriptor mValueDescriptor;

    private final Object mContext;

    /**
     * Groups the value and options bindings so their readOnly changes and state events can be
     * observed in one place.
     */
    private final CompositeBinding<Object> mRootBinding = new CompositeBinding<Object>();

    /**
     * Null while unbound; set by bind and rebind, cleared by unbind.
     */
    private Property mBean;

    public PropertyWithOptionsBinding(ContentDescriptor pContentDescriptor,
                                      PropertyDescriptor pValueDescriptor,
                                      List<PropertyDescriptor> pOptionDescriptors, Object pContext) {
        Validate.notNull(pContentDescriptor, "Content Descriptor may not be null");
        Validate.notNull(pValueDescriptor, "Value descriptor may not be null");
        Validate.notNull(pContext, "Context may not be null");

        mContentDescriptor = pContentDescriptor;
        mValueDescriptor = pValueDescriptor;

        mContext = pContext;

        mValueBinding = BindingFactory.createBindingFor(pContentDescriptor, pValueDescriptor,
                                                        pContext);
        mRootBinding.addBinding(mValueBinding);

        if (pOptionDescriptors != null) {

            // All options become entries of one map property, so a single binding edits them; the
            // cast below throws ClassCastException unless the factory returns a MapPropertyBinding
            // for this descriptor.
            final MapPropertyDescriptor mpd = new MapPropertyDescriptor("map", null,
                                                                        pOptionDescriptors, false);
            final ContentDescriptor cd = new ContentDescriptorBuilder("dummy")
                    .setLabel("dummy")
                    .addPropertyGroup(new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays.<PropertyDescriptor>asList(mpd)))
                    .setTitleDescriptor("map").toContentDescriptor();
            mOptionsBinding = (MapPropertyBinding) BindingFactory.createBindingFor(cd, mpd,
                                                                                   pContext);
            mRootBinding.addBinding(mOptionsBinding);
        } else {
            mOptionsBinding = null;
        }

        // Copies each readOnly change of the root onto this binding.
        mRootBinding.addPropertyChangeListener("readOnly",
                                               new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pEvent) {
                setReadOnly((Boolean) pEvent.getNewValue());
            }
        });

        mRootBinding.addBindingListener(new BindingListener<Object>() {

            public void bindingUpdated(final BindingEvent<Object> pEvent) {
                // Merges the child's new state with this binding's current state instead of
                // overwriting it with the child's.
                setState(BindingStateHelper.selectMostSignificantState(pEvent.getNewState(),
                                                                       getState()));
            }
        });
    }

    public ContentDescriptor getContentDescriptor() {
        return mContentDescriptor;
    }

    public MapPropertyBinding getOptionsBinding() {
        return mOptionsBinding;
    }

    public AbstractPropertyBinding getValueBinding() {
        return mValueBinding;
    }

    @Override
    public boolean isReadOnly() {
        // Read-only if either this binding is set so or the value descriptor is; the option
        // descriptors are not consulted.
        return super.isReadOnly() || mValueDescriptor.isReadOnly();
    }

    /**
     * Only the bean's value is checked, so options never make this binding invalid; mBean must be
     * non-null, which holds only while bound.
     */
    protected boolean isValid() {
        return mValueDescriptor.isValid(mBean.getValue());
    }

    @Override
    public final void bind(Property pBean) {

        if (getState() != BindingState.UNBOUND) {
            throw new IllegalStateException("already bound");
        }

        // Events stay suppressed while the children are loaded from the bean.
        setIgnoreEvents(true);

        mBean = pBean;

        // Runtime exceptions pass through unchanged; checked ones are wrapped in a
        // RuntimeException.
        try {
            readImpl(mBean);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        setIgnoreEvents(false);

        setStateAfterRead();
    }

    public void rebind(Property pBean) {
        // Unlike bind, this requires an existing binding and swaps the bean without passing
        // through UNBOUND.
        if (getState() == BindingState.UNBOUND) {
            throw new IllegalStateException("not bound");
        }

        setIgnoreEvents(true);

        mBean = pBean;

        try {
            readImpl(mBean);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        setIgnoreEvents(false);
        setStateAfterRead();
    }

    @Override
    public final Property unbind() {

        if (getState() == BindingState.UNBOUND) {
            throw new IllegalStateException("not bound");
        }

        setIgnoreEvents(true);
        // The previous bean is returned to the caller; the child bindings are not cleared.
        final Property tempBean = mBean;

        mBean = null;

        setIgnoreEvents(false);
        setState(BindingState.UNBOUND);

        return tempBean;
    }

    protected void setStateAfterRead() {
        // check for validity
        if (isValid()) {
            setState(BindingState.BOUND_UNEDITED);
        } else {
            setState(BindingState.BOUND_UNEDITED_INVALID);
        }
    }

    @Override
    public final Property getBean() {
        return mBean;
    }

    @Override
    public final void read() {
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

    public Object getContext() {
        return mContext;
    }

    @Override
    public final void write() {
        // After writing, the state is recomputed from the bean's value, so it returns to
        // BOUND_UNEDITED or BOUND_UNEDITED_INVALID.
        writeTo(mBean);
        setStateAfterRead();
    }

    @Override
    public void writeTo(Property pBean) {
        writeTo(pBean, false);
    }

    @Override
    public void writeTo(Property pBean, boolean pIgnoreInvalid) {
        if (getState() == BindingState.UNBOUND) {
            throw new IllegalStateException(String.format(
                    "Binding for property \"%s\" is not bound.", mValueDescriptor.getName()));
        }

        // An unmodified binding writes nothing, so the validity check below applies only after an
        // edit.
        if (!isModified()) {
            return;
        }

        // Example: with an invalid state, pIgnoreInvalid false and invalid properties disallowed
        // by the content descriptor, this throws; making any one of the three conditions false
        // lets the write go ahead.
        if (!pIgnoreInvalid && (!getState().isValid()) && (!mContentDescriptor.isAllowInvalidProperties())) {
            throw new IllegalStateException(
                    String.format("Binding for property \"%s\" is not in a valid state. State: %s",
                                  mValueDescriptor.getName(), getState()));
        }

        setIgnoreEvents(true);

        try {
            writeImpl(pBean);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            // Events are re-enabled even when writeImpl throws.
            setIgnoreEvents(false);
        }
    }

    protected void readImpl(Property pBean) throws Exception {
        // The value binding loads the bean's value; the options binding, when present, loads the
        // bean's options object.
        mValueBinding.readImpl(pBean.getValue());

        if (mOptionsBinding != null) {
            mOptionsBinding.readImpl(pBean.getOptions());
        }
    }

    protected void writeImpl(Property pBean) throws Exception {
        final Object value = pBean.getValue();

        mValueBinding.writeImpl(value);

        // content is written in place; another value is the value binding's own
        pBean.setValue(value instanceof ContentBase ? value : mValueBinding.getDomainValue());

        // The bean's current options object is handed to the map binding, and nothing is set back
        // on the bean.
        if (mOptionsBinding != null) {
            mOptionsBinding.writeImpl(pBean.getOptions());
        }
    }

}
