/*
 * Wraps the given actions as the items of a non-focusable combo box whose renderer shows each
 * action's name, small icon and enabled state. Choosing an item runs that action with the combo
 * box as source and the action's command key. After that, showSelectedAction puts back the action
 * marked selected. The same method runs whenever any of the actions fires a property change.
 * mIgnoreEvents is set while the code itself changes the selection, so that change does not run an
 * action.
 */
package com.drasatia.swing.panel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * A combo box of actions (paragraph styles, say): choosing one performs it. The box shows the
 * first of the actions whose selected state is set, else the first one.
 */
public class ActionComboBoxUI {

    private final JComboBox mComboBox;

    /**
     * True only while showSelectedAction calls setSelectedItem; the action listener returns early
     * then.
     */
    private boolean mIgnoreEvents;

    public ActionComboBoxUI(Collection<? extends Action> pActions) {
        mComboBox = new JComboBox(pActions.toArray());
        mComboBox.setFocusable(false);
        mComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex,
                    boolean pSelected, boolean pFocused) {
                final Action action = (Action) pValue;
                // Passes the name rather than the action so the label shows text; a null value
                // shows blank and enabled.
                super.getListCellRendererComponent(pList, action == null ? null : action.getValue(Action.NAME),
                        pIndex, pSelected, pFocused);
                setIcon(action == null ? null : (Icon) action.getValue(Action.SMALL_ICON));
                setEnabled(action == null || action.isEnabled());
                return this;
            }
        });
        mComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                if (mIgnoreEvents) {
                    return;
                }
                final Action action = (Action) mComboBox.getSelectedItem();
                // A disabled action can still be picked from the list, but it is not run; the box
                // then goes back to the selected action.
                if (action != null && action.isEnabled()) {
                    action.actionPerformed(new ActionEvent(mComboBox, ActionEvent.ACTION_PERFORMED,
                            (String) action.getValue(Action.ACTION_COMMAND_KEY)));
                }
                // If choosing "Heading" does not set its SELECTED_KEY, the box returns to
                // whichever action has it, else to the first.
                showSelectedAction();
            }
        });
        final PropertyChangeListener selectionListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                showSelectedAction();
            }
        };
        for (Action action : pActions) {
            action.addPropertyChangeListener(selectionListener);
        }
        // Sets the first item shown, as no listener has fired yet.
        showSelectedAction();
    }

    public JComponent getRootComponent() {
        return mComboBox;
    }

    private void showSelectedAction() {
        // With no items, shown stays null and the selection is cleared.
        Object shown = mComboBox.getItemCount() > 0 ? mComboBox.getItemAt(0) : null;
        for (int i = 0; i < mComboBox.getItemCount(); i++) {
            if (Boolean.TRUE.equals(((Action) mComboBox.getItemAt(i)).getValue(Action.SELECTED_KEY))) {
                shown = mComboBox.getItemAt(i);
                break;
            }
        }
        // The finally block resets the flag even if a listener throws, so later choices still run
        // their actions.
        mIgnoreEvents = true;
        try {
            mComboBox.setSelectedItem(shown);
        } finally {
            mIgnoreEvents = false;
        }
    }
}
