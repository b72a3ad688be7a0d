/*
 * Binds a map property by keeping one child binding per map entry, held as key and binding pairs
 * in a list model in insertion order. readImpl rebuilds the children from a ContentBase property
 * or a plain Map, and getDomainValue builds a new LinkedHashMap from each child's domain value for
 * writeImpl. Both list model changes and child binding events recompute this binding's state from
 * the children's states plus its own validity and modification, unless events are ignored. Keys
 * are matched with equals in linear scans, and addBinding refuses a key that is already present.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.SpecializedMapPropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.BindingStateHelper;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SpecializedMapPropertyBinding extends AbstractPropertyBinding {
    /**
     * The working set of children; the value passed to setValueNoBindingEvent is a new
     * ArrayListListModel constructed from it, not this instance.
     */
    private final ArrayListListModel<Map.Entry<Object, AbstractPropertyBinding>> mListModel = new ArrayListListModel<Map.Entry<Object, AbstractPropertyBinding>>();
    private BindingListener<Object> mChildListener;

    public SpecializedMapPropertyBinding(ContentDescriptor pContentDescriptor,
                                         SpecializedMapPropertyDescriptor pPropertyDescriptor,
                                         Object pContext) {
        super(pContentDescriptor, pPropertyDescriptor, pContext);

        mListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent event) {
                handleChange();
            }

            @Override
            public void intervalRemoved(ListDataEvent event) {
                handleChange();
            }

            @Override
            public void contentsChanged(ListDataEvent event) {
                handleChange();
            }
        });

        // Child events are dropped while isIgnoreEvents is set, as in createChildBindings, which
        // attaches this listener before binding each child.
        mChildListener = new BindingListener<Object>() {
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                if (!isIgnoreEvents()) {
                    setState(getStateFromChildBindingAndOwnState());
                }
            }
        };
    }

    /**
     * Any add, remove or change in the list model counts as an edit: listeners are re-registered,
     * the state is recomputed and promoted, and the value is refreshed.
     */
    private void handleChange() {
        if (!isIgnoreEvents()) {
            ensureListenersAreRegisteredForAllBindings();
            decideState();
            setValueNoBindingEvent(mListModel);
        }
    }

    private void ensureListenersAreRegisteredForAllBindings() {
        for (Map.Entry<Object, AbstractPropertyBinding> elementBinding : mListModel) {
            // Removing first keeps a child that already has the listener from getting it a second
            // time.
            elementBinding.getValue().removeBindingListener(mChildListener);
            elementBinding.getValue().addBindingListener(mChildListener);
        }
    }

    private BindingState getStateFromChildBindingAndOwnState() {
        final Set<BindingState> possible = new HashSet<BindingState>();
        for (Map.Entry<Object, AbstractPropertyBinding> entry : mListModel) {
            possible.add(entry.getValue().getState());
        }

        // This binding's own contribution, from isValid and isModified; isModified itself also
        // consults every child and the current state.
        possible.add(BindingStateHelper.getBindingStateFromValidAndModified(isValid(), isModified()));

        return BindingStateHelper.selectMostSignificantState(possible);
    }

    private void decideState() {
        BindingState state = getStateFromChildBindingAndOwnState();

        // A structural change is an edit even when every state says unedited, so BOUND_UNEDITED
        // becomes BOUND_EDITED_VALID; every other state, invalid ones included, is kept.
        if (state == BindingState.BOUND_UNEDITED) {
            state = BindingState.BOUND_EDITED_VALID;
        }

        setState(state);
    }

    @Override
    public SpecializedMapPropertyDescriptor getPropertyDescriptor() {
        return (SpecializedMapPropertyDescriptor) super.getPropertyDescriptor();
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    protected void setValueNoBindingEvent(Object pValue) {
        // Unchecked cast: callers must pass a list of key and binding entries, or null.
        List<Map.Entry<Object, AbstractPropertyBinding>> value = (List<Map.Entry<Object, AbstractPropertyBinding>>) pValue;
        super.setValueNoBindingEvent(value != null ? new ArrayListListModel<Map.Entry<Object, AbstractPropertyBinding>>(value)
                                                           : null);
    }

    @Override
    public Map getDomainValue() {
        // Keys keep the list model's order, each mapped to its child's domain value.
        Map map = new LinkedHashMap();
        for (Map.Entry<Object, AbstractPropertyBinding> entry : mListModel) {
            AbstractPropertyBinding binding = entry.getValue();
            map.put(entry.getKey(), binding.getDomainValue());
        }
        return map;
    }

    @Override
    public boolean isEmpty() {
        return mListModel.isEmpty();
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public void readImpl(Object pBean) throws Exception {
        // Previous children are discarded before rebuilding; any other bean type, or a ContentBase
        // without this property, leaves the list empty.
        mListModel.clear();
        Map map = null;
        if (pBean instanceof ContentBase) {
            ContentBase cb = (ContentBase) pBean;
            map = (Map) cb.getProperty(getPropertyDescriptor());
        } else if (pBean instanceof Map) {
            map = (Map) pBean;
        }

        if (map != null) {
            createChildBindings(map);
        }
        // Refreshes the value without firing binding events; state is set afterwards through
        // setStateAfterRead.
        setValueNoBindingEvent(mListModel);
    }

    @Override
    public void setStateAfterRead() {
        // Children reset their own state before this binding's state is set.
        for (Map.Entry<Object, AbstractPropertyBinding> childBinding : mListModel) {
            childBinding.getValue().setStateAfterRead();
        }

        super.setStateAfterRead();
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public void writeImpl(Object pBean) throws Exception {
        // A ContentBase receives the whole map as its new value, while a plain Map gets the
        // entries merged with putAll, so keys no longer in the binding stay in it.
        if (pBean instanceof ContentBase) {
            ContentBase cb = (ContentBase) pBean;
            cb.setProperty(getPropertyDescriptor(), getDomainValue());
        } else if (pBean instanceof Map) {
            Map map = (Map) pBean;
            map.putAll(getDomainValue());
        }
    }

    @Override
    public boolean isModified() {
        // Any modified child makes the map modified; otherwise the current state decides, which
        // covers additions and removals that decideState marked as edits.
        for (Map.Entry<Object, AbstractPropertyBinding> childBinding : mListModel) {
            if (childBinding.getValue().isModified()) {
                return true;
            }
        }

        return getState().isModification();
    }

    private void createChildBindings(Map pMap) {

        // Suppresses handleChange and child events while the list grows one entry at a time, so
        // reading does not mark the binding edited.
        setIgnoreEvents(true);

        for (Object object : pMap.entrySet()) {
            @SuppressWarnings({ "unchecked" })
            Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) object;
            // Every child is built from the same value descriptor, taken from the specialized map
            // descriptor.
            AbstractPropertyBinding child = BindingFactory.createBindingFor(getContentDescriptor(),
                                                                            getPropertyDescriptor().getValueDescriptor(),
                                                                            getContext());
            child.addBindingListener(mChildListener);
            child.bind(entry.getValue());
            mListModel.add(new AbstractMap.SimpleEntry<Object, AbstractPropertyBinding>(entry.getKey(), child));
        }

        setIgnoreEvents(false);
    }

    @Override
    public void setReadOnly(boolean pReadOnly) {
        super.setReadOnly(pReadOnly);

        // getChildBindings returns a snapshot, so every current child gets the flag.
        for (AbstractPropertyBinding propertyBinding : getChildBindings().values()) {
            propertyBinding.setReadOnly(pReadOnly);
        }
    }

    public void addBinding(Object pKey, AbstractPropertyBinding pValueBinding) {
        addBinding(pKey, pValueBinding, false);
    }

    public void addBinding(Object pKey, AbstractPropertyBinding pValueBinding, boolean pIgnoreEvents) {
        // With pIgnoreEvents false, the list model addition goes through handleChange and marks
        // the map edited; with true it is added silently.
        setIgnoreEvents(pIgnoreEvents);
        AbstractPropertyBinding binding = getChildBinding(pKey);

        if (binding != null) {
            throw new IllegalArgumentException("Unable to replace a current binding. Remove it before adding.");
        }

        // An unbound child is first bound to null, so it has a state before it joins the map.
        if (pValueBinding.getState() == BindingState.UNBOUND) {
            pValueBinding.bind(null);
        }

        pValueBinding.addBindingListener(mChildListener);
        // The new child takes on this binding's current read-only flag.
        pValueBinding.setReadOnly(isReadOnly());

        mListModel.add(new AbstractMap.SimpleEntry<Object, AbstractPropertyBinding>(pKey, pValueBinding));
        setIgnoreEvents(false);
    }

    /**
     * An absent key does nothing; a removal goes through the list model, so handleChange marks the
     * map edited unless events are ignored.
     */
    public void removeBinding(Object pKey) {
        Map.Entry<Object, AbstractPropertyBinding> found = null;
        for (Map.Entry<Object, AbstractPropertyBinding> entry : mListModel) {
            if (entry.getKey().equals(pKey)) {
                found = entry;
            }
        }

        if (found != null) {
            found.getValue().removeBindingListener(mChildListener);
            mListModel.remove(found);
        }
    }

    /**
     * Linear search by equals; returns null when the key is absent.
     */
    public AbstractPropertyBinding getChildBinding(Object pKey) {
        for (Map.Entry<Object, AbstractPropertyBinding> entry : mListModel) {
            if (entry.getKey().equals(pKey)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * A read-only snapshot in list order; later additions and removals do not show up in it.
     */
    public Map<Object, AbstractPropertyBinding> getChildBindings() {
        Map<Object, AbstractPropertyBinding> map = new LinkedHashMap<Object, AbstractPropertyBinding>();

        for (Map.Entry<Object, AbstractPropertyBinding> entry : mListModel) {
            map.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(map);
    }
}
