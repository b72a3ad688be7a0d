package com.drasatia.studio.core.editors;

import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bindings outside a content editor's own fields whose changes are saved with its content.
 * The save actions of an editor share one instance.
 */
final class ExternalBindings {

    /**
     * Copy-on-write lets the checks iterate while bindings are added or removed; each iteration
     * sees a snapshot.
     */
    private final List<Binding<?>> mBindings = new CopyOnWriteArrayList<Binding<?>>();

    /**
     * @return true if the binding was not yet among the external bindings
     */
    public boolean addBinding(Binding<?> pBinding) {
        // Duplicates, by equals, are kept out, so a binding added twice needs only one removal.
        if (mBindings.contains(pBinding)) {
            return false;
        }
        return mBindings.add(pBinding);
    }

    public void removeBinding(Binding<?> pBinding) {
        mBindings.remove(pBinding);
    }

    public boolean isAnyExternalBindingModified() {
        for (Binding<?> binding : mBindings) {
            if (binding.getState().isModification()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyExternalBindingInvalid() {
        for (Binding<?> binding : mBindings) {
            // An unbound binding never counts as invalid.
            if (binding.getState() != BindingState.UNBOUND && !binding.getState().isValid()) {
                return true;
            }
        }
        return false;
    }

    public List<Binding<?>> getExternalBindings() {
        // A copy: changes to it do not change the external bindings.
        return new ArrayList<Binding<?>>(mBindings);
    }
}
