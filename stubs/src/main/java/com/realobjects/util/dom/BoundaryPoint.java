// Stand-in for RealObjects edit-on's BoundaryPoint: a DOM position, a container node and an offset
// (characters in a text node, children in an element).
package com.realobjects.util.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class BoundaryPoint implements Comparable<BoundaryPoint> {

    private final Node mContainer;
    private final int mOffset;

    public BoundaryPoint(Node pContainer, int pOffset) {
        mContainer = pContainer;
        mOffset = pOffset;
    }

    public Node getContainer() {
        return mContainer;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * The child before the point, or the container itself at its start.
     */
    public Node getFirstNodeBefore() {
        if (mContainer instanceof CharacterData || mOffset == 0) {
            return mContainer;
        }
        return mContainer.getChildNodes().item(mOffset - 1);
    }

    /**
     * The child after the point (the container itself for a text node), or null at the end.
     */
    public Node getFirstNodeAfter() {
        if (mContainer instanceof CharacterData) {
            return mContainer;
        }
        return mContainer.getChildNodes().item(mOffset);
    }

    /**
     * Compares the document order of two points of the same document.
     */
    public int compareTo(BoundaryPoint pOther) {
        List<Integer> a = path(this);
        List<Integer> b = path(pOther);
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = Integer.compare(a.get(i), b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    // child indexes from the root down to the container, then the offset
    private static List<Integer> path(BoundaryPoint pPoint) {
        List<Integer> path = new ArrayList<Integer>();
        path.add(pPoint.mOffset);
        for (Node n = pPoint.mContainer; n.getParentNode() != null; n = n.getParentNode()) {
            int index = 0;
            for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                index++;
            }
            path.add(0, index);
        }
        return path;
    }
}
