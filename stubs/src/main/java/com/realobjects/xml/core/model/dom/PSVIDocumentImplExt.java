// Stand-in for RealObjects edit-on's document class: a Xerces DOM (with mutation events) that records
// its changes for undo.
package com.realobjects.xml.core.model.dom;

import com.realobjects.xml.core.model.dom.undo.UndoableEditManager;

import org.apache.xerces.dom.PSVIDocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PSVIDocumentImplExt extends PSVIDocumentImpl {

    private transient UndoableEditManager mUndoableEditManager;

    public synchronized UndoableEditManager getUndoableEditManager() {
        if (mUndoableEditManager == null) {
            mUndoableEditManager = new UndoableEditManager(this);
        }
        return mUndoableEditManager;
    }

    /**
     * Finds the element by its plain "id" attribute.
     */
    @Override
    public Element getElementById(String pId) {
        // Unlike Xerces, which looks up registered ID attributes, this returns the first element
        // whose "id" matches.
        NodeList elements = getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (pId.equals(element.getAttribute("id"))) {
                return element;
            }
        }
        return null;
    }
}
