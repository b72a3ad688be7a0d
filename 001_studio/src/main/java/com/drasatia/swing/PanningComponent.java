/*
 * Shows a miniature that fills this component through BorderLayout, and frames in red the part of
 * the viewport's view now visible, scaled from view coordinates to this component's size. A change
 * listener on the viewport repaints so that the frame follows scrolling from elsewhere. Pressing
 * or dragging calls pan, which maps the point back to view coordinates and centres the visible
 * area there.
 */
package com.drasatia.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * A miniature of what a viewport shows (another component, a thumbnail say) with a frame around the
 * part in view; pressing or dragging in it moves the viewport's view to that place.
 */
public class PanningComponent extends JComponent {

    private final JViewport mViewport;

    public PanningComponent(JViewport pViewport, JComponent pMiniature) {
        mViewport = pViewport;
        setLayout(new BorderLayout());
        add(pMiniature);
        pViewport.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent pEvent) {
                repaint();
            }
        });
        final MouseInputAdapter mouseHandler = new MouseInputAdapter() {
            @Override
            public void mousePressed(MouseEvent pEvent) {
                pan(pEvent.getPoint());
            }

            @Override
            public void mouseDragged(MouseEvent pEvent) {
                pan(pEvent.getPoint());
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    /**
     * Overrides paint rather than paintComponent so the frame is drawn after, and so above, the
     * miniature child.
     */
    @Override
    public void paint(Graphics pGraphics) {
        super.paint(pGraphics);
        final Dimension viewSize = mViewport.getViewSize();
        // Skips the frame before layout or with an empty view, where a scale would divide by zero.
        if (viewSize.width > 0 && viewSize.height > 0 && getWidth() > 0 && getHeight() > 0) {
            final Rectangle view = mViewport.getViewRect();
            final double scaleX = (double) getWidth() / viewSize.width;
            final double scaleY = (double) getHeight() / viewSize.height;
            pGraphics.setColor(Color.RED);
            // For example, a 2000x1000 view in a 200x100 miniature scales by 0.1, so a view rect
            // at (500,200) sized 800x600 becomes a frame at (50,20) sized 79x59. The minus one
            // keeps the frame inside the scaled area, since drawRect covers width plus one pixels.
            pGraphics.drawRect((int) (view.x * scaleX), (int) (view.y * scaleY),
                    (int) (view.width * scaleX) - 1, (int) (view.height * scaleY) - 1);
        }
    }

    private void pan(Point pPoint) {
        final Dimension viewSize = mViewport.getViewSize();
        final Dimension extent = mViewport.getExtentSize();
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // For example, a click at (50,20) in a 200x100 miniature of a 2000x1000 view with an
        // 800x600 extent gives x = 500 - 400 = 100, and y = 200 - 300 = -100, which is clamped to
        // 0.
        final int x = (int) (pPoint.x * (double) viewSize.width / getWidth()) - extent.width / 2;
        final int y = (int) (pPoint.y * (double) viewSize.height / getHeight()) - extent.height / 2;
        mViewport.setViewPosition(new Point(Math.max(0, Math.min(x, viewSize.width - extent.width)),
                Math.max(0, Math.min(y, viewSize.height - extent.height))));
    }
}
