// Stand-in for RealObjects edit-on's XHTMLToolkit: finds the body of an XHTML document.
package com.realobjects.xml.sourceloader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XHTMLToolkit {

    private XHTMLToolkit() {
    }

    /**
     * The body element of pDocument, or null (also for a null document).
     */
    public static Element getBody(Document pDocument) {
        Element root = pDocument == null ? null : pDocument.getDocumentElement();
        if (root != null && "body".equalsIgnoreCase(root.getNodeName())) {
            return root;
        }
        for (Node n = root == null ? null : root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "body".equalsIgnoreCase(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
