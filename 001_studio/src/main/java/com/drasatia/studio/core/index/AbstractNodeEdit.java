package com.drasatia.studio.core.index;

import java.util.Objects;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * <p>
 * Abstract undo/redo command.
 * </p>
 * <p>
 * Part of command pattern.
 * </p>
 * 
 * @see AreaEditor
 * 
 * 
 * @param <T>
 *            the node value type
 */
abstract class AbstractNodeEdit<T> extends AbstractUndoableEdit {
	protected final T mOld;
	protected final T mNew;
	protected final T mOriginal;
	protected final IndexPageTreeModel mModel;

	/**
	 * <p>
	 * Create a new abstract node edit command.
	 * </p>
	 * 
	 * @param pOld
	 * @param pNew
	 * @param pOriginal
	 * @param pModel
	 */
	protected AbstractNodeEdit(final T pOld, final T pNew, final T pOriginal,
			final IndexPageTreeModel pModel) {
		// All four arguments are checked here, so a bad edit fails when it is created rather than
		// on undo or redo.
		this.mOld = Objects.requireNonNull(pOld, "Old value is null");
		this.mNew = Objects.requireNonNull(pNew, "New value is null");
		this.mOriginal = Objects.requireNonNull(pOriginal,
				"Original value is null");
		this.mModel = Objects.requireNonNull(pModel, "Model is null");
	}

	/**
	 * <p>
	 * Undo
	 * </p>
	 * 
	 * {@inheritDoc AbstractUndoableEdit#undo()}
	 */
	@Override
	public void undo() throws CannotUndoException {
		// Called first so an edit that cannot be undone throws before any value is synced.
		super.undo();
		sync(mOld);
	}

	/**
	 * 
	 * {@inheritDoc AbstractUndoableEdit#redo()}
	 * 
	 */
	@Override
	public void redo() throws CannotRedoException {
		// Same order as undo: the base state check runs before syncing.
		super.redo();
		sync(mNew);
	}

	/**
	 * <p>
	 * Sync new data with original value, and if applicable, model.
	 * </p>
	 * 
	 * @param pValue
	 *            the new data to sync
	 */
	protected abstract void sync(T pValue);
}
