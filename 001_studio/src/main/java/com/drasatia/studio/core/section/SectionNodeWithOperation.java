/*
 * Pairs a section tree node with the operation performed on it; both are set only in the
 * constructor and read through getters.
 */
package com.drasatia.studio.core.section;

public class SectionNodeWithOperation {
    private SectionNode mSectionNode;
    private NodeOperation mNodeOperation;

    public SectionNodeWithOperation(SectionNode pSectionNode, NodeOperation pNodeOperation) {
        mSectionNode = pSectionNode;
        mNodeOperation = pNodeOperation;
    }

    public NodeOperation getOperation() {
        return mNodeOperation;
    }

    public SectionNode getSectionNode() {
        return mSectionNode;
    }
}
