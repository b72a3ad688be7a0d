/*
 * Funnels insertions, removals and attribute changes of a document into one method, so a subclass
 * can react to any edit without telling the three kinds apart.
 */
package com.drasatia.swing;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A {@link DocumentListener} handing every kind of change to {@link #editHappened(DocumentEvent)}.
 */
public abstract class DocumentAdapter implements DocumentListener {

    public void insertUpdate(DocumentEvent pEvent) {
        editHappened(pEvent);
    }

    public void removeUpdate(DocumentEvent pEvent) {
        editHappened(pEvent);
    }

    public void changedUpdate(DocumentEvent pEvent) {
        editHappened(pEvent);
    }

    protected abstract void editHappened(DocumentEvent pEvent);
}
