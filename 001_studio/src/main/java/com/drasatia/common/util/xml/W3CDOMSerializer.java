/*
 * Serializes a DOM node by recursive descent through write and writeChildren, straight to the
 * given writer. Element and attribute names are the DOM node names as they are, and text and
 * attribute values are escaped. CDATA, comments and processing instructions are written as they
 * are, and document, fragment and entity reference nodes contribute only their children.
 */
package com.drasatia.common.util.xml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes W3C DOM nodes as XML text, with the names and attributes the DOM holds: it adds no
 * namespace declarations and no XML declaration.
 */
public class W3CDOMSerializer {

    /**
     * Text escapes only &, < and >, because quotes need no escaping outside attribute values.
     */
    private static final String[] TEXT = { "&", "<", ">" };

    private static final String[] TEXT_ESCAPED = { "&amp;", "&lt;", "&gt;" };

    /**
     * Attribute values are always written in double quotes, so the double quote is added here
     * while a single quote stays as it is.
     */
    private static final String[] ATTRIBUTE = { "&", "<", ">", "\"" };

    private static final String[] ATTRIBUTE_ESCAPED = { "&amp;", "&lt;", "&gt;", "&quot;" };

    private final Writer mWriter;

    public W3CDOMSerializer(Writer pWriter) {
        mWriter = pWriter;
    }

    /**
     * @throws UncheckedIOException if the writer fails.
     */
    public void serialize(Node pNode) {
        try {
            // Flushing once after the whole tree leaves the full output in the writer when this
            // returns; the writer is not closed.
            write(pNode);
            mWriter.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(Node pNode) throws IOException {
        switch (pNode.getNodeType()) {
        case Node.ELEMENT_NODE:
            mWriter.write("<" + pNode.getNodeName());
            NamedNodeMap attributes = pNode.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                // replaceEach works in one pass, so the &amp; produced for & is not escaped again:
                // a<b&c becomes a&lt;b&amp;c.
                mWriter.write(" " + attribute.getNodeName() + "=\""
                        + StringUtils.replaceEach(attribute.getNodeValue(), ATTRIBUTE, ATTRIBUTE_ESCAPED) + "\"");
            }
            // An element with no children is self-closed, e.g. <br/>; otherwise it gets a matching
            // end tag.
            if (pNode.hasChildNodes()) {
                mWriter.write(">");
                writeChildren(pNode);
                mWriter.write("</" + pNode.getNodeName() + ">");
            } else {
                mWriter.write("/>");
            }
            break;
        case Node.TEXT_NODE:
            mWriter.write(StringUtils.replaceEach(pNode.getNodeValue(), TEXT, TEXT_ESCAPED));
            break;
        case Node.CDATA_SECTION_NODE:
            mWriter.write("<![CDATA[" + pNode.getNodeValue() + "]]>");
            break;
        case Node.COMMENT_NODE:
            mWriter.write("<!--" + pNode.getNodeValue() + "-->");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            mWriter.write("<?" + pNode.getNodeName() + " " + pNode.getNodeValue() + "?>");
            break;
        case Node.DOCUMENT_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
        // An entity reference is written as its expanded children rather than as &name;.
        case Node.ENTITY_REFERENCE_NODE:
            writeChildren(pNode);
            break;
        default:
            // document types, entities and notations are left out
        }
    }

    private void writeChildren(Node pNode) throws IOException {
        for (Node child = pNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            write(child);
        }
    }
}
