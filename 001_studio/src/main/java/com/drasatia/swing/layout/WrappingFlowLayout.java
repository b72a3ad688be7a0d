package com.drasatia.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.SwingUtilities;

/**
 * A flow layout whose size is that of the rows it wraps the components into at the container's
 * width, so that wrapped rows get their room.
 */
public class WrappingFlowLayout extends FlowLayout {

    // the preferred height last given: asked before the container had its width, it may be that of
    // other rows than the container then lays out
    private int mPreferredHeight = -1;

    public WrappingFlowLayout(int pAlign) {
        super(pAlign);
    }

    public WrappingFlowLayout(int pAlign, int pHgap, int pVgap) {
        super(pAlign, pHgap, pVgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container pTarget) {
        final Dimension size = layoutSize(pTarget, true);
        mPreferredHeight = size.height;
        return size;
    }

    @Override
    public void layoutContainer(Container pTarget) {
        super.layoutContainer(pTarget);
        // A different height at the width now given means the preferred size handed out was wrong.
        // Clearing it stops the next layouts asking again until a new one is given.
        if (mPreferredHeight >= 0 && layoutSize(pTarget, true).height != mPreferredHeight) {
            mPreferredHeight = -1;
            // The revalidate is deferred until after this layout pass, so the parent then asks for
            // the right height.
            SwingUtilities.invokeLater(pTarget::revalidate);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container pTarget) {
        return layoutSize(pTarget, false);
    }

    private Dimension layoutSize(Container pTarget, boolean pPreferred) {
        synchronized (pTarget.getTreeLock()) {
            final Insets insets = pTarget.getInsets();
            // As in FlowLayout, one hgap is kept at each side of the rows as well as between
            // components.
            final int horizontalSpace = insets.left + insets.right + 2 * getHgap();
            // Before the first layout the container has no width: one row then.
            final int maxWidth = pTarget.getWidth() > 0 ? pTarget.getWidth() - horizontalSpace : Integer.MAX_VALUE;

            final Dimension size = new Dimension();
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component component : pTarget.getComponents()) {
                if (!component.isVisible()) {
                    continue;
                }
                final Dimension d = pPreferred ? component.getPreferredSize() : component.getMinimumSize();
                // A component wider than the row still gets a row of its own, with no empty row
                // before it.
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
                    addRow(size, rowWidth, rowHeight);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                // With widths 50 and 60, an hgap of 5 and a width of 100, the total is 50+5+60=115
                // > 100, so the components go in two rows.
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            addRow(size, rowWidth, rowHeight);

            size.width += horizontalSpace;
            // One vgap is kept above and one below the rows.
            size.height += insets.top + insets.bottom + 2 * getVgap();
            return size;
        }
    }

    private void addRow(Dimension pSize, int pRowWidth, int pRowHeight) {
        pSize.width = Math.max(pSize.width, pRowWidth);
        if (pSize.height > 0) {
            pSize.height += getVgap();
        }
        pSize.height += pRowHeight;
    }
}
