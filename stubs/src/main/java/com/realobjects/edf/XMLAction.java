// Stand-in for RealObjects edit-on's XMLAction: an action of an editor kit, found in the editor
// component's action map under its id.
package com.realobjects.edf;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public abstract class XMLAction extends AbstractAction {

    private final String mId;
    private final XMLEditorKit mEditorKit;

    public XMLAction(String pId, boolean pAccessible, XMLEditorKit pKit, String pName) {
        super(pName);
        mId = pId;
        mEditorKit = pKit;
    }

    public String getId() {
        return mId;
    }

    public XMLEditorKit getEditorKit() {
        return mEditorKit;
    }

    public String getName() {
        return (String) getValue(NAME);
    }

    public void setAccelerator(KeyStroke pKeyStroke) {
        putValue(ACCELERATOR_KEY, pKeyStroke);
    }

    /**
     * True if what the action applies is in force at the caret (bold text, a list, ...).
     */
    public boolean getSelectedState() {
        return false;
    }

    /**
     * Brings the action's state up to date with the component (after a caret move or a change of
     * editability).
     */
    public void update(JXMLComponent pComponent) {
        putValue(SELECTED_KEY, getSelectedState());
    }
}
