// Part of the RealObjects edit-on stand-in: imports plain text, a paragraph per line.
package com.realobjects.edf.transfer;

import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.datatransfer.DataFlavor;

import org.w3c.dom.Element;

class TextImportFlavor extends ImportFlavor {

    TextImportFlavor() {
        super(TextImportFlavor.class.getName(), DataFlavor.stringFlavor.getMimeType(), "Text", "Plain text");
    }

    @Override
    protected boolean createDocument(ImportParam pParam, ImportResult pResult) {
        String[] lines = String.valueOf(pResult.getTransferData()).replaceAll("\r?\n$", "").split("\r?\n");
        PSVIDocumentImplExt document = new PSVIDocumentImplExt();
        Element body = (Element) document.appendChild(document.createElement("html"))
                                         .appendChild(document.createElement("body"));
        for (String line : lines) {
            Element parent = lines.length == 1 ? body : (Element) body.appendChild(document.createElement("p"));
            parent.appendChild(document.createTextNode(line));
        }
        pResult.setDocument(document);
        return false;
    }
}
