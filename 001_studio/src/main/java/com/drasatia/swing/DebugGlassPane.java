/*
 * Performing the activation action with a root pane as source installs this component as that
 * pane's glass pane, saves the previous glass pane and starts a toolkit-wide mouse-motion
 * listener. Performing it again on that root pane, through this or another instance, restores the
 * saved pane and removes the listener. Each motion stores the mouse position in overlay
 * coordinates and repaints. Painting outlines every showing descendant of the content pane in red
 * and labels the last one found under the mouse.
 */
package com.drasatia.swing;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * An overlay for a root pane outlining every component of its content and naming the one under the
 * mouse (path name, class and size). Its activation action, performed with the root pane as source,
 * lays it over that root pane or, when an overlay lies there already, takes that off again.
 */
public class DebugGlassPane extends JComponent {

    /**
     * Registered only for mouse-motion events, so the cast holds; it hears motion in every window,
     * so a position is kept only while both the overlay and the event's component are showing.
     */
    private final AWTEventListener mMouseListener = new AWTEventListener() {
        public void eventDispatched(AWTEvent pEvent) {
            final MouseEvent event = (MouseEvent) pEvent;
            if (isShowing() && event.getComponent().isShowing()) {
                mMouse = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(),
                        DebugGlassPane.this);
                repaint();
            }
        }
    };

    /**
     * The event source must be a JRootPane, or the cast throws ClassCastException.
     */
    private final Action mActivationAction = new AbstractAction() {
        public void actionPerformed(ActionEvent pEvent) {
            toggle((JRootPane) pEvent.getSource());
        }
    };

    /**
     * Set while this instance is installed and null otherwise; paintComponent draws nothing when
     * it is null.
     */
    private JRootPane mRootPane;

    private Component mFormerGlassPane;

    /**
     * Last mouse position in overlay coordinates, or null before the first motion event.
     */
    private Point mMouse;

    public Action getActivationAction() {
        return mActivationAction;
    }

    private void toggle(JRootPane pRootPane) {
        // the overlay on the root pane may be another instance's (each Debug menu makes its own)
        if (pRootPane.getGlassPane() instanceof DebugGlassPane) {
            ((DebugGlassPane) pRootPane.getGlassPane()).takeOff();
            // Returning here means a second activation removes the overlay instead of stacking a
            // new one on top.
            return;
        }
        mRootPane = pRootPane;
        // Must be read before setGlassPane replaces it, so that takeOff can put it back.
        mFormerGlassPane = pRootPane.getGlassPane();
        pRootPane.setGlassPane(this);
        // JRootPane.setGlassPane gives the new glass pane the visibility of the old one, so the
        // overlay is shown explicitly.
        setVisible(true);
        Toolkit.getDefaultToolkit().addAWTEventListener(mMouseListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    private void takeOff() {
        // The listener is removed first, so no more repaints are requested for the detached
        // overlay.
        Toolkit.getDefaultToolkit().removeAWTEventListener(mMouseListener);
        mRootPane.setGlassPane(mFormerGlassPane);
        // Repainting the root pane clears the outlines that were drawn over the content.
        mRootPane.repaint();
        mRootPane = null;
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        if (mRootPane == null) {
            return;
        }
        final Container content = mRootPane.getContentPane();
        pGraphics.setColor(Color.RED);
        Component underMouse = null;
        // underMouse is overwritten on every match, so the last matching component in visiting
        // order is the one labelled.
        for (Component component : descendants(content)) {
            // getBounds is in parent coordinates, hence the conversion from the parent to the
            // overlay.
            final Rectangle bounds = SwingUtilities.convertRectangle(component.getParent(),
                    component.getBounds(), this);
            // drawRect covers width + 1 pixels, so subtracting one keeps the outline inside the
            // bounds.
            pGraphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
            if (mMouse != null && bounds.contains(mMouse)) {
                underMouse = component;
            }
        }
        if (underMouse != null) {
            final String pathname = SwingHelper.getComponentPathname(underMouse);
            final String text = (pathname == null ? "" : pathname + " ") + underMouse.getClass().getName()
                    + " " + underMouse.getWidth() + "x" + underMouse.getHeight();
            final int height = pGraphics.getFontMetrics().getHeight();
            final int width = pGraphics.getFontMetrics().stringWidth(text);
            // The label is kept inside the overlay: with the mouse at x 500, text width 200 and
            // overlay width 600, x = max(0, min(512, 396)) = 396.
            final int x = Math.max(0, Math.min(mMouse.x + 12, getWidth() - width - 4));
            final int y = Math.min(mMouse.y + 20, getHeight() - height - 4);
            pGraphics.setColor(new Color(255, 255, 200));
            pGraphics.fillRect(x, y, width + 4, height + 4);
            pGraphics.setColor(Color.BLACK);
            pGraphics.drawString(text, x + 2, y + 2 + pGraphics.getFontMetrics().getAscent());
        }
    }

    /**
     * Only showing components are collected, so hidden ones get no outline.
     */
    private static List<Component> descendants(Container pContainer) {
        final List<Component> components = new ArrayList<Component>();
        SwingHelper.visitChildren(pContainer, new SwingHelper.ComponentVisitor() {
            public void visit(Component pComponent) {
                if (pComponent.isShowing()) {
                    components.add(pComponent);
                }
            }
        }, false);
        return components;
    }
}
