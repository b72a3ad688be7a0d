package com.drasatia.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows an image at the zoom of its model: 0 to 200, where 100 is the actual size, 50 is half of
 * it (below 100 the zoom is linear) and every 50 above 100 enlarges four times (400% at 150).
 */
public class ZoomComponent extends JComponent {

    /**
     * Starts at 100 (actual size), with extent 0 and range 0 to 200.
     */
    private final BoundedRangeModel mModel = new DefaultBoundedRangeModel(100, 0, 0, 200);

    private BufferedImage mImage;

    public ZoomComponent() {
        // Each zoom change alters the preferred size, hence the revalidate before the repaint.
        mModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent pEvent) {
                revalidate();
                repaint();
            }
        });
    }

    public BoundedRangeModel getModel() {
        return mModel;
    }

    /**
     * @param pImage the image, or null for none.
     */
    public void setImage(BufferedImage pImage) {
        mImage = pImage;
        revalidate();
        repaint();
    }

    /**
     * @return the factor the image is shown enlarged by.
     */
    public double getScale() {
        final int value = mModel.getValue();
        // 0 counts as 1, so the scale never reaches zero. Above 100 the scale is 4^((value - 100)
        // / 50): 125 gives 2, and 200 gives 16.
        return value <= 100 ? Math.max(value, 1) / 100.0 : Math.pow(4, (value - 100) / 50.0);
    }

    @Override
    public Dimension getPreferredSize() {
        if (mImage == null) {
            return new Dimension();
        }
        // Without an image the preferred size is 0 by 0.
        return new Dimension((int) Math.round(mImage.getWidth() * getScale()),
                (int) Math.round(mImage.getHeight() * getScale()));
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        if (mImage != null) {
            final Graphics2D g = (Graphics2D) pGraphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                final Dimension size = getPreferredSize();
                // Drawn at the preferred size from the top left corner, not stretched to the
                // component's size; bilinear interpolation smooths the scaled pixels.
                g.drawImage(mImage, 0, 0, size.width, size.height, null);
            } finally {
                g.dispose();
            }
        }
    }
}
