package com.drasatia.swing.dock;

import com.drasatia.swing.ConfiguredAction;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * A floating tool window, named for the session storage, hosting one panel at a time. Its toggle
 * action (resources under the window's name) shows and hides it, selected while it is visible; every
 * change of visibility is fired as the property {@link #VISIBLE_PROPERTY}. The hosted panel is put
 * into the window while it is visible and taken out when it is hidden, so that its owner can show it
 * elsewhere meanwhile.
 */
public class DockPanel extends JDialog {

    public static final String VISIBLE_PROPERTY = DockPanel.class.getName() + ".visible";

    private final Action mToggleAction;

    private JComponent mCollapsiblePanel;

    /**
     * @param pOwner the owner of the window, may be null.
     * @param pName the name of the window and the base name of the resources of its toggle action.
     */
    public DockPanel(JFrame pOwner, String pName) {
        super(pOwner);
        setName(pName);
        // Closing goes through setVisible(false), so the panel is taken out and the toggle action
        // is deselected.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // the size packed when the window is first shown, before its panel is put in
        ((JComponent) getContentPane()).setPreferredSize(new Dimension(400, 500));
        mToggleAction = new ConfiguredAction(pName) {
            public void actionPerformed(ActionEvent pEvent) {
                // This only flips the selection, and the listener below shows or hides the window.
                putValue(SELECTED_KEY, !Boolean.TRUE.equals(getValue(SELECTED_KEY)));
            }
        };
        mToggleAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
        mToggleAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                if (Action.SELECTED_KEY.equals(pEvent.getPropertyName())) {
                    final boolean selected = Boolean.TRUE.equals(pEvent.getNewValue());
                    // The checks against isVisible end the round trip, because setVisible puts the
                    // selection back on this action.
                    if (selected && !isVisible()) {
                        // The window is shown through the application rather than by setVisible
                        // directly.
                        Application.getInstance(SingleFrameApplication.class).show(DockPanel.this);
                    } else if (!selected && isVisible()) {
                        setVisible(false);
                    }
                }
            }
        });
    }

    public Action getToggleAction() {
        return mToggleAction;
    }

    /**
     * @param pPanel the panel to host, or null for none.
     */
    public void setCollapsiblePanel(JComponent pPanel) {
        // The panel is removed only if it is still here, since its owner may have added it
        // elsewhere while the window was hidden.
        if (mCollapsiblePanel != null && mCollapsiblePanel.getParent() == getContentPane()) {
            getContentPane().remove(mCollapsiblePanel);
        }
        mCollapsiblePanel = pPanel;
        // While the window is hidden the panel is only remembered, and setVisible puts it in.
        if (pPanel != null && isVisible()) {
            getContentPane().add(pPanel);
        }
        getContentPane().validate();
        getContentPane().repaint();
    }

    /**
     * @return the panel hosted, or null.
     */
    public JComponent getCollapsiblePanel() {
        return mCollapsiblePanel;
    }

    @Override
    public void setVisible(boolean pVisible) {
        final boolean wasVisible = isVisible();
        if (pVisible && mCollapsiblePanel != null) {
            // The panel is added before showing, so the window is laid out and painted with it.
            getContentPane().add(mCollapsiblePanel);
        }
        super.setVisible(pVisible);
        // Its owner may already have taken the panel elsewhere, and removing it then would be
        // wrong.
        if (!pVisible && mCollapsiblePanel != null && mCollapsiblePanel.getParent() == getContentPane()) {
            getContentPane().remove(mCollapsiblePanel);
        }
        // Only real changes update the action and fire, so repeated calls send no events.
        if (wasVisible != pVisible) {
            mToggleAction.putValue(Action.SELECTED_KEY, pVisible);
            firePropertyChange(VISIBLE_PROPERTY, wasVisible, pVisible);
        }
    }
}
