/*
 * Undoes or redoes a change by setting one of two stored values on a binding. super.undo and
 * super.redo run first, so an edit in the wrong state throws before the binding is touched.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.studio.binding.AbstractPropertyBinding;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class PropertyBindingValueEdit extends AbstractUndoableEdit {

    private final AbstractPropertyBinding mBinding;
    private final Object mUndoValue;
    private final Object mRedoValue;

    public PropertyBindingValueEdit(AbstractPropertyBinding pBinding,
    								Object pUndoValue,
    								Object pRedoValue) {      
        mBinding = pBinding;
        mUndoValue = pUndoValue;
        mRedoValue = pRedoValue;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        mBinding.setValue(mUndoValue);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        mBinding.setValue(mRedoValue);
    }

}
