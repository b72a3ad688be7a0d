package com.drasatia.studio.core.edit;

import com.drasatia.swing.application.DefaultUndoManager;

import java.util.concurrent.Callable;

import javax.swing.undo.CompoundEdit;

import org.apache.commons.lang.Validate;

/**
 * Utility to add {@link javax.swing.undo.UndoableEdit}s in bulk.
 */
public final class CompoundEditBuilder {

    /**
     * The {@code DefaultUndoManager} to which the {@code UndoableEdit}s are added.
     */
    private final DefaultUndoManager mUndoManager;

    public CompoundEditBuilder(DefaultUndoManager undoManager) {
        Validate.notNull(undoManager, "UndoManager may not be null");

        mUndoManager = undoManager;
    }

    /**
     * Any exception thrown inside the runnable, unchecked ones included, is rethrown wrapped in a
     * RuntimeException.
     */
    public void build(final Runnable runnable) {
        try {
            build(new Callable<Void>() {

                @Override
                public Void call() {
                    runnable.run();

                    return null;
                }

            });

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public <V> V build(Callable<V> callable) throws Exception {
        // Start collecting edits
        CompoundEdit compoundEdit = null;

        // No compound edit is opened while the manager is undoing, redoing or ignoring edits, so
        // the callable then runs without grouping its edits.
        if (!mUndoManager.isUndoingOrRedoing() && !mUndoManager.isIgnoreEdits()) {
            // Add a new edit
            compoundEdit = new CompoundEdit();
            boolean added = mUndoManager.addEdit(compoundEdit);

            if (!added) {
                // The compound edit was rejected by the undo manager
                compoundEdit = null;
            }
        }

        try {
            return callable.call();

        } finally {
            if (compoundEdit != null) {
                // This runs in finally so the group is closed even when the callable throws; an
                // ended CompoundEdit accepts no further edits.
                compoundEdit.end();

                // Remove and add the edit again. This might replace the last edit.
                mUndoManager.addEdit(mUndoManager.getAndRemoveLastEdit());
            }
        }
    }

}
