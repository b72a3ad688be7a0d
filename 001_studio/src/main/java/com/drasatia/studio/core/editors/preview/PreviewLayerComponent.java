/*
 * Paints a 70 % gray shade over the whole component except a centred clear window and a right-hand
 * strip. The window is mWidth wide and mHeight tall. The strip is mSWidth wide.
 */
package com.drasatia.studio.core.editors.preview;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.LayerUI;

public class PreviewLayerComponent extends LayerUI<JComponent> {

    private int mWidth;

    private int mHeight;

    private int mSWidth;

    public PreviewLayerComponent(int pWidth, int pHeight, int pSWidth) {
        mWidth = pWidth;
        mHeight = pHeight;
        mSWidth = pSWidth;
    }

    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f));
        g2.fillRect(0, 0, c.getWidth(), c.getHeight());
        g2.setColor(Color.GRAY);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
        // The side band width centres the window in the width left after the strip. For example,
        // width 1000, window 400 and strip 20 give w = 290 and x = 690, so shading covers 0–290
        // and 690–980.
        int w = (c.getWidth() - mWidth - mSWidth) / 2;
        int x = w + mWidth;
        g2.fillRect(0, 0, w, mHeight);
        g2.fillRect(x, 0, w, mHeight);
        g2.fillRect(0, mHeight, c.getWidth() - mSWidth, c.getHeight() - mHeight);
        g2.dispose();
    }

    /**
     * Only stores the new sizes. The component must be repainted for them to show.
     */
    public void reset(int pWidth, int pHeight, int pSWidth) {
        mWidth = pWidth;
        mHeight = pHeight;
        mSWidth = pSWidth;
    }

}
