package com.drasatia.swing.application;

import com.drasatia.swing.ConfiguredAction;
import com.google.common.collect.MapMaker;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The undo manager of an editing context (e.g. the content an editor edits) or of a component
 * tree, with undo and redo actions that are enabled while there is something to undo or redo.
 * Edits can be ignored for a while, e.g. while the program itself changes the edited values.
 */
public class DefaultUndoManager extends UndoManager {

    /**
     * Weak keys compare contexts by identity and let a context that is no longer used elsewhere be
     * collected together with its manager.
     */
    private static final Map<Object, DefaultUndoManager> sContextManagers = new MapMaker().weakKeys().makeMap();

    private boolean mIgnoreEdits;

    private boolean mUndoingOrRedoing;

    private Action mUndoAction;

    private Action mRedoAction;

    /**
     * @return the undo manager of the context object (compared by identity), created on first use.
     */
    public static DefaultUndoManager getDefaultUndoManager(Object pContext) {
        // Check and put happen under one lock, so concurrent callers for the same context get the
        // same manager.
        synchronized (sContextManagers) {
            DefaultUndoManager manager = sContextManagers.get(pContext);
            if (manager == null) {
                manager = new DefaultUndoManager();
                sContextManagers.put(pContext, manager);
            }
            return manager;
        }
    }

    /**
     * @return the undo manager registered for the component or its nearest ancestor; if there is
     *         none, a new one, registered for the component.
     */
    public static DefaultUndoManager getDefaultComponentUndoManager(Component pComponent) {
        // The nearest registration wins, so a manager registered on an inner component hides an
        // outer one.
        for (Component c = pComponent; c != null; c = c.getParent()) {
            if (c instanceof JComponent) {
                final Object manager = ((JComponent) c).getClientProperty(DefaultUndoManager.class);
                if (manager != null) {
                    return (DefaultUndoManager) manager;
                }
            }
        }
        // A manager made for a component that is not a JComponent is not registered, so each such
        // call returns a new one.
        final DefaultUndoManager manager = new DefaultUndoManager();
        if (pComponent instanceof JComponent) {
            registerUndoManagerForComponent((JComponent) pComponent, manager);
        }
        return manager;
    }

    public static void registerUndoManagerForComponent(JComponent pComponent, DefaultUndoManager pUndoManager) {
        pComponent.putClientProperty(DefaultUndoManager.class, pUndoManager);
    }

    public synchronized boolean isIgnoreEdits() {
        return mIgnoreEdits;
    }

    /**
     * While set, {@link #addEdit(UndoableEdit)} drops the edits.
     */
    public synchronized void setIgnoreEdits(boolean pIgnoreEdits) {
        mIgnoreEdits = pIgnoreEdits;
    }

    /**
     * @return whether an edit is being undone or redone just now.
     */
    public synchronized boolean isUndoingOrRedoing() {
        return mUndoingOrRedoing;
    }

    @Override
    public synchronized boolean addEdit(UndoableEdit pEdit) {
        // A dropped edit returns false and leaves the edit list and the actions unchanged.
        if (mIgnoreEdits) {
            return false;
        }
        final boolean added = super.addEdit(pEdit);
        updateActions();
        return added;
    }

    @Override
    public synchronized void undo() {
        // The flag is reset in finally, and the actions are refreshed even when super.undo throws
        // CannotUndoException.
        mUndoingOrRedoing = true;
        try {
            super.undo();
        } finally {
            mUndoingOrRedoing = false;
            updateActions();
        }
    }

    @Override
    public synchronized void redo() {
        mUndoingOrRedoing = true;
        try {
            super.redo();
        } finally {
            mUndoingOrRedoing = false;
            updateActions();
        }
    }

    @Override
    public synchronized void discardAllEdits() {
        super.discardAllEdits();
        updateActions();
    }

    /**
     * @return the edit added last, or null.
     */
    public synchronized UndoableEdit getLastEdit() {
        return lastEdit();
    }

    /**
     * Takes the edit added last out of this manager, e.g. to combine it with another one.
     *
     * @return the edit, or null if there is none.
     */
    public synchronized UndoableEdit getAndRemoveLastEdit() {
        final UndoableEdit edit = lastEdit();
        if (edit != null) {
            // trimEdits kills what it removes: let it kill a stand-in
            edits.setElementAt(new AbstractUndoableEdit(), edits.size() - 1);
            // Removes only the last slot; trimEdits also moves the next-add index back, keeping
            // the undo and redo positions consistent.
            trimEdits(edits.size() - 1, edits.size() - 1);
            updateActions();
        }
        return edit;
    }

    /**
     * Discards the given edit and all edits older than it.
     */
    public synchronized void discardOldEdits(UndoableEdit pEdit) {
        // An edit not held by this manager changes nothing.
        final int index = edits.indexOf(pEdit);
        if (index >= 0) {
            // Kills edits 0 to index and shifts the remaining ones to the front.
            trimEdits(0, index);
            updateActions();
        }
    }

    public synchronized Action getUndoAction() {
        // Created once, on first request; updateActions right after gives the new action its
        // current enabled state.
        if (mUndoAction == null) {
            mUndoAction = new ConfiguredAction("actions.undo") {
                public void actionPerformed(ActionEvent pEvent) {
                    // The check keeps an action fired while nothing is undoable from throwing
                    // CannotUndoException.
                    if (canUndo()) {
                        undo();
                    }
                }
            };
            updateActions();
        }
        return mUndoAction;
    }

    public synchronized Action getRedoAction() {
        if (mRedoAction == null) {
            mRedoAction = new ConfiguredAction("actions.redo") {
                public void actionPerformed(ActionEvent pEvent) {
                    // The same guard keeps redo from throwing CannotRedoException.
                    if (canRedo()) {
                        redo();
                    }
                }
            };
            updateActions();
        }
        return mRedoAction;
    }

    /**
     * Actions not yet created are skipped; called after every change of the edit list.
     */
    private void updateActions() {
        if (mUndoAction != null) {
            mUndoAction.setEnabled(canUndo());
        }
        if (mRedoAction != null) {
            mRedoAction.setEnabled(canRedo());
        }
    }
}
