/*
 * Paints a ruler strip along one axis, with tick marks every 10 pixels, a white gradient sheen
 * over the half nearest its origin edge, and an optional marker line at the mouse position. The
 * orientation is fixed at construction and decides the axis used for ticks, repaint regions, the
 * marker and the size. setMouseLocationOnScreen stores the mouse point in component coordinates
 * and repaints only the region that changed; paintComponent then draws the marker there.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.swing.SwingHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.Validate;

public class Ruler
        extends JComponent {

    public enum Orientation {

        Vertical,

        Horizontal;

    }

    public static Ruler createVerticalRuler() {
        return new Ruler(Orientation.Vertical);
    }

    public static Ruler createHorizontalRuler() {
        return new Ruler(Orientation.Horizontal);
    }

    private final Orientation mOrientation;
    /**
     * The last mouse position in this component's coordinates; null hides the marker line.
     */
    private Point mMouse;

    public Ruler(final Orientation pOrientation) {
        super();
        Validate.notNull(pOrientation, "Orientation may not be null");
        mOrientation = pOrientation;
    }

    public void setMouseLocationOnScreen(final Point pLocationOnScreen) {
        if (pLocationOnScreen != null) {
            final Point oMouse = mMouse;
            mMouse = pLocationOnScreen;
            // convertPointFromScreen rewrites the given point in place, so mMouse, which is the
            // same object, now holds component coordinates, and the caller's point is changed as
            // well.
            SwingUtilities.convertPointFromScreen(pLocationOnScreen, this);
            if (oMouse != null) {
                if (mOrientation == Orientation.Horizontal) {
                    // Repaints only the band between the old and new positions. For example, old x
                    // 40 and new x 55 repaint from x 40 with width 16 at full height. The +1
                    // covers the one-pixel line at the far end.
                    repaint(Math.min(oMouse.x, mMouse.x),
                            0,
                            Math.abs(oMouse.x - mMouse.x) + 1,
                            getHeight());
                } else {
                    repaint(0,
                            Math.min(oMouse.y, mMouse.y),
                            getWidth(),
                            Math.abs(oMouse.y - mMouse.y) + 1);
                }
            } else {
                // With no earlier position there is no old line to bound, so the whole ruler is
                // repainted.
                repaint();
            }
        } else {
            mMouse = null;
            repaint();
        }
    }

    @Override
    protected void paintComponent(final Graphics g) {

        super.paintComponent(g);

        // Ticks are drawn at 75% opacity; full opacity is restored before the gradient.
        SwingHelper.setAlpha(g, 0.75F);

        final Insets insets = getInsets();
        if (mOrientation == Orientation.Horizontal) {
            // Tick lengths are the full inner height, then 3/4 and 1/2 of it. An inner height of
            // 12 gives 12, 9 and 6.
            final int size1 = getHeight() - insets.top - insets.bottom;
            final int size2 = (int) Math.round(size1 / 4.0 * 3.0);
            final int size3 = (int) Math.round(size1 / 4.0 * 2.0);
            // A tick every 10 pixels from the left inset. Offsets 0, 100, 200 are black and full
            // length; 50 and 150 are dark gray at 3/4; the rest are gray at 1/2. A width of 250
            // with zero insets gives 25 ticks, from 0 to 240.
            for (int sx = insets.left; sx < getWidth() - insets.right; sx += 10) {
                if ((sx - insets.left) % 100 == 0) {
                    g.setColor(Color.BLACK);
                    // Each tick starts at the inner-height line and rises by its length, so with
                    // zero insets the ticks stand on the bottom edge.
                    g.drawLine(sx,
                            getHeight() - insets.top - insets.bottom,
                            sx,
                            getHeight() - insets.top - insets.bottom - size1);
                } else if ((sx - insets.left) % 50 == 0) {
                    g.setColor(Color.DARK_GRAY);
                    g.drawLine(sx,
                            getHeight() - insets.top - insets.bottom,
                            sx,
                            getHeight() - insets.top - insets.bottom - size2);
                } else if ((sx - insets.left) % 10 == 0) {
                    g.setColor(Color.GRAY);
                    g.drawLine(sx,
                            getHeight() - insets.top - insets.bottom,
                            sx,
                            getHeight() - insets.top - insets.bottom - size3);
                }
            }
            // Resetting opacity lets the gradient's own colour alpha take effect. The gradient
            // covers the top half, going from mostly opaque white at the top edge to more
            // transparent white at the middle.
            SwingHelper.setAlpha(g, 1F);
            ((Graphics2D) g).setPaint(new LinearGradientPaint(0F,
                    0F,
                    0F,
                    getHeight() / 2,
                    new float[] {
                            0F, 1F
                    },
                    new Color[] {
                            new Color(0xF0FFFFFF, true),
                            new Color(0x60FFFFFF, true)
                    }));
            g.fillRect(0, 0, getWidth(), getHeight() / 2);
        } else {
            // The vertical case mirrors the horizontal one: tick lengths come from the inner
            // width, and each tick ends at the right inset edge.
            final int size1 = getWidth() - insets.left - insets.right;
            final int size2 = (int) Math.round(size1 / 4.0 * 3.0);
            final int size3 = (int) Math.round(size1 / 4.0 * 2.0);
            // Steps from 0 in tens and draws each tick at sy plus the top inset.
            for (int sy = 0; sy < getHeight() - insets.bottom; sy += 10) {
                if ((sy - insets.top) % 100 == 0) {
                    g.setColor(Color.BLACK);
                    g.drawLine(getWidth() - insets.right - size1,
                            sy + insets.top,
                            getWidth() - insets.right,
                            sy + insets.top);
                } else if ((sy - insets.top) % 50 == 0) {
                    g.setColor(Color.DARK_GRAY);
                    g.drawLine(getWidth() - insets.right - size2,
                            sy + insets.top,
                            getWidth() - insets.right,
                            sy + insets.top);
                } else if ((sy - insets.top) % 10 == 0) {
                    g.setColor(Color.GRAY);
                    g.drawLine(getWidth() - insets.right - size3,
                            sy + insets.top,
                            getWidth() - insets.right,
                            sy + insets.top);
                }
            }
            SwingHelper.setAlpha(g, 1F);
            ((Graphics2D) g).setPaint(new LinearGradientPaint(0F,
                    0F,
                    getWidth() / 2,
                    0F,
                    new float[] {
                            0F, 1F
                    },
                    new Color[] {
                            new Color(0xF0FFFFFF, true),
                            new Color(0x60FFFFFF, true)
                    }));
            g.fillRect(0, 0, getWidth() / 2, getHeight());
        }

        if (mMouse != null) {
            // XOR mode lets the marker stand out over the ticks and gradient. setPaintMode
            // afterwards stops later drawing with this Graphics from being XORed too.
            g.setXORMode(Color.LIGHT_GRAY);
            g.setColor(Color.DARK_GRAY);
            if (mOrientation == Orientation.Horizontal) {
                g.drawLine(mMouse.x, 0, mMouse.x, getHeight());
            } else {
                g.drawLine(0, mMouse.y, getWidth(), mMouse.y);
            }
            g.setPaintMode();
        }

    }

    @Override
    public Dimension getPreferredSize() {

        final Dimension size;
        if (mOrientation == Orientation.Horizontal) {
            // 12 pixels thick across the ruler and 0 along it, plus insets. For example, a
            // horizontal ruler with a 1-pixel border on every side prefers 2 by 14.
            size = new Dimension(0, 12);
        } else {
            size = new Dimension(12, 0);
        }

        final Insets insets = getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;

        return size;

    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum equals preferred, so layouts cannot squeeze the ruler below its thickness plus
        // insets.
        return getPreferredSize();
    }

}
