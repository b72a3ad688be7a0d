/*
 * Couples a text field with a list of suggestions. Typing reaches the document listener, which
 * records the text as mTypedText, clears the list selection and fires "text". Arrow keys call
 * move, which sets the field text itself with mIgnoreEvents raised, so those programmatic edits
 * are not taken as typing. mTypedText therefore always holds the user's own text, and move
 * restores it when the selection steps past an end.
 */
package com.drasatia.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * Lets a text field steer a list of suggestions: the up and down keys move through the list and put
 * the chosen element's text into the field; moving past either end goes back to the typed text.
 * Text the user types is told as property "text" and clears the list's selection.
 */
public class TextFieldAndListCombiner<T> {

    /**
     * Gives the text put into the field when an element is chosen.
     */
    public interface ToString<T> {
        String valueOf(T pValue);
    }

    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    private final JTextField mTextField;

    private final JList<T> mList;

    private final ToString<T> mToString;

    /**
     * Text the user typed last; element texts shown by move never overwrite it.
     */
    private String mTypedText;

    /**
     * True only inside move, so document events caused by its setText are skipped.
     */
    private boolean mIgnoreEvents;

    public TextFieldAndListCombiner(JTextField pTextField, JList<T> pList, ToString<T> pToString) {
        mTextField = pTextField;
        mList = pList;
        mToString = pToString;
        mTypedText = pTextField.getText();
        mTextField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void editHappened(DocumentEvent pEvent) {
                if (!mIgnoreEvents) {
                    final String typedText = mTypedText;
                    mTypedText = mTextField.getText();
                    mList.clearSelection();
                    mChangeSupport.firePropertyChange("text", typedText, mTypedText);
                }
            }
        });
        mTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent pEvent) {
                // Only arrows without modifiers are taken; consuming them keeps the field from
                // also handling the key.
                if (pEvent.getModifiers() == 0 && pEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    pEvent.consume();
                    move(1);
                } else if (pEvent.getModifiers() == 0 && pEvent.getKeyCode() == KeyEvent.VK_UP) {
                    pEvent.consume();
                    move(-1);
                }
            }
        });
    }

    /**
     * @return whether an element of the list is chosen.
     */
    public boolean isSelected() {
        final int index = mList.getSelectedIndex();
        // Also checked against the model size, since the selection model can keep an index the
        // model no longer has.
        return index >= 0 && index < mList.getModel().getSize();
    }

    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }

    private void move(int pDelta) {
        final int size = mList.getModel().getSize();
        // With an empty list the keys are still consumed but nothing changes.
        if (size == 0) {
            return;
        }
        // With 3 elements and none chosen, down gives 0 and up gives -2, which wraps to 2. With
        // element 2 chosen, down gives 3, which becomes -1 and restores the typed text.
        int index = (isSelected() ? mList.getSelectedIndex() : -1) + pDelta;
        if (index < -1) {
            index = size - 1;
        } else if (index >= size) {
            index = -1;
        }
        // setText fires document events, and without the flag the listener would treat element
        // text as typed text and clear the new selection.
        mIgnoreEvents = true;
        try {
            if (index < 0) {
                mList.clearSelection();
                mTextField.setText(mTypedText);
            } else {
                mList.setSelectedIndex(index);
                mList.ensureIndexIsVisible(index);
                mTextField.setText(mToString.valueOf(mList.getModel().getElementAt(index)));
            }
        } finally {
            // Reset in finally so an exception from ToString cannot leave typing ignored.
            mIgnoreEvents = false;
        }
    }
}
