/*
 * Builds one notification box: a word-wrapping JXLabel with a pale yellow rounded background and
 * rounded outline, held in a JXGlassBox that is placed on and removed from a given glass pane. The
 * constructor passes itself to SwingHelper.initialize, and the UIInitSequence callbacks build the
 * components; initLayout uses the label created in initComponents. The label gets a fixed 200 px
 * width and a height estimated from its unwrapped text. Negative show coordinates count from the
 * right or bottom edge.
 */
package com.drasatia.studio.core.notification;

import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.border.Border;

import org.apache.commons.lang.Validate;
import org.jdesktop.swingx.JXGlassBox;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.painter.Painter;

public final class NotificationUI implements UIInitSequence, Disposable {

    /**
     * Total width of the box including its border; the text gets this minus the border's
     * horizontal insets.
     */
    private static final int PREFERRED_WIDTH = 200;
    private static final int RADIUS = 10;

    private final Container mGlassPane;
    private final String mText;
    private JXLabel mLabel;
    private JXGlassBox mGlassBox;

    /**
     * Constructs an {@code NotificationUI} for the specified glass pane and
     * text.
     * 
     * 
     * @param pGlassPane the specified glass pane.
     * @param pText the specified text.
     * @throws IllegalArgumentException if the specified glass pane is
     *             {@code null} or the specified text is {@code null} or empty.
     */
    public NotificationUI(Container pGlassPane, String pText) {
        super();

        Validate.notNull(pGlassPane, "Container may not be null");
        Validate.notEmpty(pText, "Text may not be empty");

        mGlassPane = pGlassPane;
        mText = pText;

        SwingHelper.initialize(this);
    }

    /**
     * {@inheritDoc}
     */
    public void initModels() {

        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public void initCommands() {

        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public void initComponents() {

        mLabel = new JXLabel(mText);
        mGlassBox = new JXGlassBox();
        // Clicking must not close the box; it is removed only through hide().
        mGlassBox.setDismissOnClick(false);
    }

    /**
     * {@inheritDoc}
     */
    public void initListeners() {

        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public void initLayout() {

        // Measured before the border is set, so comparing it with the size after setBorder gives
        // the border's insets in pixels.
        final Dimension dimensionWithoutBorder = mLabel.getPreferredSize();
        mLabel.setBackground(new Color(255, 255, 231));
        mLabel.setBackgroundPainter(new RoundedBackgroundPainter(RADIUS));
        mLabel.setBorder(new RoundedBorder(RADIUS));

        final Dimension dimensionWithBorder = mLabel.getPreferredSize();
        final Dimension preferredSize = calculatePreferredSize(
                dimensionWithoutBorder, dimensionWithBorder);

        // The fixed preferred size is what getRootComponent exposes to whoever stacks the boxes.
        mLabel.setPreferredSize(preferredSize);
        mLabel.setLineWrap(true);
        mGlassBox.add(mLabel);
    }

    /**
     * {@inheritDoc}
     */
    public void initState() {

        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public JComponent getRootComponent() {

        return mLabel;
    }

    /**
     * Disposes the receiver.
     */
    public void dispose() {

        hide();
    }

    /**
     * Shows this floating label at the specified location at the glass pane.
     * 
     * 
     * @param pX the specified x location.
     * @param pY the specified y location.
     */
    public void show(int pX, int pY) {

        // Hiding first means showing an already shown box moves it instead of adding the glass box
        // to the pane a second time.
        hide();

        Point point = calculateLocation(pX, pY);
        mGlassBox.showOnGlassPane(mGlassPane, point.x, point.y);
    }

    /**
     * Hides the receiver.
     */
    public void hide() {

        Container parent = mGlassBox.getParent();

        // A box that was never shown or is already hidden has no parent, so hide() then does
        // nothing; validate and repaint clear the area that was removed.
        if (parent != null) {
            parent.remove(mGlassBox);
            parent.validate();
            parent.repaint();
        }

    }

    private Point calculateLocation(int pX, int pY) {

        Point point = new Point(pX, pY);

        // Negative values count from the far edge: x = -10 on an 800 px pane with a 200 px box
        // becomes 590, and y = -30 on a 600 px tall pane becomes 570.
        if (point.x < 0) {
            point.x += mGlassPane.getWidth() - mGlassBox.getPreferredSize().width;
        }
        if (point.y < 0) {
            point.y += mGlassPane.getHeight();
        }

        return point;
    }

    /**
     * Estimates the bordered size for a fixed 200 px width, assuming the text breaks into
     * equal-height lines. Example: 380 x 16 unbordered and 401 x 39 bordered give a 21 x 23
     * border; text width 200 - 21 = 179; lines = ceil(380 / 179) = 3; height = 3 * 16 + 23 = 71,
     * so 200 x 71.
     */
    private Dimension calculatePreferredSize(
            Dimension pDimensionWithoutBorder, Dimension pDimensionWithBorder) {

        final int border_width = pDimensionWithBorder.width
                - pDimensionWithoutBorder.width;
        final int border_height = pDimensionWithBorder.height
                - pDimensionWithoutBorder.height;

        final int width_with_border = PREFERRED_WIDTH;
        final int width_without_border = width_with_border - border_width;
        final int factor = (int) Math.ceil((double) pDimensionWithoutBorder.width
                / width_without_border);
        final int height_without_border = pDimensionWithoutBorder.height
                * factor;
        final int height_with_border = height_without_border + border_height;

        return new Dimension(width_with_border, height_with_border);
    }

    private static class RoundedBorder implements Border {

        private final int mRadius;

        public RoundedBorder(int pRadius) {

            super();
            mRadius = pRadius;
        }

        /**
         * {@inheritDoc}
         */
        public Insets getBorderInsets(Component pComponent) {

            // With radius 10 the insets are 11 top, 11 left, 12 bottom and 10 right, the gap
            // between outline and text.
            return new Insets(mRadius + 1, mRadius + 1, mRadius + 2, mRadius);
        }

        /**
         * {@inheritDoc}
         */
        public boolean isBorderOpaque() {

            return true;
        }

        /**
         * {@inheritDoc}
         */
        public void paintBorder(Component pComponent, Graphics pGraphics,
                int pX, int pY, int pWidth, int pHeight) {

            // Width and height are reduced by one so the right and bottom edges of the outline
            // stay inside the component bounds.
            pGraphics.drawRoundRect(pX, pY, pWidth - 1, pHeight - 1, mRadius,
                    mRadius);
        }
    }

    private static class RoundedBackgroundPainter implements Painter<JXLabel> {

        private final int mRadius;

        /**
         * Constructs an {@code RoundedBackgroundPainter} with the specified
         * radius.
         * 
         * 
         * @param pRadius the specified radius.
         */
        public RoundedBackgroundPainter(int pRadius) {

            super();
            mRadius = pRadius;
        }

        /**
         * {@inheritDoc}
         */
        public void paint(Graphics2D pGraphics, JXLabel pLabel, int pWidth,
                int pHeight) {

            pGraphics.setColor(pLabel.getBackground());
            // Fills the whole label area with its background colour, using the same corner arc as
            // the border.
            pGraphics.fillRoundRect(0, 0, pWidth, pHeight, mRadius, mRadius);
        }
    }
}
