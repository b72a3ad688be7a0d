/*
 * Undoable edit for a list binding that holds full snapshots of the list before and after a
 * change; undo and redo each empty the binding's list model and refill it from one snapshot, in
 * snapshot order.
 */
package com.drasatia.studio.core.edit;

import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.apache.commons.lang.Validate;

/**
 * An undoable edit that replaces the contents of a list property.
 */
public final class ListPropertyEdit extends AbstractUndoableEdit {

    private final ListPropertyBinding mBinding;
    private final List<AbstractPropertyBinding> mOldValues;
    private final List<AbstractPropertyBinding> mNewValues;

    public ListPropertyEdit(ListPropertyBinding binding, List<AbstractPropertyBinding> oldValues,
            List<AbstractPropertyBinding> newValues) {
        Validate.notNull(binding, "Binding may not be null");
        Validate.notNull(oldValues, "Old values may not be null");
        Validate.notNull(newValues, "New values may not be null");

        mBinding = binding;
        // The lists are kept by reference, not copied, so callers must not change them after
        // handing them over, or undo and redo would restore the changed contents.
        mOldValues = oldValues;
        mNewValues = newValues;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void undo() throws CannotUndoException {
        super.undo();
        // Clearing first leaves the model holding exactly the old snapshot, whatever it held
        // before.
        mBinding.getListModel().clear();
        mBinding.getListModel().addAll(mOldValues);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void redo() throws CannotRedoException {
        super.redo();
        mBinding.getListModel().clear();
        mBinding.getListModel().addAll(mNewValues);
    }
}
