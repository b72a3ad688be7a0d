/*
 * Binds a map-valued property to a fixed list of child bindings, one per child property
 * descriptor, all created in the constructor. Reading resolves the bean (content, map or null) to
 * a map keyed by property name and binds or rebinds each child to its entry. Writing collects the
 * child domain values back into a map. Any child event recomputes this binding's state from the
 * child states and its own validity and modification.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.common.util.CaseInsensitiveMapWrapper;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.BindingStateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapPropertyBinding extends AbstractPropertyBinding implements Iterable<AbstractPropertyBinding> {

    /**
     * Follows the order of getChildPropertyDescriptors and only grows in the constructor.
     */
    private final List<AbstractPropertyBinding> mChildBindings =
        new ArrayList<AbstractPropertyBinding>();
    
    public MapPropertyBinding (ContentDescriptor pContentDescriptor,
                               MapPropertyDescriptor pPropertyDescriptor,
                               Object pContext) {
        super(pContentDescriptor, pPropertyDescriptor, pContext);
        
        for (PropertyDescriptor pd : pPropertyDescriptor.getChildPropertyDescriptors()) {
            AbstractPropertyBinding binding = BindingFactory.createBindingFor(pContentDescriptor, pd, getContext());
            // Each child gets its own listener, which recomputes state unless events are ignored.
            binding.addBindingListener(new BindingListener<Object>() {
                public void bindingUpdated(BindingEvent<Object> pEvent) {
                    if (!isIgnoreEvents()) {
                        decideState();
                    }
                }
            });
            mChildBindings.add(binding);
        }
    }
    
    public void setReadOnly(boolean pReadOnly) {
        super.setReadOnly(pReadOnly);
        for (AbstractPropertyBinding childBinding : mChildBindings) {
            // Passes isReadOnly() rather than the argument, so children follow whatever the
            // superclass recorded.
            childBinding.setReadOnly(isReadOnly());
        }
    }
    
    public void readImpl(Object pBean) throws Exception {
        readInternal(pBean, false);
    }

    private void readInternal(Object pBean, boolean pSendBindingEvents) {
        Map<String, Object> value;
        if (pBean instanceof ContentBase) {
            Map<String, Object> map = (Map<String, Object>)((ContentBase)pBean).getProperty(getPropertyDescriptor());
            // A content bean with no map gives a plain HashMap with every child name mapped to
            // null, so each child is bound to null.
            if (map == null) {
                value = new HashMap<String, Object>();
                for (AbstractPropertyBinding binding : mChildBindings) {
                    value.put(binding.getPropertyDescriptor().getName(), null);
                }
            } else {
                // The wrapper lets child names match keys regardless of case.
                value = new CaseInsensitiveMapWrapper<Object>(map);
            }
        } else if (pBean instanceof Map) {
            value = new CaseInsensitiveMapWrapper<Object>((Map<String, Object>)pBean);
        } else if (pBean == null) {
            value = new CaseInsensitiveMapWrapper<Object>();
            for (AbstractPropertyBinding binding : mChildBindings) {
                value.put(binding.getPropertyDescriptor().getName(), null);
            }
        } else {
            throw new IllegalArgumentException(
                "Bean has to be either Content, Map or null: " + pBean.getClass().getName());
        }

        // The first read binds the children; later reads rebind them.
        if (getState() == BindingState.UNBOUND) {
            for (AbstractPropertyBinding childBinding : mChildBindings) {
                // A name missing from the map binds the child to null.
                childBinding.bind(value.get(childBinding.getPropertyDescriptor().getName()));
            }
        } else {
            for (AbstractPropertyBinding childBinding : mChildBindings) {
                childBinding.rebind(value.get(childBinding.getPropertyDescriptor().getName()));
            }
        }
        if (pSendBindingEvents) {
            setValue(value);
        } else {
            setValueNoBindingEvent(value);
        }
    }
    
    public void writeImpl(Object pBean) throws Exception {
        if (pBean instanceof Content) {
            ((Content)pBean).setProperty(getPropertyDescriptor(), getDomainValue());
        } else if (pBean instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)pBean;
            // Adds or overwrites the child names and leaves any other keys in the map.
            map.putAll(getDomainValue());
        }
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDomainValue() {
        // Unlike the list binding, null child values are kept as entries.
        Map<String, Object> map = new HashMap<String, Object>();
        for (AbstractPropertyBinding childBinding : mChildBindings) {
            map.put(childBinding.getPropertyDescriptor().getName(), childBinding.getDomainValue());
        }
        return map;
    }
    
    @SuppressWarnings("unchecked")
    protected void setDomainValueImpl(Object pValue) {
        readInternal(pValue, true);
    }
    
    public void setStateAfterRead() {
        for (AbstractPropertyBinding childBinding : mChildBindings) {
            childBinding.setStateAfterRead();
        }
        super.setStateAfterRead();
    }
    
    @SuppressWarnings("unchecked")
    protected boolean isValid() {
        // Returns false at the first invalid child and prints it to standard output; otherwise the
        // descriptor validates a case-insensitive map of all child values.
        Map<String, Object> map = new CaseInsensitiveMapWrapper();
        for (AbstractPropertyBinding binding : mChildBindings) {
            if (!binding.getState().isValid()) {
                System.out.println(String.format(
                    "Mapped property \"%s\": invalid child \"%s\" with type %s.",
                    getPropertyDescriptor().getName(),
                    binding.getPropertyDescriptor().getName(),
                    binding.getPropertyDescriptor().getType().getName()));
                return false;
            }
            map.put(binding.getPropertyDescriptor().getName(), binding.getDomainValue());
        }
        return getPropertyDescriptor().isValid(map);
    }
    
    public boolean isModified() {
        // Only the children count; this binding's own state is not consulted.
        for (AbstractPropertyBinding binding : mChildBindings) {
            if (binding.isModified()) return true;
        }
        return false;
    }
    
    protected void onUnbind() {
        // Unbinds the children before clearing this binding's value.
        for (AbstractPropertyBinding childBinding : mChildBindings) {
            childBinding.unbind();
        }
        setValueNoBindingEvent(null);
    }
    
    private void decideState() {
        Set<BindingState> possible = new HashSet<BindingState>();
        for (AbstractPropertyBinding childBinding : mChildBindings) {
            possible.add(childBinding.getState());
        }
        possible.add(BindingStateHelper.getBindingStateFromValidAndModified(isValid(), isModified()));
        setState(BindingStateHelper.selectMostSignificantState(possible));
    }
    
    public List<AbstractPropertyBinding> getChildBindings() {
        return Collections.unmodifiableList(mChildBindings);
    }

    public boolean isEmpty() {
        // A null bean stores entries with null values, so it does not count as empty here.
        Map map = (Map)getValue();
        return map == null || map.isEmpty();
    }

	/**
     * <code>Iterator</code> implementation, iterating the child bindings (not
     * the entries in the map of the current value).
     */
    public Iterator<AbstractPropertyBinding> iterator() {
        return getChildBindings().iterator();
    }

}
