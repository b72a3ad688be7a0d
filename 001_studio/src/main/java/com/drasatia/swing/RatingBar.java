/*
 * Draws a row of bars of rising height, filling those up to the current level in the foreground
 * colour, and lets a mouse press pick a level. The press is mapped to a bar index, clamped and
 * passed to setRateLevel, which repaints and fires the "rateValue" change, so clicks and calls
 * from code notify listeners alike.
 */
package com.drasatia.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A row of rising bars showing a rate level (a tag's relevance, say) from 0 to the number of
 * levels less one; clicking a bar sets the level. Changes are told as property "rateValue".
 */
public class RatingBar extends JComponent {

    private static final int BAR_WIDTH = 4;

    private static final int GAP = 2;

    private static final int HEIGHT = 14;

    private final int mLevels;

    private int mRateLevel;

    /**
     * The highest of five levels.
     */
    public RatingBar() {
        // Starts at level 4 of 5 bars, so every bar is filled.
        this(4, 5);
    }

    public RatingBar(int pRateLevel, int pLevels) {
        mLevels = pLevels;
        mRateLevel = pRateLevel;
        setOpaque(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent pEvent) {
                if (isEnabled()) {
                    // Each bar with its gap takes 6 pixels, so with a left inset of 0 an x of 13
                    // gives level 2; a press past the last bar gives an index beyond the end,
                    // which the next line clamps to mLevels - 1.
                    final int level = (pEvent.getX() - getInsets().left) / (BAR_WIDTH + GAP);
                    setRateLevel(Math.max(0, Math.min(mLevels - 1, level)));
                }
            }
        });
    }

    public JComponent getRootComponent() {
        return this;
    }

    public int getRateLevel() {
        return mRateLevel;
    }

    public void setRateLevel(int pRateLevel) {
        final int old = mRateLevel;
        mRateLevel = pRateLevel;
        repaint();
        // Swing fires the change only when the old and new values differ, so setting the same
        // level repaints but tells no listener.
        firePropertyChange("rateValue", old, pRateLevel);
    }

    @Override
    public Dimension getPreferredSize() {
        // Five levels with no insets give 5 * 6 = 30 pixels wide, including the gap after the last
        // bar, and 14 high.
        return new Dimension(mLevels * (BAR_WIDTH + GAP) + getInsets().left + getInsets().right,
                HEIGHT + getInsets().top + getInsets().bottom);
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        if (isOpaque()) {
            pGraphics.setColor(getBackground());
            pGraphics.fillRect(0, 0, getWidth(), getHeight());
        }
        final Color on = isEnabled() ? getForeground() : Color.GRAY;
        final int bottom = getInsets().top + HEIGHT;
        for (int level = 0; level < mLevels; level++) {
            // Heights grow linearly to the full height by integer division: with five levels the
            // bars are 2, 5, 8, 11 and 14 pixels.
            final int height = HEIGHT * (level + 1) / mLevels;
            // Bars up to and including the current level are lit, so level 0 still fills the first
            // bar.
            pGraphics.setColor(level <= mRateLevel ? on : Color.LIGHT_GRAY);
            pGraphics.fillRect(getInsets().left + level * (BAR_WIDTH + GAP), bottom - height, BAR_WIDTH, height);
        }
    }
}
