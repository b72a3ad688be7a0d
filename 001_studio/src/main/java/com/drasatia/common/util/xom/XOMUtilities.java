package com.drasatia.common.util.xom;

import java.io.IOException;
import java.io.StringReader;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ParsingException;

/**
 * XOM helpers.
 */
public final class XOMUtilities {

    private XOMUtilities() {
    }

    /**
     * Parses the whole string with a fresh XOM Builder; malformed XML throws ParsingException.
     */
    public static Document build(String pXML) throws ParsingException, IOException {
        return new Builder().build(new StringReader(pXML));
    }

    /**
     * @return the text of the element's first child element of that name, or null if it has none.
     */
    public static String getFirstChildElementValue(Element pElement, String pLocalName, String pNamespaceURI) {
        Element child = pElement.getFirstChildElement(pLocalName, pNamespaceURI);
        return child == null ? null : child.getValue();
    }

    /**
     * Lets a for-each loop walk the elements; the collection itself is returned, not copied.
     */
    public static Iterable<Element> iterable(Elements pElements) {
        return pElements;
    }

    /**
     * Same as the Elements variant: the Nodes are returned themselves for use in a for-each loop.
     */
    public static Iterable<Node> iterable(Nodes pNodes) {
        return pNodes;
    }
}
