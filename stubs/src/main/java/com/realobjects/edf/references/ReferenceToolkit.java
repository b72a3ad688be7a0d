// Stand-in for RealObjects edit-on's ReferenceToolkit: the bases of the insert and remove hyperlink
// actions.
package com.realobjects.edf.references;

import com.realobjects.edf.action.DefaultXMLAction;
import com.realobjects.edf.editop.ElementList;
import com.realobjects.edf.xhtml.XHTMLEditorKit;

import java.util.List;

import org.w3c.dom.Element;

public final class ReferenceToolkit {

    private ReferenceToolkit() {
    }

    /**
     * The base of an action that inserts a hyperlink (its subclass says how).
     */
    public abstract static class InsertHyperlinkAction extends DefaultXMLAction {

        public InsertHyperlinkAction(String pId, boolean pAccessible, XHTMLEditorKit pKit, String pName) {
            super(pId, pAccessible, pKit, pName, EDITS);
        }
    }

    /**
     * The base of an action that removes the hyperlinks at the caret or in the selection.
     */
    public abstract static class RemoveHyperlinkAction extends DefaultXMLAction {

        public RemoveHyperlinkAction(String pId, boolean pAccessible, XHTMLEditorKit pKit, String pName) {
            super(pId, pAccessible, pKit, pName, EDITS);
        }

        /**
         * The hyperlinks at the caret or in the selection, or null if there are none.
         */
        protected ElementList getHyperlinks() {
            List<Element> hyperlinks = getEditorKit().getSelectedElements("a");
            return hyperlinks.isEmpty() ? null : new ElementList(hyperlinks);
        }
    }
}
