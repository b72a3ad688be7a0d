package com.drasatia.studio.core.image;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLayeredPane;

/**
 * A layered pane that shows each of its layers centered, at its preferred size
 * (at most the size of the pane).
 */
public class CenteredLayeredPane extends JLayeredPane {

    @Override
    public void doLayout() {
        final Insets insets = getInsets();
        final int width = getWidth() - insets.left - insets.right;
        final int height = getHeight() - insets.top - insets.bottom;

        // lower layers first: an upper layer may take its size from a lower one
        for (int i = getComponentCount() - 1; i >= 0; i--) {
            final Component component = getComponent(i);
            final Dimension size = component.getPreferredSize();
            // Example: inside 300×200, a layer preferring 100×400 gets 100×200 at (100, 0) from
            // the inner origin.
            final int w = Math.min(size.width, width);
            final int h = Math.min(size.height, height);
            component.setBounds(insets.left + (width - w) / 2, insets.top + (height - h) / 2, w, h);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // A preferred size set explicitly wins over the one computed from the layers.
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        final Insets insets = getInsets();
        final Dimension size = new Dimension(0, 0);
        for (Component component : getComponents()) {
            final Dimension preferred = component.getPreferredSize();
            // Width and height are maxima taken separately, so they may come from different
            // layers.
            size.width = Math.max(size.width, preferred.width);
            size.height = Math.max(size.height, preferred.height);
        }
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }
}
