package com.drasatia.studio.core.section;

import com.drasatia.domain.Content;

/**
 * Decorator class for Content.  Also wrap the content with the operation being perofrmed on it.
 *
 */
public class ContentWithOperation {
    /**
     * Pairs a content with its node type and the operation on it. Values are kept exactly as
     * passed, with no null checks.
     */
    private final Content mContent;
    private final NodeOperation mOperation;
    private SectionNode.Type mType;

    public ContentWithOperation(Content pContent, SectionNode.Type pType, NodeOperation pOperation) {
        mContent = pContent;
        mOperation = pOperation;
        mType = pType;
    }

    public Content getContent() {
        return mContent;
    }

    public NodeOperation getOperation() {
        return mOperation;
    }

    public SectionNode.Type getType() {
        return mType;
    }
}
