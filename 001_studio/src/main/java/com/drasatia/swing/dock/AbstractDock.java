package com.drasatia.swing.dock;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.application.session.PropertySupport;

/**
 * A panel docked at a side of a window's border layout, with a handle at its inner edge by which
 * the user drags its width (its height at the bottom). Its session state, saved under its name,
 * holds that size.
 */
public abstract class AbstractDock extends JPanel implements PropertySupport {

    public enum Position {
        Left, Right, Bottom
    }

    private static final String SIZE = "size";

    private final Position mPosition;

    private final JComponent mHandle;

    /**
     * -1 until the size is dragged or restored, and then the layout's preferred size is used.
     */
    private int mSize = -1;

    private boolean mRespectMinimumSize;

    protected AbstractDock(String pName, Position pPosition, int pHandleSize) {
        super(new BorderLayout());
        setName(pName);
        mPosition = pPosition;
        mHandle = new JPanel();
        mHandle.setPreferredSize(new Dimension(pHandleSize, pHandleSize));
        // Side docks are dragged sideways and the bottom dock up and down.
        mHandle.setCursor(Cursor.getPredefinedCursor(isVertical() ? Cursor.E_RESIZE_CURSOR
                : Cursor.N_RESIZE_CURSOR));
        final MouseAdapter dragger = new MouseAdapter() {
            private int mStart;

            private int mStartSize;

            @Override
            public void mousePressed(MouseEvent pEvent) {
                // Screen coordinates, since the handle moves with the dock while it is dragged and
                // its own coordinates would shift under the pointer.
                mStart = along(pEvent.getXOnScreen(), pEvent.getYOnScreen());
                mStartSize = along(getWidth(), getHeight());
            }

            @Override
            public void mouseDragged(MouseEvent pEvent) {
                final int delta = along(pEvent.getXOnScreen(), pEvent.getYOnScreen()) - mStart;
                // Only the left dock grows as the pointer moves right. A right dock of 200 dragged
                // 30 pixels left has a delta of -30 and a size of 230.
                setDockSize(mStartSize + (mPosition == Position.Left ? delta : -delta));
            }
        };
        mHandle.addMouseListener(dragger);
        mHandle.addMouseMotionListener(dragger);
        add(mHandle, mPosition == Position.Left ? BorderLayout.EAST
                : mPosition == Position.Right ? BorderLayout.WEST : BorderLayout.NORTH);
    }

    /**
     * @param pRespect whether dragging may make the dock no smaller than its minimum size.
     */
    public void setRespectMinimumSize(boolean pRespect) {
        mRespectMinimumSize = pRespect;
    }

    /**
     * @return whether the dock runs from top to bottom (at the left or right).
     */
    protected boolean isVertical() {
        return mPosition != Position.Bottom;
    }

    /**
     * @return the side of the dock away from the window's centre.
     */
    protected String getOuterSide() {
        return mPosition == Position.Left ? BorderLayout.WEST
                : mPosition == Position.Right ? BorderLayout.EAST : BorderLayout.SOUTH;
    }

    /**
     * Shows or hides the handle; without it the dock keeps its preferred size.
     */
    protected void setHandleVisible(boolean pVisible) {
        mHandle.setVisible(pVisible);
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        // Without the handle the size cannot be dragged, so the laid-out preferred size applies.
        if (mSize >= 0 && mHandle.isVisible()) {
            if (isVertical()) {
                size.width = mSize;
            } else {
                size.height = mSize;
            }
        }
        return size;
    }

    private void setDockSize(int pSize) {
        // Even when the minimum size is not respected, the dock keeps at least its handle, so it
        // can be dragged back.
        final int minimum = mRespectMinimumSize ? along(getMinimumSize().width,
                getMinimumSize().height) : along(mHandle.getWidth(), mHandle.getHeight());
        mSize = Math.max(pSize, minimum);
        if (getParent() != null) {
            // It is never larger than the parent along the dragged direction.
            mSize = Math.min(mSize, along(getParent().getWidth(), getParent().getHeight()));
        }
        revalidate();
    }

    private int along(int pX, int pY) {
        return isVertical() ? pX : pY;
    }

    public Object getSessionState(Component pComponent) {
        final Map<String, Object> state = new HashMap<String, Object>();
        // -1 is saved when the size was never set, and restoring it brings back the preferred
        // size.
        state.put(SIZE, mSize);
        return state;
    }

    @SuppressWarnings("unchecked")
    public void setSessionState(Component pComponent, Object pState) {
        // The state must be a map, or the cast throws. A missing size leaves the current one.
        final Integer size = (Integer) ((Map<String, Object>) pState).get(SIZE);
        if (size != null) {
            mSize = size;
            revalidate();
        }
    }
}
