package com.drasatia.swing.application;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Replaces the whole content of a list model, undoably: the new values are set when the edit is
 * created; undo and redo swap the old and new values and their selections. Selections are kept as
 * model indices and shown through the row sorter, when there is one.
 */
public class ListModificationEdit<T> extends AbstractUndoableEdit {

    private final List<T> mModel;

    private final ListSelectionModel mSelectionModel;

    private final RowSorter<?> mRowSorter;

    private final List<T> mOldValues;

    private final int[] mOldSelection;

    private final int mOldAnchorIndex;

    private final int mOldLeadIndex;

    private final List<T> mNewValues;

    private final int[] mNewSelection;

    /**
     * @param pNewSelection the model indices to select after the change, or null for none.
     */
    public ListModificationEdit(List<T> pModel, List<T> pNewValues, ListSelectionModel pSelectionModel,
            RowSorter<?> pRowSorter, int[] pNewSelection) {
        mModel = pModel;
        mSelectionModel = pSelectionModel;
        mRowSorter = pRowSorter;
        // Copied before set() clears the model, which would otherwise empty this list too.
        mOldValues = new ArrayList<T>(pModel);
        // Read before the change and kept as model indices, since the view order can differ after
        // it.
        mOldSelection = getSelection();
        mOldAnchorIndex = toModel(pSelectionModel.getAnchorSelectionIndex());
        mOldLeadIndex = toModel(pSelectionModel.getLeadSelectionIndex());
        mNewValues = new ArrayList<T>(pNewValues);
        // Cloned, so later changes to the caller's array leave the edit alone; null means no
        // selection.
        mNewSelection = pNewSelection == null ? new int[0] : pNewSelection.clone();
        // Anchor and lead go to the last given index, or -1 when nothing is selected.
        final int last = mNewSelection.length == 0 ? -1 : mNewSelection[mNewSelection.length - 1];
        set(mNewValues, mNewSelection, last, last, false);
    }

    @Override
    public void undo() {
        // super.undo throws CannotUndoException before the model is touched when the edit cannot
        // be undone.
        super.undo();
        set(mOldValues, mOldSelection, mOldAnchorIndex, mOldLeadIndex, false);
    }

    @Override
    public void redo() {
        super.redo();
        final int last = mNewSelection.length == 0 ? -1 : mNewSelection[mNewSelection.length - 1];
        set(mNewValues, mNewSelection, last, last, false);
    }

    /**
     * Sets the values of the model and selects the given model indices.
     *
     * @param pAdjusting whether the selection model is left adjusting.
     */
    protected void set(List<T> pValues, int[] pSelection, int pAnchorIndex, int pLeadIndex, boolean pAdjusting) {
        // Held adjusting during the change, so listeners can wait for the final state; passing
        // false ends the adjusting.
        mSelectionModel.setValueIsAdjusting(true);
        try {
            // The model is cleared and then refilled, so listeners of the list see both steps.
            mModel.clear();
            mModel.addAll(pValues);
            mSelectionModel.clearSelection();
            for (int index : pSelection) {
                final int viewIndex = toView(index);
                // Indices beyond the new values or filtered out of the view give -1 and are
                // skipped.
                if (viewIndex >= 0) {
                    mSelectionModel.addSelectionInterval(viewIndex, viewIndex);
                }
            }
            if (toView(pAnchorIndex) >= 0) {
                mSelectionModel.setAnchorSelectionIndex(toView(pAnchorIndex));
            }
            // The lead can only be moved without changing the selection on a
            // DefaultListSelectionModel; other models keep the lead that addSelectionInterval
            // left.
            if (toView(pLeadIndex) >= 0 && mSelectionModel instanceof DefaultListSelectionModel) {
                ((DefaultListSelectionModel) mSelectionModel).moveLeadSelectionIndex(toView(pLeadIndex));
            }
        } finally {
            mSelectionModel.setValueIsAdjusting(pAdjusting);
        }
    }

    private int[] getSelection() {
        final List<Integer> selection = new ArrayList<Integer>();
        // An empty selection has minimum -1, so the loop does not run.
        for (int i = mSelectionModel.getMinSelectionIndex(); i >= 0 && i <= mSelectionModel.getMaxSelectionIndex(); i++) {
            if (mSelectionModel.isSelectedIndex(i)) {
                selection.add(toModel(i));
            }
        }
        final int[] result = new int[selection.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = selection.get(i);
        }
        return result;
    }

    private int toModel(int pViewIndex) {
        // Indices outside the view, such as -1, pass through unchanged.
        return mRowSorter == null || pViewIndex < 0 || pViewIndex >= mRowSorter.getViewRowCount() ? pViewIndex
                : mRowSorter.convertRowIndexToModel(pViewIndex);
    }

    private int toView(int pModelIndex) {
        // Checked against the model first, so the sorter is never asked about an index beyond the
        // current values.
        if (pModelIndex < 0 || pModelIndex >= mModel.size()) {
            return -1;
        }
        // The sorter returns -1 for a row that is filtered out.
        return mRowSorter == null ? pModelIndex : mRowSorter.convertRowIndexToView(pModelIndex);
    }
}
