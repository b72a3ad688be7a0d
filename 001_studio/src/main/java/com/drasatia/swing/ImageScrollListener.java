/*
 * Keeps drag state from press to release: a left-button press records the screen point and the
 * view position, each drag moves the view by the mouse's offset from that point, and release ends
 * the drag. Screen coordinates are used because the listened component moves with the view, so its
 * own coordinates would shift under the mouse.
 */
package com.drasatia.swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Lets the user drag the view of the viewport around the component listened to (an image, say).
 */
public class ImageScrollListener extends MouseInputAdapter {

    private JViewport mViewport;

    private Point mStart;

    private Point mStartPosition;

    @Override
    public void mousePressed(MouseEvent pEvent) {
        // The viewport is looked up on each press, so one listener can serve components in
        // different viewports. Outside any viewport nothing starts.
        mViewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, pEvent.getComponent());
        if (mViewport != null && SwingUtilities.isLeftMouseButton(pEvent)) {
            mStart = pEvent.getLocationOnScreen();
            mStartPosition = mViewport.getViewPosition();
            pEvent.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }
    }

    @Override
    public void mouseDragged(MouseEvent pEvent) {
        if (mStart != null) {
            final Point point = pEvent.getLocationOnScreen();
            final Dimension viewSize = mViewport.getViewSize();
            final Dimension extent = mViewport.getExtentSize();
            // For example, start at view x 100 and move the mouse from screen x 500 to 450: x =
            // 150, so the view follows the mouse.
            final int x = mStartPosition.x + mStart.x - point.x;
            final int y = mStartPosition.y + mStart.y - point.y;
            // Clamped to 0 through view size minus extent. When the view is smaller than the
            // extent, the max makes it 0.
            mViewport.setViewPosition(new Point(Math.max(0, Math.min(x, viewSize.width - extent.width)),
                    Math.max(0, Math.min(y, viewSize.height - extent.height))));
        }
    }

    @Override
    public void mouseReleased(MouseEvent pEvent) {
        if (mStart != null) {
            mStart = null;
            pEvent.getComponent().setCursor(null);
        }
    }
}
