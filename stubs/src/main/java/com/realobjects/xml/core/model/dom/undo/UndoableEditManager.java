// Stand-in for RealObjects edit-on's UndoableEditManager: records the DOM mutations of a document as
// undoable edits, grouped per user action, and hands each group to its listeners.
package com.realobjects.xml.core.model.dom.undo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

public class UndoableEditManager {

    private static final String INSERTED = "DOMNodeInserted";
    private static final String REMOVED = "DOMNodeRemoved";
    private static final String DATA = "DOMCharacterDataModified";
    private static final String ATTRIBUTE = "DOMAttrModified";

    private final UndoableEditSupport mSupport = new UndoableEditSupport(this);
    private boolean mEnabled = true;
    // above 0 while a group undoes or redoes its changes
    int mSuspended;
    private UndoableEditGroup mAutoGroup;
    private UndoableEditGroup mManualGroup;
    private Object mManualId;

    public UndoableEditManager(Document pDocument) {
        EventListener listener = pEvent -> record((MutationEvent) pEvent);
        for (String type : new String[] {INSERTED, REMOVED, DATA, ATTRIBUTE}) {
            ((EventTarget) pDocument).addEventListener(type, listener, false);
        }
    }

    /**
     * Turns the recording of changes on or off.
     */
    public void setEnabled(boolean pEnabled) {
        mEnabled = pEnabled;
        if (!pEnabled) {
            endUndoableEdit();
        }
    }

    /**
     * In auto mode each group lasts until {@link #endUndoableEdit()}. Turning it off opens a group of
     * the caller's (see {@link #getCurrentGroup()}) under the given id; turning it on closes that group.
     * A closed group that the caller does not add to another group by then is handed to the listeners
     * on the next turn of the event queue.
     */
    public void setAutoModeEnabled(boolean pEnabled, Object pId) {
        if (mManualGroup != null) {
            final UndoableEditGroup group = mManualGroup;
            mManualGroup = null;
            mManualId = null;
            group.end();
            if (group.isSignificant()) {
                SwingUtilities.invokeLater(() -> {
                    if (!group.mTaken) {
                        group.mTaken = true;
                        mSupport.postEdit(group);
                    }
                });
            }
        }
        if (!pEnabled) {
            endUndoableEdit();
            mManualGroup = new UndoableEditGroup(this);
            mManualId = pId;
        }
    }

    /**
     * The id of the caller's group while auto mode is off, else null.
     */
    public Object getAutoModeId() {
        return mManualId;
    }

    /**
     * The caller's group while auto mode is off, else the open auto group (null if none).
     */
    public UndoableEditGroup getCurrentGroup() {
        if (mManualGroup != null) {
            return mManualGroup;
        }
        return mAutoGroup != null && mAutoGroup.isInProgress() ? mAutoGroup : null;
    }

    /**
     * Closes the open auto group: the next change starts a new one.
     */
    public void endUndoableEdit() {
        if (mAutoGroup != null && mAutoGroup.isInProgress()) {
            mAutoGroup.end();
        }
    }

    public void addUndoableEditListener(UndoableEditListener pListener) {
        mSupport.addUndoableEditListener(pListener);
    }

    public void removeUndoableEditListener(UndoableEditListener pListener) {
        mSupport.removeUndoableEditListener(pListener);
    }

    private void record(MutationEvent pEvent) {
        Node target = (Node) pEvent.getTarget();
        if (!mEnabled || mSuspended > 0 || target.getParentNode() instanceof Attr) {
            return;
        }
        DOMEdit edit = new DOMEdit(pEvent.getType(), target, pEvent.getAttrName(), pEvent.getPrevValue(),
                                   pEvent.getNewValue());
        if (mManualGroup != null) {
            mManualGroup.addEdit(edit);
        } else if (mAutoGroup != null && mAutoGroup.isInProgress()) {
            mAutoGroup.addEdit(edit);
        } else {
            mAutoGroup = new UndoableEditGroup(this);
            mAutoGroup.addEdit(edit);
            mAutoGroup.mTaken = true;
            mSupport.postEdit(mAutoGroup);
        }
    }

    /**
     * One DOM mutation: a node inserted or removed, character data or an attribute changed.
     */
    private static final class DOMEdit extends AbstractUndoableEdit {

        private final String mType;
        private final Node mNode;
        private final Node mParent;
        private final Node mNext;
        private final String mName;
        private final String mOld;
        private final String mNew;
        // an inserted subtree as it was inserted: each node with children, then its children
        private final List<Node[]> mTree = new ArrayList<Node[]>();

        DOMEdit(String pType, Node pNode, String pName, String pOld, String pNew) {
            mType = pType;
            mNode = pNode;
            mParent = pNode.getParentNode();
            mNext = pNode.getNextSibling();
            mName = pName;
            mOld = pOld;
            mNew = pNew;
            if (INSERTED.equals(pType)) {
                record(pNode);
            }
        }

        // a subtree built outside the document is recorded as a whole: undoing the changes before its
        // insertion may take nodes out of it, which a redo puts back
        private void record(Node pNode) {
            NodeList children = pNode.getChildNodes();
            if (children.getLength() > 0) {
                Node[] family = new Node[children.getLength() + 1];
                family[0] = pNode;
                for (int i = 0; i < children.getLength(); i++) {
                    family[i + 1] = children.item(i);
                }
                mTree.add(family);
                for (int i = 1; i < family.length; i++) {
                    record(family[i]);
                }
            }
        }

        @Override
        public void undo() {
            super.undo();
            apply(true);
        }

        @Override
        public void redo() {
            super.redo();
            apply(false);
        }

        private void apply(boolean pUndo) {
            if (INSERTED.equals(mType) || REMOVED.equals(mType)) {
                if (INSERTED.equals(mType) == pUndo) {
                    mParent.removeChild(mNode);
                } else {
                    for (Node[] family : mTree) {
                        for (int i = 1; i < family.length; i++) {
                            family[0].appendChild(family[i]);
                        }
                    }
                    mParent.insertBefore(mNode, mNext);
                }
            } else if (DATA.equals(mType)) {
                ((CharacterData) mNode).setData(pUndo ? mOld : mNew);
            } else if ((pUndo ? mOld : mNew) == null) {
                ((Element) mNode).removeAttribute(mName);
            } else {
                ((Element) mNode).setAttribute(mName, pUndo ? mOld : mNew);
            }
        }
    }
}
