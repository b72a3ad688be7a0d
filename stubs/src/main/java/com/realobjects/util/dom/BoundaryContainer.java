// Stand-in for RealObjects edit-on's BoundaryContainer: a DOM range between two boundary points.
package com.realobjects.util.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

public class BoundaryContainer {

    private final BoundaryPoint mStart;
    private final BoundaryPoint mEnd;

    public BoundaryContainer(BoundaryPoint pStart, BoundaryPoint pEnd) {
        mStart = pStart;
        mEnd = pEnd;
    }

    /**
     * The range holding all children of pNode.
     */
    public static BoundaryContainer fromNodeContents(Node pNode) {
        return new BoundaryContainer(new BoundaryPoint(pNode, 0),
                                     new BoundaryPoint(pNode, pNode.getChildNodes().getLength()));
    }

    public BoundaryPoint getStartBoundaryPoint() {
        return mStart;
    }

    public BoundaryPoint getEndBoundaryPoint() {
        return mEnd;
    }

    public Node getStartContainer() {
        return mStart.getContainer();
    }

    public int getStartOffset() {
        return mStart.getOffset();
    }

    public int getEndOffset() {
        return mEnd.getOffset();
    }

    /**
     * True if the range holds exactly one child of an element.
     */
    public boolean isSingleNodeFragment() {
        return getSingleNodeFragmentNode() != null;
    }

    public Node getSingleNodeFragmentNode() {
        if (mStart.getContainer() == mEnd.getContainer() && mStart.getContainer() instanceof Element
            && mEnd.getOffset() == mStart.getOffset() + 1) {
            return mStart.getFirstNodeAfter();
        }
        return null;
    }

    /**
     * True if the range lies within one text node.
     */
    public boolean isTextFragment() {
        return mStart.getContainer() == mEnd.getContainer() && mStart.getContainer() instanceof Text;
    }

    public String getTextFragmentContent() {
        return isTextFragment() ? ((Text) mStart.getContainer()).getData().substring(mStart.getOffset(), mEnd.getOffset())
                                : null;
    }

    /**
     * A live DOM range over the same nodes; the caller detaches it.
     */
    public Range createRange() {
        Node container = mStart.getContainer();
        DocumentRange document = (DocumentRange) (container.getOwnerDocument() != null ? container.getOwnerDocument()
                                                                                        : container);
        Range range = document.createRange();
        range.setStart(container, mStart.getOffset());
        range.setEnd(mEnd.getContainer(), mEnd.getOffset());
        return range;
    }
}
