// Stand-in for RealObjects edit-on's InsertionAction: a kit action that inserts nodes or text at the
// caret, replacing the selection.
package com.realobjects.edf.action;

import com.realobjects.edf.XMLEditorKit;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class InsertionAction extends DefaultXMLAction {

    public InsertionAction(String pId, boolean pAccessible, XMLEditorKit pKit, String pName) {
        super(pId, pAccessible, pKit, pName, EDITS);
    }

    public Document getDocument() {
        return getEditorKit().getDocument();
    }

    public void insertNode(Node pNode) {
        insertNode(pNode, getName());
    }

    public void insertNode(Node pNode, String pPresentationName) {
        getEditorKit().insertNode(pNode, pPresentationName);
    }

    public void insertString(String pText) {
        insertNode(getEditorKit().createTextNode(pText));
    }
}
