// Stand-in for RealObjects edit-on's Replacement: replaces a range of the document with a node. Its undo
// types say whether the open undo step is closed before (start) and after (end) the replacement, so that
// several replacements can form one step.
package com.realobjects.edf.editop;

import com.realobjects.edf.XMLEditorKit;
import com.realobjects.util.dom.BoundaryContainer;
import com.realobjects.xml.core.view.ViewRoot;

import org.w3c.dom.Node;

public class Replacement {

    /** Undo type: leave the undo step open. */
    public static final int UNDO_NONE = 0;

    private final XMLEditorKit mKit;
    private BoundaryContainer mRange;
    private Node mNode;
    private int mStartUndoType;
    private int mEndUndoType;

    public Replacement(XMLEditorKit pKit) {
        mKit = pKit;
    }

    public void setRange(BoundaryContainer pRange) {
        mRange = pRange;
    }

    public void setNodeByString(String pText) {
        mNode = mKit.createTextNode(pText);
    }

    public void setStartUndoType(int pType) {
        mStartUndoType = pType;
    }

    public void setEndUndoType(int pType) {
        mEndUndoType = pType;
    }

    public void perform() {
        ViewRoot view = mKit.getComponent().getViewRoot();
        int start = view.getIndex(mRange.getStartContainer(), mRange.getStartOffset());
        int end = view.getIndex(mRange.getEndBoundaryPoint().getContainer(), mRange.getEndOffset());
        if (mStartUndoType != UNDO_NONE) {
            performStartUndoPoint();
        }
        mKit.change(() -> mKit.replace(start, end, mNode.cloneNode(true)));
        if (mEndUndoType != UNDO_NONE) {
            performEndUndoPoint();
        }
    }

    /**
     * Closes the open undo step before replacements.
     */
    public void performStartUndoPoint() {
        mKit.getComponent().getUndoableEditManager().endUndoableEdit();
    }

    /**
     * Closes the undo step of the replacements.
     */
    public void performEndUndoPoint() {
        mKit.getComponent().getUndoableEditManager().endUndoableEdit();
    }
}
