/*
 * Narrow component that tiles one of three icons down its height to mark something as draggable.
 * setSelected and setHidden store the state and fire property changes. The listener added in
 * initListeners repaints on either change, and dispose removes it again. Hidden takes precedence
 * over selected when the icon is chosen, and both the preferred width and the painting use that
 * current icon.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.factories.Borders;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.jdesktop.application.Application;

/**
 * Just a UI component with some line icons in to display that a given component is draggable.
 */
public final class VerticalDragHandleUI extends JComponent implements UIInitSequence, Disposable {
    private static final String SELECTED_PROPERTY = "selected";
    private static final String HIDDEN_PROPERTY = "hidden";

    /**
     * The icons are looked up from the application's resource map once, when the class is
     * initialized, so an application instance must exist by then.
     */
    private static final Icon DRAGGABLE_ICON = Application.getInstance().getContext().getResourceMap().getIcon("com.drasatia.studio.core.editors.VerticalDragHandleUI.icon");
    private static final Icon DRAGGABLE_SELECTED_ICON = Application.getInstance().getContext().getResourceMap().getIcon("com.drasatia.studio.core.editors.VerticalDragHandleUI.selectedIcon");
    private static final Icon DRAGGABLE_BLANK_ICON = Application.getInstance().getContext().getResourceMap().getIcon("com.drasatia.studio.core.editors.VerticalDragHandleUI.blankIcon");

    private boolean mSelected;
    private boolean mHidden;
    private PropertyChangeListener mRepaintListener;

    public VerticalDragHandleUI() {
        SwingHelper.initialize(this);
    }

    public void initModels() {
    }

    public void initCommands() {
    }

    public void initComponents() {
    }

    public void initListeners() {
        mRepaintListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent pEvent) {
                repaint();
            }
        };

        addPropertyChangeListener(SELECTED_PROPERTY, mRepaintListener);
        addPropertyChangeListener(HIDDEN_PROPERTY, mRepaintListener);
    }

    public void initLayout() {
        this.setBorder(Borders.createEmptyBorder("2px, 0, 2px, 0"));
    }

    public void initState() {
    }

    public JComponent getRootComponent() {
        return this;
    }

    public void dispose() {
        removePropertyChangeListener(HIDDEN_PROPERTY, mRepaintListener);
        removePropertyChangeListener(SELECTED_PROPERTY, mRepaintListener);
    }

    public void setSelected(final boolean pSelected) {
        final boolean oldSelected = mSelected;
        mSelected = pSelected;
        // JComponent fires a boolean property change only when the old and new values differ, so
        // setting the same state again does not repaint.
        this.firePropertyChange(SELECTED_PROPERTY, oldSelected, pSelected);
    }

    public void setHidden(final boolean pHidden) {
        final boolean oldHidden = mHidden;
        mHidden = pHidden;
        firePropertyChange(HIDDEN_PROPERTY, oldHidden, pHidden);
    }

    public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        final Icon icon = getIcon();

        final Insets insets = getInsets();
        // The width is the current icon's width plus the left and right insets; the height is left
        // to the superclass.
        return new Dimension(insets.left + icon.getIconWidth() + insets.right, size.height);
    }

    protected void paintComponent(final Graphics pGraphics) {
        super.paintComponent(pGraphics);

        // An opaque component must paint its whole area, so the background is filled before the
        // icons are tiled.
        if (this.isOpaque()) {
            pGraphics.setColor(getBackground());
            pGraphics.fillRect(0, 0, getWidth(), getHeight());
        }

        final Icon icon = getIcon();
        // The resource icons must be ImageIcon instances, otherwise this cast throws
        // ClassCastException.
        final Image image = ((ImageIcon) icon).getImage();

        final Insets insets = getInsets();

        int y = insets.top;
        // Whole icons are drawn while their top lies above the bottom inset, so the last one can
        // overlap it: with height 50, insets of 2 and icon height 4, tiles start at 2, 6, ... 46,
        // twelve in all, and the last reaches 50.
        while (y < getHeight() - insets.bottom) {
            pGraphics.drawImage(image, insets.left, y, this);
            y += icon.getIconHeight();
        }
    }

    private Icon getIcon() {
        if (mHidden) {
            return DRAGGABLE_BLANK_ICON;
        }

        if (mSelected) {
            return DRAGGABLE_SELECTED_ICON;
        }

        return DRAGGABLE_ICON;
    }
}
