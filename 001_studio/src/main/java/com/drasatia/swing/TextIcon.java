/*
 * Paints a text in a bold form of the component's font, or of Label.font without a component, in
 * the component's foreground or black. The font starts at the icon's height in points and shrinks
 * one point at a time until the text fits. The text is then clipped to the icon and centered.
 */
package com.drasatia.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * An icon showing a short text, as large as fits, centered in the icon's size.
 */
public class TextIcon implements Icon {

    private final String mText;

    private final int mWidth;

    private final int mHeight;

    public TextIcon(String pText, int pWidth, int pHeight) {
        mText = pText;
        mWidth = pWidth;
        mHeight = pHeight;
    }

    public int getIconWidth() {
        return mWidth;
    }

    public int getIconHeight() {
        return mHeight;
    }

    public void paintIcon(Component pComponent, Graphics pGraphics, int pX, int pY) {
        // Works on a copy so font, color and clip changes do not reach the caller; disposed in
        // finally.
        final Graphics2D g = (Graphics2D) pGraphics.create();
        try {
            SwingHelper.enableAA(g);
            Font font = pComponent != null ? pComponent.getFont() : UIManager.getFont("Label.font");
            font = font.deriveFont(Font.BOLD, (float) mHeight);
            FontMetrics metrics = g.getFontMetrics(font);
            // Shrinking stops at 4 points even if the text is still too wide; the clip then cuts
            // what overflows.
            while (font.getSize2D() > 4f && (metrics.stringWidth(mText) > mWidth || metrics.getAscent() > mHeight)) {
                font = font.deriveFont(font.getSize2D() - 1f);
                metrics = g.getFontMetrics(font);
            }
            g.setFont(font);
            g.setColor(pComponent != null ? pComponent.getForeground() : Color.BLACK);
            g.clipRect(pX, pY, mWidth, mHeight);
            // Baseline at pY + (height + ascent - descent) / 2 centers the glyph box. For example,
            // height 16, ascent 12 and descent 4 put the baseline at pY + 12.
            g.drawString(mText, pX + (mWidth - metrics.stringWidth(mText)) / 2,
                    pY + (mHeight + metrics.getAscent() - metrics.getDescent()) / 2);
        } finally {
            g.dispose();
        }
    }
}
