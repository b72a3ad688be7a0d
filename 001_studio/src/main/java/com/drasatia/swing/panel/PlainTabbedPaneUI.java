/*
 * Keeps the layout, text and icon painting of BasicTabbedPaneUI and overrides four painting hooks.
 * Tabs are filled flat in one of two colours and outlined in the line colour, while the focus
 * indicator and the content border draw nothing. The three colours are fixed at construction.
 */
package com.drasatia.swing.panel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A flat tabbed pane look: the selected tab in its own colour, the others in the background colour,
 * all outlined in a line colour, without focus marks or raised edges.
 */
public class PlainTabbedPaneUI extends BasicTabbedPaneUI {

    private final Color mSelectedTabBackground;

    private final Color mBackground;

    private final Color mLineColor;

    public PlainTabbedPaneUI(Color pSelectedTabBackground, Color pBackground, Color pLineColor) {
        mSelectedTabBackground = pSelectedTabBackground;
        mBackground = pBackground;
        mLineColor = pLineColor;
    }

    @Override
    protected void paintTabBackground(Graphics pGraphics, int pTabPlacement, int pTabIndex, int pX, int pY, int pWidth,
            int pHeight, boolean pSelected) {
        // Only the selected flag chooses the colour; placement and index play no part.
        pGraphics.setColor(pSelected ? mSelectedTabBackground : mBackground);
        pGraphics.fillRect(pX, pY, pWidth, pHeight);
    }

    @Override
    protected void paintTabBorder(Graphics pGraphics, int pTabPlacement, int pTabIndex, int pX, int pY, int pWidth,
            int pHeight, boolean pSelected) {
        pGraphics.setColor(mLineColor);
        // One less than the size keeps the right and bottom edges inside the tab, e.g. a 60 by 20
        // tab is outlined from (x, y) to (x+59, y+19).
        pGraphics.drawRect(pX, pY, pWidth - 1, pHeight - 1);
    }

    /**
     * Left empty so no focus mark is drawn.
     */
    @Override
    protected void paintFocusIndicator(Graphics pGraphics, int pTabPlacement, Rectangle[] pRects, int pTabIndex,
            Rectangle pIconRect, Rectangle pTextRect, boolean pSelected) {
    }

    /**
     * Draws nothing, so the content area has no border.
     */
    @Override
    protected void paintContentBorder(Graphics pGraphics, int pTabPlacement, int pSelectedIndex) {
    }
}
