package com.drasatia.swing.dialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * An undecorated window shown next to a component, like a popup menu, which can take the focus;
 * it hides itself when it loses the focus or on Escape.
 */
public class PopupDialog extends JDialog {

    public PopupDialog() {
        setUndecorated(true);
        // Closing only hides the window, so the same one can be shown again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent pEvent) {
                // Like a popup menu, it hides when the user clicks elsewhere.
                setVisible(false);
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "hide");
        getRootPane().getActionMap().put("hide", new AbstractAction() {
            public void actionPerformed(ActionEvent pEvent) {
                setVisible(false);
            }
        });
    }

    /**
     * Shows this window at the given position in the coordinate space of the invoker.
     */
    public void show(Component pInvoker, int pX, int pY) {
        final Point location = new Point(pX, pY);
        // A window's location is in screen coordinates, so the point is converted from the
        // invoker's coordinates.
        SwingUtilities.convertPointToScreen(location, pInvoker);
        // Packed before it is placed, so its size fits the current content.
        pack();
        setLocation(location);
        setVisible(true);
    }
}
