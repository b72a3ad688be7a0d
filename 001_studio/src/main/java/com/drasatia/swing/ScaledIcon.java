/*
 * Paints a wrapped icon into a box of fixed size, scaled to fit inside it or, in fill mode, to
 * cover it, with the factor capped by a maximum. paintIcon derives the factor from the two axis
 * ratios, places the scaled icon by the chosen alignments and paints it through a clipped, scaled
 * copy of the graphics, so anything spilling outside the box is cut off. The reported width and
 * height are the box size, not the wrapped icon's.
 */
package com.drasatia.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An icon of a fixed size showing another icon scaled to fit into it (keeping its aspect) and
 * aligned inside it.
 */
public class ScaledIcon implements Icon {

    public enum HorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public enum VerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    private final Icon mIcon;

    private final int mWidth;

    private final int mHeight;

    private final float mMaxScale;

    private final boolean mFill;

    private final HorizontalAlignment mHorizontalAlignment;

    private final VerticalAlignment mVerticalAlignment;

    public ScaledIcon(Icon pIcon, int pSize) {
        this(pIcon, pSize, pSize);
    }

    public ScaledIcon(Icon pIcon, int pWidth, int pHeight) {
        this(pIcon, pWidth, pHeight, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
    }

    public ScaledIcon(Icon pIcon, int pWidth, int pHeight, HorizontalAlignment pHorizontalAlignment,
            VerticalAlignment pVerticalAlignment) {
        // Float.MAX_VALUE as the cap leaves enlargement unbounded, so a small icon grows to the
        // box.
        this(pIcon, pWidth, pHeight, Float.MAX_VALUE, false, pHorizontalAlignment, pVerticalAlignment);
    }

    /**
     * @param pMaxScale the largest factor the icon is scaled by (1 never enlarges it).
     * @param pFill whether the icon covers the whole size (cut at the sides) instead of fitting in.
     */
    public ScaledIcon(Icon pIcon, int pWidth, int pHeight, float pMaxScale, boolean pFill,
            HorizontalAlignment pHorizontalAlignment, VerticalAlignment pVerticalAlignment) {
        mIcon = pIcon;
        mWidth = pWidth;
        mHeight = pHeight;
        mMaxScale = pMaxScale;
        mFill = pFill;
        mHorizontalAlignment = pHorizontalAlignment;
        mVerticalAlignment = pVerticalAlignment;
    }

    public int getIconWidth() {
        return mWidth;
    }

    public int getIconHeight() {
        return mHeight;
    }

    public void paintIcon(Component pComponent, Graphics pGraphics, int pX, int pY) {
        final int iconWidth = mIcon.getIconWidth();
        final int iconHeight = mIcon.getIconHeight();
        // An icon reporting no size paints nothing, which also keeps the ratios below from
        // dividing by zero.
        if (iconWidth <= 0 || iconHeight <= 0) {
            return;
        }
        final double widthScale = (double) mWidth / iconWidth;
        final double heightScale = (double) mHeight / iconHeight;
        // For a 100 by 50 icon in a 32 by 32 box the ratios are 0.32 and 0.64: fitting takes 0.32
        // (32 by 16), filling takes 0.64 (64 by 32, cut at the sides), and a cap of 1 only bites
        // when the chosen ratio would enlarge.
        final double scale = Math.min(mMaxScale,
                mFill ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale));
        final int width = (int) Math.round(iconWidth * scale);
        final int height = (int) Math.round(iconHeight * scale);
        // Centring the 32 by 16 result vertically in the 32 high box puts it 8 pixels down; in
        // fill mode the offset goes negative, e.g. (32 - 64) / 2 = -16, so the icon's middle
        // shows.
        final int x = pX + (mHorizontalAlignment == HorizontalAlignment.LEFT ? 0
                : mHorizontalAlignment == HorizontalAlignment.CENTER ? (mWidth - width) / 2 : mWidth - width);
        final int y = pY + (mVerticalAlignment == VerticalAlignment.TOP ? 0
                : mVerticalAlignment == VerticalAlignment.CENTER ? (mHeight - height) / 2 : mHeight - height);
        // Painting through a copy keeps the clip, hint, translation and scale out of the caller's
        // graphics, and the finally block disposes of it even if the wrapped icon throws.
        final Graphics2D g = (Graphics2D) pGraphics.create();
        try {
            g.clipRect(pX, pY, mWidth, mHeight);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.translate(x, y);
            // Scaling after translating lets the wrapped icon paint at 0,0 in its own units while
            // landing at x,y in the box.
            g.scale(scale, scale);
            mIcon.paintIcon(pComponent, g, 0, 0);
        } finally {
            g.dispose();
        }
    }
}
