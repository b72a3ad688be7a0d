// Stand-in for RealObjects edit-on's UndoableEditGroup: the DOM changes of one user action, undone and
// redone together.
package com.realobjects.xml.core.model.dom.undo;

import javax.swing.UIManager;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class UndoableEditGroup extends CompoundEdit {

    private final UndoableEditManager mManager;
    private String mPresentationName;
    // handed to the listeners or taken into another group
    boolean mTaken;

    UndoableEditGroup(UndoableEditManager pManager) {
        mManager = pManager;
    }

    public void setPresentationName(String pName) {
        mPresentationName = pName;
    }

    @Override
    public String getPresentationName() {
        return mPresentationName != null ? mPresentationName : super.getPresentationName();
    }

    @Override
    public String getUndoPresentationName() {
        return mPresentationName != null ? UIManager.getString("AbstractUndoableEdit.undoText") + " " + mPresentationName
                                         : super.getUndoPresentationName();
    }

    @Override
    public String getRedoPresentationName() {
        return mPresentationName != null ? UIManager.getString("AbstractUndoableEdit.redoText") + " " + mPresentationName
                                         : super.getRedoPresentationName();
    }

    /**
     * While open, takes any edit; once closed, takes only a closed group that nobody has taken yet
     * (the later part of a change, such as the content that replaces an import's placeholders).
     */
    @Override
    public boolean addEdit(UndoableEdit pEdit) {
        if (isInProgress()) {
            return super.addEdit(pEdit);
        }
        // CompoundEdit refuses every edit once ended; this group still takes a closed, untaken
        // group.
        if (pEdit instanceof UndoableEditGroup && !((UndoableEditGroup) pEdit).isInProgress()
            && !((UndoableEditGroup) pEdit).mTaken) {
            ((UndoableEditGroup) pEdit).mTaken = true;
            edits.add(pEdit);
            return true;
        }
        return false;
    }

    @Override
    public boolean canUndo() {
        return isInProgress() || super.canUndo();
    }

    @Override
    public void undo() {
        // CompoundEdit cannot undo while in progress; this ends the group first.
        if (isInProgress()) {
            end();
        }
        mManager.mSuspended++;
        try {
            super.undo();
        } finally {
            mManager.mSuspended--;
        }
    }

    @Override
    public void redo() {
        mManager.mSuspended++;
        try {
            super.redo();
        } finally {
            mManager.mSuspended--;
        }
    }
}
