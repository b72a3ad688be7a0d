// Stand-in for RealObjects edit-on's FormatToolkit: the clear formatting action.
package com.realobjects.edf.format;

import com.realobjects.edf.action.DefaultXMLAction;
import com.realobjects.edf.xhtml.XHTMLEditorKit;

import java.awt.event.ActionEvent;

public final class FormatToolkit {

    private FormatToolkit() {
    }

    /**
     * Removes the inline formatting (bold, italic, spans, ...) from the selection, or from the word at
     * the caret.
     */
    public static class ClearFormattingAction extends DefaultXMLAction {

        public ClearFormattingAction(String pId, boolean pAccessible, XHTMLEditorKit pKit, String pName) {
            super(pId, pAccessible, pKit, pName, EDITS);
        }

        @Override
        protected void actionPerformedImpl(ActionEvent pEvent) {
            ((XHTMLEditorKit) getEditorKit()).clearFormatting(getName());
        }
    }
}
