/*
 * Sizes and placement follow one rule: the preferred and minimum sizes come from a shared helper
 * that stacks the visible children's heights with gaps and takes the widest child, plus insets.
 * Layout walks the children twice: first to find the last visible one, then to place each at the
 * running offset.
 */
package com.drasatia.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out from top to bottom, each at its preferred height and the full
 * width of the container, with a gap between them; the last one may be stretched to the bottom.
 */
public class VerticalLayout implements LayoutManager {

    private final int mGap;

    private final boolean mFillLast;

    /**
     * No gap and no stretching.
     */
    public VerticalLayout() {
        this(0, false);
    }

    /**
     * @param pGap the space between two components.
     * @param pFillLast whether the last component takes the height left over.
     */
    public VerticalLayout(int pGap, boolean pFillLast) {
        mGap = pGap;
        mFillLast = pFillLast;
    }

    /**
     * Names and constraints are ignored; each call reads the container's children afresh, so there
     * is nothing to record here.
     */
    public void addLayoutComponent(String pName, Component pComponent) {
    }

    public void removeLayoutComponent(Component pComponent) {
    }

    public Dimension preferredLayoutSize(Container pParent) {
        return layoutSize(pParent, true);
    }

    public Dimension minimumLayoutSize(Container pParent) {
        return layoutSize(pParent, false);
    }

    public void layoutContainer(Container pParent) {
        synchronized (pParent.getTreeLock()) {
            final Insets insets = pParent.getInsets();
            final int width = pParent.getWidth() - insets.left - insets.right;
            final int bottom = pParent.getHeight() - insets.bottom;
            // Found beforehand so that the stretch goes to the last visible child even when hidden
            // children follow it.
            Component last = null;
            for (Component component : pParent.getComponents()) {
                if (component.isVisible()) {
                    last = component;
                }
            }
            int y = insets.top;
            for (Component component : pParent.getComponents()) {
                if (component.isVisible()) {
                    int height = component.getPreferredSize().height;
                    if (mFillLast && component == last) {
                        // Only grows: with a preferred height of 30, y at 50 and bottom at 200,
                        // the height becomes 150; when less room is left it stays 30.
                        height = Math.max(height, bottom - y);
                    }
                    component.setBounds(insets.left, y, width, height);
                    // The gap is added after the last component too, but y is not read after the
                    // loop.
                    y += height + mGap;
                }
            }
        }
    }

    private Dimension layoutSize(Container pParent, boolean pPreferred) {
        synchronized (pParent.getTreeLock()) {
            final Dimension size = new Dimension();
            for (Component component : pParent.getComponents()) {
                if (component.isVisible()) {
                    final Dimension d = pPreferred ? component.getPreferredSize() : component.getMinimumSize();
                    size.width = Math.max(size.width, d.width);
                    // The gap goes only between components: heights 20 and 30 with a gap of 5 give
                    // 55.
                    size.height += (size.height > 0 ? mGap : 0) + d.height;
                }
            }
            final Insets insets = pParent.getInsets();
            // Insets are added once, after the children are summed.
            size.width += insets.left + insets.right;
            size.height += insets.top + insets.bottom;
            return size;
        }
    }
}
