/*
 * Groups child bindings of one bean behind a single summed state. Each child carries
 * mChildListener, so a change in one child's state recomputes the composite state. The batch
 * operations bind, unbind, read and write set mUpdating to mute those per-child updates, then
 * recompute once in their finally blocks.
 */
package com.drasatia.swing.binding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A binding made of child bindings of the same bean: binding, reading, writing and the read-only
 * flag are handed to the children (reading and writing to the bound ones), and its state sums up
 * theirs (see {@link BindingStateHelper#selectMostSignificantState(java.util.Collection)}).
 */
public class CompositeBinding<T> extends AbstractBinding<T> implements Iterable<Binding<T>> {

    private final List<Binding<T>> mBindings = new ArrayList<Binding<T>>();

    private final BindingListener<T> mChildListener = new BindingListener<T>() {
        public void bindingUpdated(BindingEvent<T> pEvent) {
            // Events arriving during a batch are skipped, because that batch recomputes the state
            // when it ends.
            if (!mUpdating) {
                updateState();
            }
        }
    };

    private T mBean;

    /**
     * This flag is kept apart from the children, so a bound composite with no bound children still
     * reports BOUND_UNEDITED rather than UNBOUND.
     */
    private boolean mBound;

    private boolean mUpdating;

    public CompositeBinding() {
    }

    @SafeVarargs
    public CompositeBinding(Binding<T>... pBindings) {
        for (Binding<T> binding : pBindings) {
            addBinding(binding);
        }
    }

    public void addBinding(Binding<T> pBinding) {
        addBinding(mBindings.size(), pBinding);
    }

    public void addBinding(int pIndex, Binding<T> pBinding) {
        mBindings.add(pIndex, pBinding);
        // The new child's current state counts at once; for example, adding an edited child to a
        // bound composite makes the composite edited.
        pBinding.addBindingListener(mChildListener);
        updateState();
    }

    public Binding<T> getBinding(int pIndex) {
        return mBindings.get(pIndex);
    }

    public boolean isEmpty() {
        return mBindings.isEmpty();
    }

    public Iterator<Binding<T>> iterator() {
        return Collections.unmodifiableList(mBindings).iterator();
    }

    public void bind(T pBean) {
        mBean = pBean;
        mBound = true;
        mUpdating = true;
        try {
            for (Binding<T> binding : mBindings) {
                // Every child is bound here, not only the unbound ones. A child that is already
                // bound may throw (DefaultBinding does), which stops the loop but still resets
                // mUpdating and the state.
                binding.bind(pBean);
            }
        } finally {
            mUpdating = false;
            updateState();
        }
    }

    public T unbind() {
        final T bean = mBean;
        mBean = null;
        // This is cleared before the children are unbound, so the state recomputed in the finally
        // block is UNBOUND.
        mBound = false;
        mUpdating = true;
        try {
            // getBoundBindings returns a fresh list, so unbinding children does not disturb this
            // loop.
            for (Binding<T> binding : getBoundBindings()) {
                binding.unbind();
            }
        } finally {
            mUpdating = false;
            updateState();
        }
        return bean;
    }

    public T getBean() {
        return mBean;
    }

    public void read() {
        mUpdating = true;
        try {
            for (Binding<T> binding : getBoundBindings()) {
                binding.read();
            }
        } finally {
            mUpdating = false;
            updateState();
        }
    }

    public void write() {
        mUpdating = true;
        try {
            for (Binding<T> binding : getBoundBindings()) {
                binding.write();
            }
        } finally {
            mUpdating = false;
            updateState();
        }
    }

    public void writeTo(T pBean) {
        // There is no muting and no state recomputation here. A child that throws stops the loop,
        // and the earlier children have already written to the bean.
        for (Binding<T> binding : getBoundBindings()) {
            binding.writeTo(pBean);
        }
    }

    public void writeTo(T pBean, boolean pIgnoreInvalid) {
        for (Binding<T> binding : getBoundBindings()) {
            binding.writeTo(pBean, pIgnoreInvalid);
        }
    }

    @Override
    public void setReadOnly(boolean pReadOnly) {
        super.setReadOnly(pReadOnly);
        // The flag goes to all children, bound or not, after the composite's own readOnly change
        // has been fired.
        for (Binding<T> binding : mBindings) {
            binding.setReadOnly(pReadOnly);
        }
    }

    private List<Binding<T>> getBoundBindings() {
        final List<Binding<T>> bound = new ArrayList<Binding<T>>();
        for (Binding<T> binding : mBindings) {
            if (binding.getState() != BindingState.UNBOUND) {
                bound.add(binding);
            }
        }
        return bound;
    }

    private void updateState() {
        final List<BindingState> states = new ArrayList<BindingState>();
        // Example: when bound with children BOUND_EDITED_VALID and BOUND_UNEDITED_INVALID, the
        // validity flags combine to false and the edit flags to true, so the result is
        // BOUND_EDITED_INVALID.
        if (mBound) {
            states.add(BindingState.BOUND_UNEDITED);
        }
        for (Binding<T> binding : mBindings) {
            states.add(binding.getState());
        }
        setState(BindingStateHelper.selectMostSignificantState(states));
    }
}
