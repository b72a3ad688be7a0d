package com.drasatia.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * A button that drops down a menu of actions (a null action stands for a separator).
 */
public class ComboButton {

    /**
     * Appended to every label, so the arrow shows even when there is no text.
     */
    private static final String ARROW = " \u25BE";

    private final JButton mButton = new JButton(ARROW);

    private final Action mDefaultAction;

    private Collection<Action> mActions = Collections.emptyList();

    /**
     * @param pName the name of the button.
     * @param pDefaultAction the action heading the menu, or null.
     */
    public ComboButton(String pName, Action pDefaultAction) {
        mDefaultAction = pDefaultAction;
        mButton.setName(pName);
        mButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                showMenu();
            }
        });
    }

    public JComponent getRootComponent() {
        return mButton;
    }

    public void setLabelText(String pText) {
        // A null text leaves only the arrow.
        mButton.setText((pText == null ? "" : pText) + ARROW);
    }

    /**
     * @param pActions the actions of the menu in their order, or null for none.
     */
    public void setActions(Map<String, Action> pActions) {
        // The actions are copied in the map's iteration order, so an ordered map fixes the menu
        // order and null values become separators. Later changes to the map are not seen.
        mActions = pActions == null ? Collections.<Action>emptyList() : new ArrayList<Action>(pActions.values());
    }

    public void setEnabled(boolean pEnabled) {
        mButton.setEnabled(pEnabled);
    }

    private void showMenu() {
        // A new menu is built on each press, so actions set since the last press show up.
        final JPopupMenu menu = new JPopupMenu();
        if (mDefaultAction != null) {
            menu.add(mDefaultAction);
        }
        for (Action action : mActions) {
            if (action == null) {
                menu.addSeparator();
            } else {
                menu.add(action);
            }
        }
        // With no default action and no actions nothing opens; otherwise the menu opens just below
        // the button.
        if (menu.getComponentCount() > 0) {
            menu.show(mButton, 0, mButton.getHeight());
        }
    }
}
