// Stand-in for RealObjects edit-on's DefaultXMLAction: a kit action that runs its hook only while
// enabled, enabled only in an editable component when it changes the document.
package com.realobjects.edf.action;

import com.realobjects.edf.JXMLComponent;
import com.realobjects.edf.XMLAction;
import com.realobjects.edf.XMLEditorKit;

import java.awt.event.ActionEvent;

public class DefaultXMLAction extends XMLAction {

    /** Flag: the action changes the document. */
    public static final int EDITS = 4;

    private final int mFlags;
    // what isEnabledAt last said: the state is set only when that changes, so that an owner's own
    // setEnabled holds until the component's state does change
    private Boolean mEnabledAt;

    public DefaultXMLAction(String pId, boolean pAccessible, XMLEditorKit pKit, String pName, int pFlags) {
        super(pId, pAccessible, pKit, pName);
        mFlags = pFlags;
    }

    public void actionPerformed(ActionEvent pEvent) {
        if (isEnabled() && getComponent() != null && getComponent().isInitialized()) {
            actionPerformedImpl(pEvent);
        }
    }

    /**
     * What the action does.
     */
    protected void actionPerformedImpl(ActionEvent pEvent) {
    }

    public JXMLComponent getComponent() {
        return getEditorKit().getComponent();
    }

    /**
     * True if the action can run in the component in its present state.
     */
    protected boolean isEnabledAt(JXMLComponent pComponent) {
        return (mFlags & EDITS) == 0 || pComponent.isEditable();
    }

    @Override
    public void update(JXMLComponent pComponent) {
        super.update(pComponent);
        boolean enabledAt = isEnabledAt(pComponent);
        if (mEnabledAt == null || mEnabledAt != enabledAt) {
            mEnabledAt = enabledAt;
            setEnabled(enabledAt);
        }
    }
}
