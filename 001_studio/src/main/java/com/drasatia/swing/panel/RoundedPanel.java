/*
 * A panel that is not opaque and paints its background itself as an anti-aliased rounded rectangle
 * before the usual painting.
 */
package com.drasatia.swing.panel;

import com.drasatia.swing.SwingHelper;

import java.awt.Graphics;
import java.awt.Graphics2D;

import org.jdesktop.swingx.JXPanel;

/**
 * A panel painting its background as a rectangle with rounded corners of the given radius.
 */
public class RoundedPanel extends JXPanel {

    private final int mRadius;

    public RoundedPanel(int pRadius) {
        mRadius = pRadius;
        // Not opaque, so the corners outside the rounded shape show what lies behind.
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        // Works on a copy so anti-aliasing and colour don't reach the Graphics passed on to super.
        final Graphics2D g = (Graphics2D) pGraphics.create();
        try {
            SwingHelper.enableAA(g);
            g.setColor(getBackground());
            // The arcs are diameters: a radius of 8 gives 16-pixel arcs.
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 2 * mRadius, 2 * mRadius);
        } finally {
            g.dispose();
        }
        super.paintComponent(pGraphics);
    }
}
