// Stand-in for RealObjects edit-on's XMLContainer: holds the document an editor component shows.
package com.realobjects.xml.sourceloader;

import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;

public class XMLContainer {

    /** The only document type the stand-in knows: XHTML. */
    public static final int XHTML = 1;

    private PSVIDocumentImplExt mDocument;

    public void setDocumentType(int pType) {
        if (pType != XHTML) {
            throw new IllegalArgumentException("Only XHTML documents are supported: " + pType);
        }
    }

    public void setDocument(PSVIDocumentImplExt pDocument) {
        mDocument = pDocument;
    }

    public PSVIDocumentImplExt getDocument() {
        return mDocument;
    }
}
