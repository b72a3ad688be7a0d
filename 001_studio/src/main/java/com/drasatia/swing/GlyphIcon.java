package com.drasatia.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * A square icon showing one character of a font (an icon font, say) in a colour, turned by a
 * quarter turn or more if asked.
 */
public class GlyphIcon implements Icon {

    public enum Rotation {
        None(0), Clockwise(90), UpsideDown(180), CounterClockwise(270);

        private final int mDegrees;

        Rotation(int pDegrees) {
            mDegrees = pDegrees;
        }
    }

    private final char mGlyph;

    private final int mSize;

    private final Font mFont;

    private final Color mColor;

    private final Rotation mRotation;

    /**
     * @param pFont the font of the glyph (its size is set), or null for the dialog font.
     */
    public GlyphIcon(char pGlyph, int pSize, Font pFont, Color pColor, Rotation pRotation) {
        mGlyph = pGlyph;
        mSize = pSize;
        // The float cast matters: deriveFont(float) sets the point size to the icon size, while
        // deriveFont(int) would set the style instead. A null font falls back to a plain dialog
        // font.
        mFont = (pFont == null ? new Font(Font.DIALOG, Font.PLAIN, pSize) : pFont).deriveFont((float) pSize);
        mColor = pColor;
        mRotation = pRotation;
    }

    public int getIconWidth() {
        return mSize;
    }

    public int getIconHeight() {
        return mSize;
    }

    public void paintIcon(Component pComponent, Graphics pGraphics, int pX, int pY) {
        // Paint on a copy so the rotation, font, colour and hints never reach the caller's
        // Graphics. The copy is disposed in the finally block.
        final Graphics2D g = (Graphics2D) pGraphics.create();
        try {
            SwingHelper.enableAA(g);
            // Turning about the centre of the square keeps the glyph inside the icon for every
            // rotation.
            g.rotate(Math.toRadians(mRotation.mDegrees), pX + mSize / 2.0, pY + mSize / 2.0);
            g.setFont(mFont);
            g.setColor(mColor);
            final FontMetrics metrics = g.getFontMetrics();
            final String glyph = String.valueOf(mGlyph);
            // Centres the ascent-to-descent box. For size 16, ascent 12 and descent 3, the
            // baseline is at pY + 12 (25 / 2 in integers).
            g.drawString(glyph, pX + (mSize - metrics.stringWidth(glyph)) / 2,
                    pY + (mSize + metrics.getAscent() - metrics.getDescent()) / 2);
        } finally {
            g.dispose();
        }
    }
}
