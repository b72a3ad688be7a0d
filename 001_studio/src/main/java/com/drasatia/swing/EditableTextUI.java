/*
 * A single JTextArea switches between a read-only, transparent label look and an editable, opaque
 * field look. setEditing is the only place that changes the mode: it records the text to restore,
 * requests focus and fires "editing". Gaining focus enters editing when mEditable allows it, and
 * so does a mouse press. A permanent focus loss, Enter in single-line mode or Escape leaves it,
 * and setEditable(false) forces the label look. The hint is painted over the area only while not
 * editing.
 */
package com.drasatia.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * A text shown as a label that turns into a text field when the user clicks or tabs into it (if it
 * is editable). Editing ends when the focus leaves or, in a single line, on Enter; Escape gives back
 * the text from before. The start and end of editing are told as property "editing". An empty text
 * shows a hint.
 */
public class EditableTextUI {

    /**
     * Carries only the "editing" events fired by setEditing.
     */
    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    private final String mEmptyText;

    private final JTextArea mTextArea;

    private boolean mEditable = true;

    /**
     * Guard flag for setEditing; it also decides whether the hint is painted and whether Escape
     * restores text.
     */
    private boolean mEditing;

    /**
     * Captured each time editing starts; Escape writes it back.
     */
    private String mTextBefore;

    /**
     * @param pEmptyText the hint shown for an empty text.
     * @param pMultiLine whether the text has several (wrapped) lines.
     */
    public EditableTextUI(String pEmptyText, boolean pMultiLine) {
        mEmptyText = pEmptyText;
        mTextArea = new JTextArea() {
            @Override
            protected void paintComponent(Graphics pGraphics) {
                super.paintComponent(pGraphics);
                // The hint is drawn at the top-left inside the insets, with its baseline one
                // ascent below the top inset.
                if (!mEditing && getText().isEmpty() && mEmptyText != null) {
                    final Insets insets = getInsets();
                    pGraphics.setColor(UIManager.getColor("Label.disabledForeground"));
                    pGraphics.drawString(mEmptyText, insets.left,
                            insets.top + pGraphics.getFontMetrics().getAscent());
                }
            }
        };
        mTextArea.setLineWrap(pMultiLine);
        mTextArea.setWrapStyleWord(pMultiLine);
        // The area starts in the label look, matching mEditing being false.
        mTextArea.setEditable(false);
        mTextArea.setOpaque(false);
        mTextArea.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent pEvent) {
                setEditing(mEditable);
            }

            @Override
            public void focusLost(FocusEvent pEvent) {
                // Temporary focus losses keep the editing state, so the user comes back to the
                // field still editing.
                if (!pEvent.isTemporary()) {
                    setEditing(false);
                }
            }
        });
        mTextArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent pEvent) {
                // When the area already has focus but is not editing, for example after Enter,
                // focusGained does not fire again, so a click has to start editing itself.
                if (mEditable && !mEditing) {
                    setEditing(true);
                }
            }
        });
        SwingHelper.bindAction(new AbstractAction() {
            public void actionPerformed(ActionEvent pEvent) {
                if (mEditing) {
                    // Escape while not editing does nothing; otherwise the pre-edit text is
                    // restored and editing ends.
                    mTextArea.setText(mTextBefore);
                    setEditing(false);
                }
            }
        }, mTextArea, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
        // Without this binding a multi-line area keeps inserting a newline on Enter.
        if (!pMultiLine) {
            SwingHelper.bindAction(new AbstractAction() {
                public void actionPerformed(ActionEvent pEvent) {
                    setEditing(false);
                }
            }, mTextArea, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        }
    }

    public JComponent getRootComponent() {
        return mTextArea;
    }

    public String getText() {
        return mTextArea.getText();
    }

    public void setText(String pText) {
        mTextArea.setText(pText);
    }

    public void setEditable(boolean pEditable) {
        mEditable = pEditable;
        if (!pEditable) {
            setEditing(false);
        }
    }

    public boolean isEditing() {
        return mEditing;
    }

    public void setEditing(boolean pEditing) {
        // The early return keeps repeated calls from firing duplicate events and from overwriting
        // mTextBefore in the middle of an edit.
        if (mEditing == pEditing) {
            return;
        }
        mEditing = pEditing;
        mTextArea.setEditable(pEditing);
        mTextArea.setOpaque(pEditing);
        // The background only shows while the area is opaque, that is, while editing.
        mTextArea.setBackground(UIManager.getColor(pEditing ? "TextField.background" : "Label.background"));
        if (pEditing) {
            mTextBefore = mTextArea.getText();
            // The focus gained from this request calls setEditing(true) again, which returns at
            // the guard.
            mTextArea.requestFocusInWindow();
        }
        mTextArea.repaint();
        // The guard ensures the value really changed, so the old value is simply the negation.
        mChangeSupport.firePropertyChange("editing", !pEditing, pEditing);
    }

    public void addPropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }
}
