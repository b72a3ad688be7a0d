/*
 * Lays its icons out left to right with no gaps, each centred vertically. The preferred size is
 * the sum of the widths by the tallest height. setIcons keeps its own copy of the list, so later
 * changes to the caller's list leave the strip unchanged. The overlay is painted after the icons
 * so that it covers them.
 */
package com.drasatia.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A row of icons (the thumbnails of a gallery, say) with an optional overlay text in its lower right
 * corner.
 */
public class ImageStrip extends JComponent {

    private List<Icon> mIcons = new ArrayList<Icon>();

    private String mOverlay;

    /**
     * @param pIcons the icons, of which null ones leave no room.
     */
    public void setIcons(List<Icon> pIcons) {
        mIcons = pIcons == null ? new ArrayList<Icon>() : new ArrayList<Icon>(pIcons);
        // Removes every null entry, so neither the size nor the painting ever meets a null icon.
        mIcons.removeAll(Collections.singleton(null));
        // Revalidates because the preferred size depends on the icons.
        revalidate();
        repaint();
    }

    /**
     * @param pOverlay the text shown over the strip, or null for none.
     */
    public void setOverLay(String pOverlay) {
        mOverlay = pOverlay;
        // The overlay does not change the preferred size, so a repaint is enough.
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension size = new Dimension();
        for (Icon icon : mIcons) {
            size.width += icon.getIconWidth();
            size.height = Math.max(size.height, icon.getIconHeight());
        }
        return size;
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        if (isOpaque()) {
            pGraphics.setColor(getBackground());
            pGraphics.fillRect(0, 0, getWidth(), getHeight());
        }
        int x = 0;
        for (Icon icon : mIcons) {
            icon.paintIcon(this, pGraphics, x, (getHeight() - icon.getIconHeight()) / 2);
            x += icon.getIconWidth();
        }
        if (mOverlay != null && !mOverlay.isEmpty()) {
            final FontMetrics metrics = pGraphics.getFontMetrics(getFont());
            // Six pixels of padding, three on each side, matching the +3 where the text is drawn.
            final int width = metrics.stringWidth(mOverlay) + 6;
            final int height = metrics.getHeight();
            // The box ends at the icons' right edge or the component's, whichever is less. For
            // example, three 40-pixel icons in a 200-wide strip give right = 120, and in an
            // 80-wide strip right = 80.
            final int right = Math.min(x, getWidth());
            // Translucent black, alpha 160 of 255, so the icons stay faintly visible behind the
            // text.
            pGraphics.setColor(new Color(0, 0, 0, 160));
            pGraphics.fillRect(right - width, getHeight() - height, width, height);
            pGraphics.setColor(Color.WHITE);
            pGraphics.setFont(getFont());
            pGraphics.drawString(mOverlay, right - width + 3, getHeight() - height + metrics.getAscent());
        }
    }
}
