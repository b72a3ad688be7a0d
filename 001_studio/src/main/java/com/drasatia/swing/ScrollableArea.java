/*
 * Gives a scroll pane's viewport the panel's sizing and scrolling steps: the panel always matches
 * the viewport's width, so nothing scrolls sideways and its layout has to wrap, while its height
 * stays its preferred height and scrolls vertically.
 */
package com.drasatia.swing;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel that, in a scroll pane, takes the viewport's width (its content wraps rather than scrolls
 * sideways) and scrolls vertically.
 */
public class ScrollableArea extends JPanel implements Scrollable {

    private static final int UNIT = 16;

    public ScrollableArea() {
    }

    public ScrollableArea(LayoutManager pLayout) {
        super(pLayout);
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle pVisibleRect, int pOrientation, int pDirection) {
        return UNIT;
    }

    public int getScrollableBlockIncrement(Rectangle pVisibleRect, int pOrientation, int pDirection) {
        // A block step, such as a click in the scroll bar track, moves by one whole visible height
        // or width.
        return pOrientation == SwingConstants.VERTICAL ? pVisibleRect.height : pVisibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
