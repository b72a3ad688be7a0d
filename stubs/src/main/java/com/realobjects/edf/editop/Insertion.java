// Stand-in for RealObjects edit-on's Insertion: inserts a node at the caret as one undo step.
package com.realobjects.edf.editop;

import com.realobjects.edf.XMLEditorKit;
import com.realobjects.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

public class Insertion {

    /** Caret update: the caret goes after the inserted node (else it stays before it). */
    public static final int CARET_AFTER = 2;

    private final XMLEditorKit mKit;
    private Node mNode;
    private String mPresentationName;
    private int mCaretUpdate = CARET_AFTER;

    public Insertion(XMLEditorKit pKit) {
        mKit = pKit;
    }

    public void setNode(Node pNode) {
        mNode = pNode;
    }

    public void setPresentationName(String pName) {
        mPresentationName = pName;
    }

    public void setCaretUpdate(int pCaretUpdate) {
        mCaretUpdate = pCaretUpdate;
    }

    public void perform() {
        mKit.edit(mPresentationName, () -> {
            BoundaryPoint after = mKit.insert(mNode, mKit.deleteSelection());
            return mCaretUpdate == CARET_AFTER ? after : null;
        });
    }
}
