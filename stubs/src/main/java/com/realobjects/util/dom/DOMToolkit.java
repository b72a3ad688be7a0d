// Stand-in for RealObjects edit-on's DOMToolkit: DOM look-ups.
package com.realobjects.util.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DOMToolkit {

    private DOMToolkit() {
    }

    /**
     * The nearest ancestor named pName (ignoring case), starting at pNode itself if pIncludeSelf.
     */
    public static Node getAncestorByName(Node pNode, String pName, boolean pIncludeSelf) {
        for (Node n = pIncludeSelf ? pNode : pNode.getParentNode(); n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && pName.equalsIgnoreCase(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    /**
     * The default namespace in force at pElement, or null.
     */
    public static String lookupNamespaceURI(Element pElement) {
        return pElement == null ? null : pElement.lookupNamespaceURI(null);
    }
}
