// Stand-in for RealObjects edit-on's XMLProcessor: parses loaded markup into an editable document.
package com.realobjects.xml.sourceloader;

import com.realobjects.util.text.XMLSource;
import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;

import java.io.IOException;
import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLProcessor {

    private int mCleanup;

    /**
     * 0 keeps the text nodes as parsed; any other value merges adjacent text nodes.
     */
    public void setCleanup(int pCleanup) {
        mCleanup = pCleanup;
    }

    public XMLContainer process(XMLSource pSource) throws IOException, SAXException {
        DOMParser parser = new DOMParser();
        parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                           PSVIDocumentImplExt.class.getName());
        parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        parser.setFeature("http://xml.org/sax/features/namespaces", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.setErrorHandler(new DefaultHandler());
        parser.parse(new InputSource(new StringReader(pSource.getText())));
        PSVIDocumentImplExt document = (PSVIDocumentImplExt) parser.getDocument();
        if (mCleanup != 0) {
            document.normalize();
        }
        XMLContainer container = new XMLContainer();
        container.setDocumentType(XMLContainer.XHTML);
        container.setDocument(document);
        return container;
    }
}
